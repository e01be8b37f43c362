/*
 * Carries a map of FileDownloadPriority entries across a Parcel. Only the values are written,
 * after their count, and reading rebuilds the map by keying each entry on its own filename. For
 * example, an entry stored under key "x" with filename "a.zip" comes back under "a.zip". Two
 * entries that share a filename collapse into one, and the one read later replaces the earlier.
 */
package com.lantatra.dlc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/*
    Used to send the first level of the file list to store the consolidated file
        priorities for download order.
 */
public class FilesPriorityParcelable implements Parcelable {

    // ===========================================================
    // Constants
    // ===========================================================
    public static final Parcelable.Creator<FilesPriorityParcelable> CREATOR
            = new Parcelable.Creator<FilesPriorityParcelable>() {
        @Override
        public FilesPriorityParcelable createFromParcel(Parcel in) {
            return new FilesPriorityParcelable(in);
        }

        @Override
        public FilesPriorityParcelable[] newArray(int size) {
            return new FilesPriorityParcelable[size];
        }
    };

    // ===========================================================
    // Fields
    // ===========================================================
    private final Map<String, FileDownloadPriority> map;

    // ===========================================================
    // Constructors
    // ===========================================================
    public static FilesPriorityParcelable build(Map<String, FileDownloadPriority> map) {
        // Keeps a reference to the given map rather than a copy.
        return new FilesPriorityParcelable(map);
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
    public Map<String, FileDownloadPriority> getMap() { return map; }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Values go out in the map's iteration order, and that order does not survive, because
        // reading fills a HashMap.
        dest.writeInt(getMap().size());
        for (FileDownloadPriority value : getMap().values()) {
            dest.writeParcelable(value, 0);
        }
    }

    // ===========================================================
    // Constructors
    // ===========================================================
    private FilesPriorityParcelable(Map<String, FileDownloadPriority> map) {
        this.map = map;
    }

    private FilesPriorityParcelable(Parcel in) {
        this.map = new HashMap<>();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            // readParcelable finds the CREATOR through the class name that writeParcelable stored,
            // so FileDownloadPriority's class loader is passed.
            FileDownloadPriority fdp = in.readParcelable(FileDownloadPriority.class.getClassLoader());
            // getMap returns the HashMap just created, so each entry lands in this instance's own
            // map.
            getMap().put(fdp.getFilename(), fdp);
        }
    }
}
