/*
 * Moves downloaded content between the app's internal files folder and its folder under external
 * storage when the current or previously recorded API level is below KitKat. start asks
 * getMigrationType for a direction, and that call also records the direction in the shared
 * preferences. start then copies the top-level manifest files and the dlc folder tree in that
 * direction and finally stores the current API level. Once a level of 19 or above has been stored,
 * later starts migrate nothing.
 */
package com.lantatra.dlc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.mivofen.ane.AneLogger;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MigrationTool {

    // ===========================================================
    // Constants
    // ===========================================================
    private static final String MIGRATION_SO_VERSION = "mSOV";
    private static final String PREVIOUS_MIGRATION = "pM";

    private static final String NONE = "none";
    private static final String TO_EXTERNAL = "toExternal";
    private static final String TO_INTERNAL = "toInternal";

    // ===========================================================
    // Fields
    // ===========================================================
    private Context context;

    // ===========================================================
    // Constructors
    // ===========================================================
    public MigrationTool(Context context) {
        this.context = context;
    }

    /**
     * Used only at the top level, it accepts anything whose lowercased name contains manifest.json
     * and a directory named exactly dlc; everything else at the root is left behind.
     */
    public class DLCRootContentsFilter implements FileFilter {

        private final String DLC_MANIFEST_SUFFIX = "manifest.json";
        private final String DLC_FOLDER_NAME = "dlc";

        @SuppressLint("DefaultLocale")
        @Override
        public boolean accept(File file) {
            return file.getName().toLowerCase().contains(DLC_MANIFEST_SUFFIX) || (file.isDirectory() && file.getName().equals(DLC_FOLDER_NAME));
        }
    }

    // ===========================================================
    // Methods
    // ===========================================================
    private void copyFileUsingFileStreams(File source, File dest)
            throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(source);
            output = new FileOutputStream(dest);
            byte[] buf = new byte[1024];
            int bytesRead;
            // Copies in 1024-byte chunks until read returns -1 at end of file; the finally block
            // closes the streams whether or not the copy throws.
            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }
        } finally {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        }
    }

    private void copyFiles(File fromFolder, File toFolder, boolean deleteAfterCopy, boolean applyFilter){

        // mkdir creates only this one level, so its parent must already exist; each recursive call
        // creates its own subfolder before listing.
        toFolder.mkdir();

        String pathToCopy = toFolder.getAbsolutePath();

        // The filter applies only to the first call; recursive calls pass false, so every file
        // under an accepted directory is copied.
        File[] files = fromFolder.listFiles( applyFilter ? new DLCRootContentsFilter() : null );

        for(int i =0; i < files.length; i++){
            AneLogger.debug("MigrationTool - file to copy -> [%s]", files[i].getAbsolutePath());
            if(files[i].isFile()) {
                String filePath = pathToCopy + File.separator + files[i].getName();
                File fileToCreate = new File(filePath);
                // A destination file that already exists is neither overwritten nor compared, and
                // its source is not deleted.
                if (!fileToCreate.exists()) {
                    try {
                        this.copyFileUsingFileStreams(files[i], fileToCreate);

                        // The source is removed only after a copy that finished without an
                        // exception; directories themselves are never deleted.
                        if(deleteAfterCopy) {
                            files[i].delete();
                            AneLogger.debug("MigrationTool - [%s] deleted from internal storage", files[i].getAbsolutePath());
                        }

                    } catch (IOException e) {
                        // A copy that failed partway is not kept, so the file counts as missing.
                        fileToCreate.delete();
                        AneLogger.warn(e.getMessage());
                        e.printStackTrace();
                    }
                }
            } else {
                copyFiles(files[i], new File(toFolder, File.separator + files[i].getName()), deleteAfterCopy, false);
            }
        }
    }

    private String getMigrationType() {
        SharedPreferences preferences = context.getSharedPreferences(DLC.DLC_PREFERENCES, Context.MODE_PRIVATE);
        // The stored level defaults to the current one, so a first run on level 19 or above
        // returns none at once; it is saved as a string and parsed back here.
        int migrationSOVersion = Integer.valueOf(preferences.getString(MIGRATION_SO_VERSION, String.valueOf(Build.VERSION.SDK_INT)));
        String migrationType = NONE;

        if( migrationSOVersion >= Build.VERSION_CODES.KITKAT ) {
            // no migration is required
            return migrationType;
        }

        // OS is older than KitKat
        AneLogger.debug("MigrationTool - API level < 19 found on current or previous installation");

        String previousMigration = preferences.getString(PREVIOUS_MIGRATION, NONE);

        AneLogger.debug("MigrationTool - Last migration type -> %s", previousMigration);

        // The permission decides the direction: with write access content moves out to external
        // storage, and without it content moves back to internal storage.
        boolean hasPermission = (context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        // The previous direction stops the same move from repeating on every start. For example,
        // if the last move was toExternal and the permission is still granted, the result is none,
        // but losing the permission switches to toInternal if the external folder exists.
        if( hasPermission && !previousMigration.equals(TO_EXTERNAL) && Tools.getInternalStorage(context).exists() ) {
            // we should migrate files from internal to external storage
            persistPreviousMigration(TO_EXTERNAL);
            // The direction is saved before any copying, so a copy that fails partway is not
            // retried in the same direction on a later start.
            migrationType = TO_EXTERNAL;
        } else if(!hasPermission && !previousMigration.equals(TO_INTERNAL) && Tools.getExternalStorage(context).exists()) {
            // we should migrate files from external to internal storage
            persistPreviousMigration(TO_INTERNAL);
            migrationType = TO_INTERNAL;
        }

        return migrationType;
    }

    private void migrateFiles(boolean toExternal) {
        File fromFolder = (toExternal) ? Tools.getInternalStorage(context) : Tools.getExternalStorage(context);
        File toFolder = (toExternal) ? Tools.getExternalStorage(context) : Tools.getInternalStorage(context);

        AneLogger.debug("MigrationTool - migrating files to %s", toExternal ? "external storage" : "internal storage");

        // Only a move to external storage deletes the sources; a move back to internal storage
        // leaves the external copies in place.
        copyFiles(fromFolder, toFolder, toExternal, true);
    }

    private void persistPreviousMigration(String type) {
        SharedPreferences.Editor editor = context.getSharedPreferences(DLC.DLC_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(PREVIOUS_MIGRATION, type);
        editor.commit();
    }

    private void persistSOVersion() {
        SharedPreferences.Editor editor = context.getSharedPreferences(DLC.DLC_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(MIGRATION_SO_VERSION, String.valueOf(Build.VERSION.SDK_INT));
        editor.commit();
    }

    public void start() {
        String migrationType = getMigrationType();

        if( migrationType.equals(NONE) ) {
            AneLogger.debug("MigrationTool - No migration is required");
        } else {
            this.migrateFiles(migrationType.equals(TO_EXTERNAL));
        }

        // This must follow getMigrationType, which reads the old stored level; storing first would
        // hide an earlier level below KitKat.
        persistSOVersion();
    }
}
