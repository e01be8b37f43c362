/*
 * Static helpers for DLC storage: they choose between the app's folder on external storage and the
 * internal files folder, create the dlc and .dlc subfolders there, copy and move files, and
 * compute MD5 hex checksums and relative paths. The storage choice is made once per process from
 * the mount state and kept in two static flags. Even so, getExternalDLCBasePath falls back to
 * internal storage on any call where the external folder cannot be created.
 */
package com.lantatra.dlc;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.mivofen.ane.AneLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class Tools {

    // ===========================================================
    // Fields
    // ===========================================================
    private static boolean useInternalStorage;
    // used to force to have flag checked at least one time per session
    private static boolean useInternalStorageChecked;

    // ===========================================================
    // Constructors
    // ===========================================================
    public Tools() {
    }

    // ===========================================================
    // Methods
    // ===========================================================
    private static String convertToHex(byte[] data) {
        // Writes two lowercase hex digits per byte, high nibble first, because the do-while runs
        // twice. For example, byte 0xA5 (-91) gives "a5", since >>> and then & 0x0F drop the
        // sign-extended bits, and a 16-byte MD5 digest becomes 32 characters.
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            int halfByte = (b >>> 4) & 0x0F;
            int twoHalf = 0;
            do {
                buf.append((0 <= halfByte) && (halfByte <= 9) ? (char) ('0' + halfByte) : (char) ('a' + (halfByte - 10)));
                halfByte = b & 0x0F;
            } while (twoHalf++ < 1);
        }
        return buf.toString();
    }

    public static byte[] fileToByteArray(File file) throws IOException, OutOfMemoryError {

        // The whole file is held in memory, so a large file can raise OutOfMemoryError, which the
        // signature declares.
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        InputStream is = new FileInputStream(file);
        int n;
        while ((n = is.read(buffer)) != -1) {
            bos.write(buffer, 0, n);
        }
        bos.close();
        is.close();

        return bos.toByteArray();
    }

    public static String getChecksum(byte[] data) {
        String checksum = null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Returns null when the MD5 algorithm is unavailable instead of throwing.
            checksum = Tools.convertToHex(md.digest(data));
        } catch (NoSuchAlgorithmException e) {
            AneLogger.warn(e.getMessage());
        }

        return checksum;
    }

    public static final File getExternalDLCPath(Context context)
    {
        // mkdir makes only the last level; getExternalDLCBasePath has already created the base.
        File path = new File(getExternalDLCBasePath(context), "dlc");

        path.mkdir();

        return path;
    }


    public static final File getExternalDLCTempPath(Context context)
    {
        File path = new File(getExternalDLCBasePath(context), ".dlc");

        path.mkdir();

        return path;
    }

    public static final File getExternalDLCBasePath(Context context)
    {
        evaluateInternalStorageUsage(context);

        if(!useInternalStorage) {

            File base = getExternalStorage(context);

            // If mkdirs cannot create the path, the app-specific folders are created first through
            // createExternalDirs, and then the attempt is repeated.
            base.mkdirs();

            if (!base.exists()) {

                createExternalDirs(context);

                base.mkdirs();
            }

            if (base.exists()) {
                return base;
            }
        }

        // Reached when internal storage was chosen or when the external folder still does not
        // exist.
        File internalFolder = getInternalStorage(context);
        internalFolder.mkdirs();

        return internalFolder;
    }

    private static void evaluateInternalStorageUsage(Context context)
    {
        if(useInternalStorageChecked) {
            return;
        }

        context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Internal storage is used whenever the external state is anything other than
        // MEDIA_MOUNTED, and the result holds until the process ends.
        useInternalStorage = !(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));

        AneLogger.debug("Tools - %s storage will be used", useInternalStorage ? "INTERNAL" : "EXTERNAL");
        useInternalStorageChecked = true;
    }

    public static File getInternalStorage(Context p_context)
    {
        return p_context.getFilesDir();
    }

    public static File getExternalStorage(Context p_context)
    {
        // Builds the path external root/Android/data/package name without creating it.
        return new File(new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data"), p_context.getPackageName());
    }

    public static boolean copyFile(File source, File dest, boolean overwrite)
    {
        try {
            if (!source.exists()) {
                AneLogger.debug("Can't copy file. src file doesn't exists at %s", source.getAbsolutePath());
                return false;
            }

            InputStream is = new FileInputStream(source);
            boolean isCopyOK = Tools.copyFile(is, dest, overwrite);

            is.close();

            return isCopyOK;
        } catch (IOException ex) {
            AneLogger.warn(ex.getMessage());
        }

        return false;
    }

    public static boolean moveFile(File source, File dest)
    {
        return moveFile(source, dest, false);
    }

    public static boolean moveFile(File source, File dest, boolean overwrite)
    {
        // The source is deleted only after a successful copy, and the result reports the copy, not
        // the delete. The two-argument form never overwrites, so an existing dest makes it return
        // false.
        boolean isMoveOK = copyFile(source, dest, overwrite);

        if(isMoveOK) {
            source.delete();
        }

        return isMoveOK;
    }

    public static boolean copyFile(InputStream p_is, File dest, boolean overwrite)
    {
        try {

            // An existing dest is deleted when overwrite is set; otherwise the copy is refused
            // with false. p_is is not closed here, so closing it stays with the caller.
            if(dest.exists()) {
                if(overwrite) {
                    dest.delete();
                } else {
                    AneLogger.debug("file at %s already exists", dest.getAbsolutePath());
                    return false;
                }
            }

            byte[] buf = new byte[4096];
            FileOutputStream fos = new FileOutputStream(dest);
            int readSize = p_is.read(buf);
            while (readSize != -1) {
                fos.write(buf, 0, readSize);
                readSize = p_is.read(buf);
            }
            fos.close();

            return true;

        } catch (IOException ex) {
            AneLogger.warn(ex.getMessage());
        }

        return false;
    }

    public static final String getRelativePath(File child, File parent)
    {
        // relativize strips the parent prefix: parent /a/b/ and child /a/b/c/d.txt give c/d.txt,
        // while a child outside the parent comes back as its full path.
        URI parentURI = parent.toURI();
        URI relativeURI = parentURI.relativize(child.toURI());
        return relativeURI.getPath();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void createExternalDirs(Context context) {
        for( File dir : getStorageDirectories(context) ) {
            if ( !dir.exists() ) {
                dir.mkdirs();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static List<File> getStorageDirectories(Context context) {
        List<File> results = new ArrayList<>();

        try {

            String secondaryStorage = System.getenv("SECONDARY_STORAGE");

            // getExternalFilesDirs returns one app folder per storage volume, with null for any
            // volume that is not available, so nulls are skipped.
            for (File file : context.getExternalFilesDirs(null)) {
                if (file != null) {
                    // The text before /Android is the volume root, and the folder is kept if its
                    // volume is removable or that root appears in SECONDARY_STORAGE.
                    String partialPath = file.getPath().split("/Android")[0];
                    if (meetEnvironmentConditions(file)
                            || (secondaryStorage != null && secondaryStorage.contains(partialPath))) {
                        results.add(file);
                    }
                }
            }
        }
        catch(Exception ex){
            // Any failure is logged, and the directories found so far are still returned.
            AneLogger.logException(ex, ex.toString());
        }

        return results;
    }

    private static Boolean meetEnvironmentConditions(File file) {

        return Environment.isExternalStorageRemovable(file);
    }
}
