/*
 * Copies one file bundled in the app's assets into the external DLC folder and announces it with a
 * DLC_FILE_ADDED broadcast. An existing copy is left untouched and nothing is broadcast. The task
 * never reports an error: a failed copy is only logged, and onFinished is called in every case.
 */
package com.lantatra.dlc.task;

import android.content.Context;

import com.mivofen.ane.AneLogger;
import com.lantatra.dlc.Tools;
import com.lantatra.dlc.service.ServiceBroadcaster;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MovePackageFileTask implements ITask {

    private int priority;
    private String filename;

    private ServiceBroadcaster broadcaster;
    private Context context;

    public MovePackageFileTask(Context context, ServiceBroadcaster broadcaster, String filename) {
        this.context = context;
        this.broadcaster = broadcaster;
        this.filename = filename;
    }

    public void setContext(Context context) {
    }

    @Override
    public String getType() {
        // The full class name serves as the type, for example
        // "com.lantatra.dlc.task.MovePackageFileTask".
        return getClass().getName();
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public Object getData() {
        return null;
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public void execute(ITaskCallback callback) {
        try {
            // destination of the packaged file in the DLC folder
            File rawPersistedFile = new File(Tools.getExternalDLCPath(context), filename);

            if (!rawPersistedFile.exists()) {
                rawPersistedFile.getParentFile().mkdirs();

                InputStream inputRaw = context.getAssets().open(filename);
                // The asset name doubles as the relative path under the DLC folder, so an asset
                // "a/b.bin" is written to a/b.bin there.
                Tools.copyFile(inputRaw, rawPersistedFile, true);

                broadcaster.dispatchEvent("com.lantatra.dlc.DLC_FILE_ADDED", null, rawPersistedFile.getAbsolutePath(), null);

                AneLogger.debug("Moved file %s from package to %s", filename, rawPersistedFile.getAbsolutePath());
            } else {
                AneLogger.debug("Can't move package file %s, already exists at %s", filename, rawPersistedFile.getAbsolutePath());
            }
        } catch (IOException e) {
            AneLogger.warn("Can't move package file %s to DLC folder. %s", filename, e.getMessage());
        }

        // Reached alike after a copy, a skip or an IOException.
        callback.onFinished();
    }
}
