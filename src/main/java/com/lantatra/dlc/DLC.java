/*
 * Exposes start, fetchManifest, resolvePath, getDirectoryListing and setFileDownloadPriority as
 * extension functions, keeps a list of registered DLC entries, and passes that list to a
 * Downloader. initContext must run before the public methods. It reads the manifest flag for path
 * prefixes, indexes already-downloaded files, registers the broadcast receiver, and creates the
 * downloader and the registration list. The receiver turns service broadcasts into asyncFlashCall
 * callbacks and keeps the file index and registration list current as files are added or deleted
 * and as DLCs finish. Path lookups try the bundled assets first, then the index of downloaded
 * files.
 */
package com.lantatra.dlc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.mivofen.ane.AneExtension;
import com.mivofen.ane.ApiVersion;
import com.mivofen.ane.AneLogger;
import com.lantatra.dlc.downloader.Downloader;
import com.lantatra.dlc.service.ServiceBroadcaster;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class DLC extends AneExtension {
    /**
     * Prefix for downloaded-file paths, used only when the manifest flag enables it; bundled
     * assets always get the "app:" prefix below.
     */
    private final static String FILES_PREFIX = "file:";
    private static final String BUNDLED_FILES_PREFIX = "app:";

    private Downloader downloader;
    /**
     * Set once the migration tool has been started, so each instance starts it at most once.
     */
    private boolean performedMigration;
    /**
     * Created in initContext as a synchronized list; it is also the lock for compound operations
     * such as searching and then removing an entry.
     */
    private List<DLCData> dlcsData;
    /**
     * Maps a DLC id to relative file path to priority. The same map instance is handed to
     * Downloader.createDownloader, and stop() clears it.
     */
    private Map<String, Map<String, FileDownloadPriority>> dlcFilesPriorities = new HashMap<>();
    private String packageName;
    /**
     * Decides whether paths to downloaded files carry FILES_PREFIX; set by processAppDescriptor.
     */
    private boolean addFilePrefix;

    /**
     * Error codes
     */
    public final static int ALREADY_STARTED_ERROR = -2;
    public final static int CONFIG_ERROR = -3;
    public final static int METADATA_ERROR = -4;
    public final static int MANIFEST_MISSING_ERROR = -5;
    public final static int MANIFEST_IO_ERROR = -6;
    public final static int MANIFEST_JSON_ERROR = -7;
    public final static int NO_SPACE_ERROR = -8;
    public final static String NO_SPACE_ERROR_MSG = "No space left on device";
    public final static int NO_CONTEXT_ERROR = -9;
    public final static int NO_WIFI_ERROR = -10;
    public final static int NOT_STARTED_ERROR = -11;
    public final static int CHECKSUM_ERROR = -12;
    public final static int FILE_NOT_FOUND = -13;
    public final static String DLC_PREFERENCES = "dlc-preferences";

    // Assets cache
    private Map<String, String[]> bundleFolderLists = new HashMap<>();
    /**
     * Maps a full asset path to whether the asset exists, so both hits and misses are looked up at
     * most once per instance.
     */
    private Map<String, Boolean> bundleFiles = new HashMap<>();

    /**
     * Maps a path relative to the external DLC directory to its absolute path; the index holds
     * files only, never directories.
     */
    private Map<String, String> dlcFilesIndex;


    /**
     * Non-null only while the receiver is registered, which guards against registering twice and
     * unregistering twice.
     */
    private BroadcastReceiver dlcServiceReceiver;

    public DLC() {
        super(ApiVersion.V2);

        generateResponseObject = true;
        AneLogger.debug("DLC.DLC()");

        // These names are the functions the extension exposes; each matches a public method of
        // this class.
        registerFunction("start");
        registerFunction("resolvePath");
        registerFunction("getDirectoryListing");
        registerFunction("setFileDownloadPriority");
        registerFunction("fetchManifest");
    }

    /**
     * Returns the "app:" path of a bundled asset, or null when the asset cannot be opened. The
     * open is attempted only on the first lookup of each path.
     */
    private String doFindInPackage(String folder, String fileName) {
        String fullName = folder.isEmpty() ? "" : folder + "/";
        fullName += fileName;

        String result = null;
        try {
            // AssetManager.open throws IOException for a missing asset, so a successful
            // open-and-close proves the asset exists.
            if (!bundleFiles.containsKey(fullName)) {
                getActivity().getAssets().open(fullName).close();
                bundleFiles.put(fullName, true);
            }
            if (bundleFiles.get(fullName)) {
                // Folder "a/b" and file "c.png" give "app:/a/b/c.png"; an empty folder gives
                // "app:/c.png", because the folder part is then empty and only the separator
                // remains.
                result = String.format("%s%s/%s", getFilePrefix(true),
                        folder.length() == 0 ? folder: "/" + folder, fileName);
            }
        } catch (IOException e) {
            AneLogger.debug("Error finding file %s/%s in package. %s", folder, fileName, e.getMessage());
            // Caching the miss means later lookups of this path skip open() and return null
            // through the false entry.
            bundleFiles.put(fullName, false);
        }

        return result;
    }

    /**
     * Bundled assets always get "app:"; downloaded files get "file:" only when the manifest flag
     * is set, otherwise an empty prefix, so the bare absolute path is returned.
     */
    private String getFilePrefix(boolean isBundled) {
        return isBundled
                ? BUNDLED_FILES_PREFIX
                : (addFilePrefix ? FILES_PREFIX : "");
    }

    /**
     * Walks the directory tree depth-first and indexes regular files only.
     */
    private void indexDLCFile(File file) {
        if (file.isDirectory()) {
            File[] subFiles = file.listFiles();
            for (File subFile: subFiles) {
                indexDLCFile(subFile);
            }
        } else {
            indexFile(file);
        }
    }

    private void indexDLCFiles() {
        // Replaces any earlier index with a fresh one, so each call rebuilds the index from what
        // is on disk; a missing DLC directory leaves it empty.
        dlcFilesIndex = Collections.synchronizedMap(new HashMap<String, String>());

        File dlcDir = new File(Tools.getExternalDLCPath(getActivity()), "");
        if (dlcDir.exists()) {
            indexDLCFile(dlcDir);
        }
    }

    private void indexFile(File file) {
        indexFile(file.getAbsolutePath());
    }

    private void indexFile(String filePath) {
        // With the DLC root at "/root/dlc", the file "/root/dlc/a/b.png" is stored under the key
        // "a/b.png", which is the form resolvePath and removeFile look up.
        String relPath = filePath.replace(Tools.getExternalDLCPath(getActivity()).getAbsolutePath()+"/", "");
        AneLogger.debug("Indexed DLC file: %s->%s", relPath, filePath);
        synchronized (dlcFilesIndex) {
            dlcFilesIndex.put(relPath, filePath);
        }
    }

    /**
     * A null id is matched as the default id, the same way processDlc sanitizes ids before
     * registering.
     */
    private boolean isRegistered(String dlcId) {
        synchronized (dlcsData) {
            Iterator<DLCData> dlcDataIterator = dlcsData.iterator();
            String dlcIdSanitized = DLCData.generateId(dlcId);
            while (dlcDataIterator.hasNext()) {
                DLCData data = dlcDataIterator.next();

                if (data.getId().equals(dlcIdSanitized)) {
                    return true;
                }
            }

            return false;
        }
    }

    private List<String> listDLCDir(String dir) {
        // The trailing separator stops "a" from matching a sibling such as "ab".
        String dlcFolder = dir + (dir.endsWith(File.separator) ? "" : File.separator);
        List<String> result = new ArrayList<>();
        synchronized (dlcFilesIndex) {
            // Copies the values under the lock before scanning. Because this is a prefix match on
            // absolute file paths, files at any depth under the folder are returned, not just
            // direct children.
            String[] files = dlcFilesIndex.values().toArray(new String[0]);
            for (String path: files) {
                if (path.startsWith(dlcFolder)) {
                    result.add(getFilePrefix(false) + path);
                }
            }
        }
        return result;
    }

    /**
     * Reports through the "onDLCErrorEventReceived" callback; processDlc and the receiver's
     * init-error action both use it.
     */
    private void notifyDLCErrorEvent(String msg, int error, String dlcId, String dlcData) {
        asyncFlashCall(null, null, "onDLCErrorEventReceived", "event_dlc_init_error",
                msg, error, dlcId, dlcData);
    }

    private void performDataMigration() {
        if (!performedMigration) {
            new MigrationTool(getActivity()).start();
            performedMigration = true;
        }
    }


    private void processAppDescriptor() {
        addFilePrefix = false;
        try {
            PackageManager packageManager = getActivity().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    getActivity().getPackageName(), PackageManager.GET_META_DATA);
            // The flag is true only when the manifest has meta-data and "DLCAddFilePrefix" is
            // true; a missing package leaves it false.
            addFilePrefix = applicationInfo.metaData != null && applicationInfo.metaData.getBoolean("DLCAddFilePrefix");
        } catch (PackageManager.NameNotFoundException e) {
            AneLogger.error(e, e.getMessage());
        }
    }

    private void registerDlc(String dlcId, String dlcConfig, int dlcPriority,
                             boolean forceUpdate, boolean removePrevious, boolean fetchManifestOnly) {
        // Forced updates pass true here, so the old entry is dropped first and the id is not
        // listed twice.
        if (removePrevious) {
            unregisterDlc(dlcId);
        }
        synchronized (dlcsData) {
            dlcsData.add(new DLCData(dlcId, dlcConfig, dlcPriority, forceUpdate, fetchManifestOnly));
        }
    }

    private void registerServiceActions() {
        // Guards against a second registration, which would deliver each broadcast twice.
        if (dlcServiceReceiver != null) {
            AneLogger.debug("DLC.registerServiceActions - receiver already registered!");
            return;
        }

        dlcServiceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                AneLogger.debug("DLC.onReceive: %s", action);

                BaseBundle bundle = intent.getExtras();
                String sourcePackage = (String) bundle.get("sourcePackage");
                // Broadcasts carry the sender's package name; any that do not match this app's
                // package are dropped before their extras are read.
                if (!packageName.equals(sourcePackage)) {
                    AneLogger.warn("Received msg from other source: %s", sourcePackage);
                    return;
                }

                String dlcId = (String) bundle.get("dlc_id");
                String dlcData = (String) bundle.get("data");

                // Each action maps to one callback name and event type; the file-level events pass
                // both the relative and the absolute file name.
                if (action.equals("com.lantatra.dlc.DLC_INIT_ERROR")) {
                    notifyDLCErrorEvent((String) bundle.get("error_message"),
                            (Integer) bundle.get("error_code"),
                            dlcId, dlcData);

                } else if (action.equals("com.lantatra.dlc.DLC_MANIFEST_READY")) {
                    asyncFlashCall(null, null, "onDLCFileEventReceived", "event_dlc_manifest_ready",
                            bundle.get("relative_filename"),
                            bundle.get("absolute_filename"),
                            dlcId, dlcData);

                } else if (action.equals("com.lantatra.dlc.DLC_MANIFEST_ERROR")) {
                    asyncFlashCall(null, null, "onDLCFileErrorEventReceived", "event_dlc_manifest_error",
                            bundle.get("relative_filename"),
                            bundle.get("absolute_filename"),
                            bundle.get("error_message"),
                            bundle.get("error_code"),
                            dlcId, dlcData);

                } else if (action.equals("com.lantatra.dlc.DLC_FILE_READY")) {
                    asyncFlashCall(null, null, "onDLCFileEventReceived", "event_dlc_file_ready",
                            bundle.get("relative_filename"),
                            bundle.get("absolute_filename"),
                            dlcId, dlcData);

                } else if (action.equals("com.lantatra.dlc.DLC_FILE_ERROR")) {
                    asyncFlashCall(null, null, "onDLCFileErrorEventReceived", "event_dlc_file_error",
                            bundle.get("relative_filename"),
                            bundle.get("absolute_filename"),
                            bundle.get("error_message"),
                            bundle.get("error_code"),
                            dlcId, dlcData);

                } else if (action.equals("com.lantatra.dlc.DLC_FINISH")) {
                    // The entry is removed before the callback so that the caller can register the
                    // same id again right away without an already-started error.
                    unregisterDlc(dlcId);
                    asyncFlashCall(null, null, "onDLCEventReceived", "event_dlc_finished", dlcId, dlcData);

                } else if (action.equals("com.lantatra.dlc.DLC_STOP")) {
                    // A stop clears all per-file priorities but leaves the registration list as it
                    // is.
                    stop();

                } else if (action.equals("com.lantatra.dlc.DLC_FILE_ADDED")) {
                    // A newly downloaded file is added by absolute path; its relative key is
                    // derived in indexFile.
                    indexFile((String) bundle.get("absolute_filename"));

                } else if (action.equals("com.lantatra.dlc.DLC_FILE_DELETED")) {
                    try {
                        // The extra holds a JSON array of relative paths, for example
                        // ["a/b.png","c.png"], and each one is removed from the index.
                        JSONArray relativePaths = new JSONArray((String) bundle.get("relative_filename"));
                        for (int i = 0, len = relativePaths.length(); i < len; i ++) {
                            removeFile(relativePaths.getString(i));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // From API 33 on, the platform method takes the not-exported flag directly; older versions
        // use the ContextCompat wrapper. Either way, one receiver instance is registered once per
        // action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(dlcServiceReceiver, new IntentFilter("com.lantatra.dlc.DLC_INIT_ERROR"), Context.RECEIVER_NOT_EXPORTED);
            getActivity().registerReceiver(dlcServiceReceiver, new IntentFilter("com.lantatra.dlc.DLC_MANIFEST_READY"), Context.RECEIVER_NOT_EXPORTED);
            getActivity().registerReceiver(dlcServiceReceiver, new IntentFilter("com.lantatra.dlc.DLC_MANIFEST_ERROR"), Context.RECEIVER_NOT_EXPORTED);
            getActivity().registerReceiver(dlcServiceReceiver, new IntentFilter("com.lantatra.dlc.DLC_FILE_READY"), Context.RECEIVER_NOT_EXPORTED);
            getActivity().registerReceiver(dlcServiceReceiver, new IntentFilter("com.lantatra.dlc.DLC_FILE_ERROR"), Context.RECEIVER_NOT_EXPORTED);
            getActivity().registerReceiver(dlcServiceReceiver, new IntentFilter("com.lantatra.dlc.DLC_FINISH"), Context.RECEIVER_NOT_EXPORTED);
            getActivity().registerReceiver(dlcServiceReceiver, new IntentFilter("com.lantatra.dlc.DLC_STOP"), Context.RECEIVER_NOT_EXPORTED);
            getActivity().registerReceiver(dlcServiceReceiver, new IntentFilter("com.lantatra.dlc.DLC_FILE_ADDED"), Context.RECEIVER_NOT_EXPORTED);
            getActivity().registerReceiver(dlcServiceReceiver, new IntentFilter("com.lantatra.dlc.DLC_FILE_DELETED"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(getActivity(), dlcServiceReceiver, new IntentFilter("com.lantatra.dlc.DLC_INIT_ERROR"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(getActivity(), dlcServiceReceiver, new IntentFilter("com.lantatra.dlc.DLC_MANIFEST_READY"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(getActivity(), dlcServiceReceiver, new IntentFilter("com.lantatra.dlc.DLC_MANIFEST_ERROR"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(getActivity(), dlcServiceReceiver, new IntentFilter("com.lantatra.dlc.DLC_FILE_READY"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(getActivity(), dlcServiceReceiver, new IntentFilter("com.lantatra.dlc.DLC_FILE_ERROR"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(getActivity(), dlcServiceReceiver, new IntentFilter("com.lantatra.dlc.DLC_FINISH"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(getActivity(), dlcServiceReceiver, new IntentFilter("com.lantatra.dlc.DLC_STOP"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(getActivity(), dlcServiceReceiver, new IntentFilter("com.lantatra.dlc.DLC_FILE_ADDED"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(getActivity(), dlcServiceReceiver, new IntentFilter("com.lantatra.dlc.DLC_FILE_DELETED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Takes a relative path, the key form used by the index; an unknown path is a silent no-op.
     */
    private void removeFile(String filePath) {
        String removed = null;
        synchronized (dlcFilesIndex) {
            removed = dlcFilesIndex.remove(filePath);
        }
        if (removed != null) {
            AneLogger.debug("Removed DLC file: %s->%s", filePath, removed);
        }
    }

    /**
     * Snapshots every registered entry as a JSON string, not only the newest one, so the
     * downloader always receives the full list.
     */
    private void startDLCService() {
        JSONArray dlcsRegistered = new JSONArray();

        synchronized (dlcsData) {
            for (DLCData dlcData: dlcsData) {
                dlcsRegistered.put(dlcData.toString());
            }
        }

        downloader.start(dlcsRegistered);
    }

    private void stop() {
        downloader.stop();

        // Priorities set before a stop are discarded, so setFileDownloadPriority accepts new
        // values for the same files afterwards.
        this.dlcFilesPriorities.clear();
    }

    private void unregisterDlc(String dlcId) {
        synchronized (dlcsData) {
            int index = 0;
            // A linear search by exact id; the id is not sanitized here, so callers must pass the
            // stored form.
            while (index < dlcsData.size() && !dlcsData.get(index).getId().equals(dlcId)) {
                index++;
            }
            // When the id is not registered, index equals the size and remove throws
            try {
                dlcsData.remove(index);
            } catch (Exception e) {
                AneLogger.warn("unregisterDlc failed for dlc id %s, this is part of a wrong flow", dlcId);
                e.printStackTrace();
            }
            AneLogger.debug("%s dlc unregistered", dlcId);
        }
    }

    /**
     * Synchronized so that concurrent dispose calls cannot unregister the same receiver twice.
     */
    private synchronized void unregisterServiceActions() {
        if (dlcServiceReceiver != null) {
            try {
                // One call removes the receiver from every filter it was registered with; the
                // platform throws IllegalArgumentException if it was never registered.
                getActivity().unregisterReceiver(dlcServiceReceiver);
            } catch (IllegalArgumentException e) {
                AneLogger.warn(e.toString());
            }
            dlcServiceReceiver = null;
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        // The receiver is unregistered after the base class disposes.
        unregisterServiceActions();
    }

    public void fetchManifest(String dlcId) {
        AneLogger.debug("DLC.fetchManifest()");
        // Registers with no config, priority 0 and no forced update, so it reports an
        // already-started error when the id is already registered.
        processDlc(dlcId, null, 0, false, true);
    }

    public List<String> getDirectoryListing(String folder) {
        List<String> result = new ArrayList<>();

        // Only one trailing slash is removed, so "a/" and "a" share one cache entry.
        if (folder.endsWith("/")) {
            folder = folder.substring(0, folder.length() - 1);
        }

        try {
            // Each folder's asset listing is read once and then served from the cache.
            String[] items = bundleFolderLists.get(folder);
            if (items == null) {
                items = getActivity().getAssets().list(folder);
                bundleFolderLists.put(folder, items);
            }

            String pathPrefix = folder.length() == 0 ? "" : folder+"/";
            for (String item: items) {
                // Folder "a" with item "x.png" gives "app:/a/x.png"; the root folder gives
                // "app:/x.png".
                result.add(String.format("%s/%s%s", getFilePrefix(true), pathPrefix, item));
            }

        } catch (IOException e) {
            AneLogger.debug("Error listing files in package at %s. %s", folder, e.getMessage());
        }

        // Downloaded files are appended after the bundled entries, so a file present in both
        // places appears twice, once with each prefix.
        result.addAll(listDLCDir(Tools.getExternalDLCPath(getActivity()) + "/" + folder));

        return result;
    }

    @Override
    protected void initContext() {
        // The prefix flag and the index must exist before any path is resolved, and the receiver
        // is registered here so that file events update the index from the start.
        processAppDescriptor();
        indexDLCFiles();
        registerServiceActions();

        packageName = getActivity().getPackageName();
        // The downloader gets the live priority map, so setFileDownloadPriority only has to add
        // entries and call updateFilesPriority.
        downloader = Downloader.createDownloader(getActivity(), this.dlcFilesPriorities);

        // The list is created after the receiver is registered, so isRegistered and registerDlc
        // need initContext to have finished.
        dlcsData = Collections.synchronizedList(new ArrayList<DLCData>());
    }

    @Override
    public void onStart() {
        // Restarts the downloader with every entry still registered.
        startDLCService();
    }

    public void processDlc(String dlcId, String config, int priority, boolean forceUpdate, boolean fetchManifestOnly) {
        // The migration runs before the first registration of each instance.
        performDataMigration();
        String id = DLCData.generateId(dlcId);

        AneLogger.debug("processing dlc (%s, %s, %d)", id,
                config != null ? config : DLCData.DEFAULT_CONFIG, priority);

        boolean isAlreadyRegistered = isRegistered(id);

        // A second non-forced request for a registered id only reports ALREADY_STARTED_ERROR; the
        // downloader is not restarted.
        if (!forceUpdate && isAlreadyRegistered) {
            notifyDLCErrorEvent("DLC already started", ALREADY_STARTED_ERROR, id, ServiceBroadcaster.generateEventData());
            AneLogger.warn("%s dlc already started", id);
        } else {
            // isAlreadyRegistered becomes removePrevious, so a forced request replaces the
            // existing entry and moves it to the end of the list.
            registerDlc(id, config, priority, forceUpdate, isAlreadyRegistered, fetchManifestOnly);
            AneLogger.debug("%s dlc registered %s", id, forceUpdate ? "[FORCED]" : "");

            // The downloader is restarted with the whole list, which now includes this entry.
            startDLCService();
        }
    }

    public String resolvePath(String path, boolean forceDLCFile) {
        // "a/b/c.png" splits into folder "a/b" and file name "c.png"; a path with no slash gives
        // an empty folder.
        String[] fileParts = path.split("/");
        String fileName = fileParts[Math.max(0, fileParts.length - 1)];
        String folderName = fileParts.length == 1 ? "" : path.substring(0, path.lastIndexOf("/"));

        String result = doFindInPackage(folderName, fileName);

        // The index is consulted when the asset is missing or when a downloaded copy is requested.
        // If a downloaded copy is requested but none is indexed, the asset path from the package
        // is still returned; null is returned only when neither is found.
        if (result == null || forceDLCFile) {
            String dlcPath;
            synchronized (dlcFilesIndex) {
                dlcPath = dlcFilesIndex.get(path);
            }
            if (dlcPath != null) {
                // The index lookup uses the whole relative path, such as "a/b/c.png", not the
                // split parts.
                result = getFilePrefix(false) + dlcPath;
            }
        }

        return result;
    }

    public void setFileDownloadPriority(String dlcId, String relativeFilepath, int priority) {
        // Creates the inner map for a DLC id on first use.
        if (!dlcFilesPriorities.containsKey(dlcId)) {
            dlcFilesPriorities.put(dlcId, new HashMap<String, FileDownloadPriority>());
        }
        Map<String, FileDownloadPriority> dlcPriorities = dlcFilesPriorities.get(dlcId);
        // Only the first priority for a given file is kept; later calls for the same file are
        // ignored until stop() clears the map, and the downloader is notified only when an entry
        // is added.
        if (!dlcPriorities.containsKey(relativeFilepath)) {
            // Apply priority
            dlcPriorities.put(relativeFilepath, FileDownloadPriority.create(relativeFilepath, priority));
            // Update files priority.
            downloader.updateFilesPriority();
        }
    }

    public void start(String dlcId, String dlcConfig, int dlcPriority, boolean forceUpdate) {
        AneLogger.debug("DLC.start()");
        // Same path as fetchManifest, but it passes the given config, priority and forced-update
        // flag and downloads files rather than only the manifest.
        processDlc(dlcId, dlcConfig, dlcPriority, forceUpdate, false);
    }
}
