/*
 * Carries a two-level map across a Parcel: an outer string key leads to a map of file entries.
 * Writing emits the entry count, then each outer key followed by its inner map wrapped in a
 * FilesPriorityParcelable, and reading reverses this into fresh HashMaps. The outer keys survive
 * unchanged, while each inner map comes back keyed by its entries' filenames.
 */
package com.lantatra.dlc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/*
    Used to send the two levels of the file list to store the consolidated file
        priorities for download order.
 */
public class FilesPriorityContainerParcelable implements Parcelable {

    // ===========================================================
    // Constants
    // ===========================================================
    public static final Parcelable.Creator<FilesPriorityContainerParcelable> CREATOR
            = new Parcelable.Creator<FilesPriorityContainerParcelable>() {
        @Override
        public FilesPriorityContainerParcelable createFromParcel(Parcel in) {
            return new FilesPriorityContainerParcelable(in);
        }

        @Override
        public FilesPriorityContainerParcelable[] newArray(int size) {
            return new FilesPriorityContainerParcelable[size];
        }
    };

    // ===========================================================
    // Fields
    // ===========================================================
    private final Map<String, Map<String, FileDownloadPriority>> map;

    // ===========================================================
    // Constructors
    // ===========================================================
    public static FilesPriorityContainerParcelable build(Map<String, Map<String, FileDownloadPriority>> map) {
        // Wraps the caller's map without copying it, so later changes to that map show up in
        // getMap and in what gets written.
        return new FilesPriorityContainerParcelable(map);
    }

    // =========================================
    //  Parcelable
    // =========================================
    @Override
    public int describeContents() {
        return 0;
    }

    // ===========================================================
    // Getters
    // ===========================================================
    public Map<String, Map<String, FileDownloadPriority>> getMap() { return map; }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count comes first so the reading constructor knows how many pairs of key and nested
        // map to read back.
        dest.writeInt(map.size());
        for (String key : map.keySet()) {
            dest.writeString(key);
            // Each inner map is wrapped only for this write; the wrapper writes its own count and
            // entries.
            FilesPriorityParcelable fpp = FilesPriorityParcelable.build(map.get(key));
            dest.writeParcelable(fpp, 0);
        }
    }

    // ===========================================================
    // Constructors
    // ===========================================================
    private FilesPriorityContainerParcelable(Map<String, Map<String, FileDownloadPriority>> map) {
        this.map = map;
    }

    private FilesPriorityContainerParcelable(Parcel in) {
        this.map = new HashMap<>();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            // The class loader lets readParcelable resolve the stored class name, and the
            // unwrapped map is stored directly under the key read just before it.
            FilesPriorityParcelable fpp = in.readParcelable(FilesPriorityParcelable.class.getClassLoader());
            map.put(key, fpp.getMap());
        }
    }
}
