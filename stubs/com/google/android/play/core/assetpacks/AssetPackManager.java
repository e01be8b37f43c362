// Stand-in for Play asset delivery's AssetPackManager (com.google.android.play.core.assetpacks, a Play Store
// service that the registries don't serve). Pack states are kept in memory; a pack whose assets folder
// (<files dir>/assetpacks/<pack>/assets) exists counts as completed. fetch takes a pack step by step on the main
// thread through pending, downloading and transferring to completed, where it makes the assets folder; the
// store would fill it, this stand-in has no content to give. Each step is told to the registered listeners.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AssetPackManager {
    private static final int PENDING = 1, COMPLETED = 4, CANCELED = 6, NOT_INSTALLED = 8;
    private static final int INVALID_REQUEST = -3;
    private static final long STEP_MS = 100;

    private final File root;
    private final Map<String, AssetPackState> states = new HashMap<>();
    private final List<AssetPackStateUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    AssetPackManager(Context context) {
        root = new File(context.getFilesDir(), "assetpacks");
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    /** Fails with INVALID_REQUEST for a name that is not a pack name (a letter, then letters, digits, '_'). */
    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        for (String name : packNames) {
            if (name == null || !name.matches("[A-Za-z][A-Za-z0-9_]*")) {
                return Tasks.forException(new AssetPackException(INVALID_REQUEST));
            }
        }
        return Tasks.forResult(states(packNames));
    }

    /** Starts each named pack that is neither on its way nor completed. */
    public Task<AssetPackStates> fetch(List<String> packNames) {
        Task<AssetPackStates> task = getPackStates(packNames);
        if (!task.isSuccessful()) {
            return task;
        }
        for (String name : packNames) {
            int status = state(name).status();
            if (status < PENDING || status > COMPLETED) {
                advance(name, PENDING);
            }
        }
        return Tasks.forResult(states(packNames));
    }

    /** Cancels the named packs that are on their way. */
    public AssetPackStates cancel(List<String> packNames) {
        for (String name : packNames) {
            int status = state(name).status();
            if (status >= PENDING && status < COMPLETED) {
                advance(name, CANCELED);
            }
        }
        return states(packNames);
    }

    /** Deletes the pack's files; it is then not installed (a download on its way stops). */
    public synchronized Task<Void> removePack(String packName) {
        states.remove(packName);
        delete(new File(root, packName));
        return Tasks.forResult(null);
    }

    public AssetPackLocation getPackLocation(String packName) {
        return state(packName).status() == COMPLETED ? new AssetPackLocation(assetsDir(packName).getPath()) : null;
    }

    /** Asks the user whether to download over mobile data; the task gets RESULT_OK or RESULT_CANCELED. */
    public Task<Integer> showCellularDataConfirmation(Activity activity) {
        final TaskCompletionSource<Integer> result = new TaskCompletionSource<>();
        new AlertDialog.Builder(activity)
                .setMessage("Download the game's asset packs over mobile data?")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> result.trySetResult(Activity.RESULT_OK))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> result.trySetResult(Activity.RESULT_CANCELED))
                .setOnCancelListener(dialog -> result.trySetResult(Activity.RESULT_CANCELED))
                .show();
        return result.getTask();
    }

    private File assetsDir(String name) {
        return new File(new File(root, name), "assets");
    }

    private synchronized AssetPackState state(String name) {
        AssetPackState state = states.get(name);
        if (state != null) {
            return state;
        }
        return new AssetPackState(name, assetsDir(name).isDirectory() ? COMPLETED : NOT_INSTALLED, 0, 0, 0, 0);
    }

    private synchronized AssetPackStates states(List<String> names) {
        Map<String, AssetPackState> map = new HashMap<>();
        for (String name : names) {
            map.put(name, state(name));
        }
        // Total bytes is always 0 in this stub, where Play gives the packs' combined size.
        return new AssetPackStates(0, map);
    }

    /**
     * Sets the pack's state and tells the listeners; below completed, the next step follows unless the state
     * was changed meanwhile (cancelled, removed).
     */
    private void advance(final String name, final int status) {
        // Bytes downloaded and total bytes always stay 0 here, unlike Play, which reports the
        // pack's sizes; progress is only 0 or 100.
        final AssetPackState state = new AssetPackState(name, status, 0, 0, 0, status == COMPLETED ? 100 : 0);
        synchronized (this) {
            if (status == COMPLETED) {
                assetsDir(name).mkdirs();
            }
            states.put(name, state);
        }
        handler.post(() -> {
            for (AssetPackStateUpdateListener listener : listeners) {
                listener.onStateUpdate(state);
            }
        });
        // The steps never lead to FAILED or WAITING_FOR_WIFI here, states that Play's downloads
        // can report.
        if (status < COMPLETED) {
            handler.postDelayed(() -> {
                if (state(name) == state) {
                    advance(name, status + 1);
                }
            }, STEP_MS);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
