/*
 * Holds one file's name and download priority so the pair can be passed through an Android Parcel.
 * Writing puts the name first and the priority second, and the private Parcel constructor, reached
 * through CREATOR, reads them back in that same order.
 */
package com.lantatra.dlc;

import android.os.Parcel;
import android.os.Parcelable;

/*
    Every file that needs its priority set has to be able to have its name and
        what priority is assigned to be accessed
 */
public class FileDownloadPriority implements Parcelable {

    // ===========================================================
    // Constants
    // ===========================================================
    public static final Parcelable.Creator<FileDownloadPriority> CREATOR
            = new Parcelable.Creator<FileDownloadPriority>() {
        @Override
        public FileDownloadPriority createFromParcel(Parcel in) {
            // Rebuilds an instance by reading the fields in the same order writeToParcel wrote
            // them.
            return new FileDownloadPriority(in);
        }

        @Override
        public FileDownloadPriority[] newArray(int size) {
            return new FileDownloadPriority[size];
        }
    };

    // ===========================================================
    // Fields
    // ===========================================================
    private String filename;
    private int priority;

    // ===========================================================
    // Constructors
    // ===========================================================
    public static FileDownloadPriority create(String filename, int priority) {
        // Does the same as the public constructor and runs no checks, so a null filename is stored
        // as it is.
        return new FileDownloadPriority(filename, priority);
    }

    // ===============================================
    // Parcelable
    // ===============================================
    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors or other special objects.
        return 0;
    }

    // ===========================================================
    // Getters
    // ===========================================================
    public String getFilename() { return filename; }
    public int getPriority() { return priority; }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must stay in step with the Parcel constructor, which reads the string and
        // then the int; changing only one side corrupts every value that is read back.
        dest.writeString(filename);
        dest.writeInt(priority);
    }

    public FileDownloadPriority(String filename, int priority) {
        this.filename = filename;
        this.priority = priority;
    }

    private FileDownloadPriority(Parcel in) {
        this.filename = in.readString();
        this.priority = in.readInt();
    }
}
