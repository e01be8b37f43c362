/*
 * Deletes listed files from the external DLC folder. execute walks the folder tree from its root,
 * and each file whose path relative to that root is in the list is deleted and its preferences
 * entry removed. The deleted paths are gathered into a JSON array that is sent in one
 * DLC_FILE_DELETED broadcast, after which onFinished runs. root and relativePaths are reset at the
 * start of each execute and read by the recursive walk.
 */
package com.lantatra.dlc.task;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivofen.ane.AneLogger;
import com.lantatra.dlc.DLC;
import com.lantatra.dlc.Tools;
import com.lantatra.dlc.service.ServiceBroadcaster;

import java.io.File;
import java.util.List;

import org.json.JSONArray;

public class RemoveOldFilesTask implements ITask {

    private int priority;
    private File root;
    private List<String> files;
    private JSONArray relativePaths;

    private ServiceBroadcaster broadcaster;
    private Context context;

    public RemoveOldFilesTask(Context context, ServiceBroadcaster broadcaster, List<String> files) {
        this.context = context;
        this.broadcaster = broadcaster;
        this.files = files;
    }

    private void iterate(File folder) {
        File[] files = folder.listFiles();
        // listFiles gives null for an unreadable folder or a non-directory; that folder is skipped
        // with a warning and the walk goes on with its siblings.
        if (files == null) {
            AneLogger.warn("%s.listFiles() returned null", folder.getAbsolutePath());
            return;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                iterate(file);
            } else {
                String relative = Tools.getRelativePath(file, root);

                // A file is deleted when its path relative to root is in the list.
                if (this.files.contains(relative)) {
                    AneLogger.debug(relative);
                    AneLogger.debug("Remove old DLC file at: %s", file.getAbsolutePath());

                    file.delete();
                    relativePaths.put(Tools.getRelativePath(file, Tools.getExternalDLCPath(context)));

                    SharedPreferences sharedPref = context.getSharedPreferences(DLC.DLC_PREFERENCES, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // The preferences key removed is the same root-relative path that matched the
                    // list.
                    editor.remove(relative);
                    editor.commit();
                }
            }
        }
    }

    @Override
    public String getType() {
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
        relativePaths = new JSONArray();

        root = Tools.getExternalDLCPath(context);

        iterate(root);

        // The array travels in the relative filename extra, for example ["a.png","sub/b.png"];
        // when nothing matched it is "[]" and the broadcast still goes out.
        broadcaster.dispatchEvent("com.lantatra.dlc.DLC_FILE_DELETED", relativePaths.toString(), null, null);

        callback.onFinished();
    }
}
