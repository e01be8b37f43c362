/*
 * Robolectric tests that drive a DLC instance against a local ContentServer, which serves files
 * from a temporary folder and records each request path in cdn.requests. A typical test publishes
 * a pack with DLCHost.publish and calls start or fetchManifest. It then runs the scheduled job
 * with DLCHost.runScheduledJob and blocks in DLCHost.waitForMessage until a given Unity message
 * arrives. Finally it checks the game events collected in UnityPlayer.messages, the URLs the
 * server saw and the files written under the external DLC directory. setUp and tearDown reset the
 * factory's static activeInstance around each test, so every test gets a fresh instance.
 */
package com.lantatra.dlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.lantatra.dlc.downloader.LegacyDownloader;
import com.lantatra.dlc.service.DownloaderService;
import com.lantatra.dlc.task.DownloadTask;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import cdn.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DLCTest {
    @Rule public TemporaryFolder cdnFolder = new TemporaryFolder();
    private ContentServer cdn;
    /**
     * A JSON object whose single key, baseUrl, points at the content server; start takes it as its
     * second argument.
     */
    private String config;
    private DLC dlc;
    private File dlcDir;

    @Before
    public void setUp() throws Exception {
        // The activity is set up first so that UnityPlayer.currentActivity, from which dlcDir is
        // derived below, is set.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayer.messages.clear();
        // Clearing the static activeInstance before createInstance keeps an instance left over
        // from an earlier test out of this one.
        ReflectionHelpers.setStaticField(DLCFactory.class, "activeInstance", null);
        cdn = new ContentServer(cdnFolder.getRoot());
        config = "{\"baseUrl\":\"" + cdn.getUrl() + "\"}";
        dlc = DLCFactory.createInstance();
        dlcDir = Tools.getExternalDLCPath(UnityPlayer.currentActivity);
    }

    @After
    public void tearDown() {
        // dispose runs before the static is cleared, so receivers the instance registered are
        // dropped, as the onStart test checks.
        dlc.dispose();
        ReflectionHelpers.setStaticField(DLCFactory.class, "activeInstance", null);
        cdn.stop();
    }

    /**
     * Each message is a String array whose element 2 holds the comma-separated payload. Only the
     * event name is kept, plus the file path when the name contains "file_". For example,
     * "event_dlc_file_ready,a.txt,…" becomes "event_dlc_file_ready a.txt", while
     * "event_dlc_finished,…" becomes "event_dlc_finished".
     */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (String[] m : UnityPlayer.messages) {
            String[] args = m[2].split(",");
            events.add(args[0] + (args[0].contains("file_") ? " " + args[1] : ""));
        }
        return events;
    }

    @Test
    public void startDownloadsEachCheckedFileAndTellsTheGame() throws Exception {
        // publish takes name and content pairs, so sub/b.txt also exercises a nested path under
        // the pack.
        DLCHost.publish(cdnFolder.getRoot(), "pack", "a.txt", "A", "sub/b.txt", "B");
        dlc.start("pack", config, 0, false);
        // The second start for an id that is already started is refused with code -2. The error is
        // already in the messages before any job runs. Clearing the messages afterwards leaves
        // only the download's own events for events().
        dlc.start("pack", config, 0, false);
        assertEquals("event_dlc_init_error,DLC already started,-2,pack,{}", UnityPlayer.messages.get(0)[2]);
        UnityPlayer.messages.clear();

        // Nothing is downloaded until the scheduled job runs. The waitForMessage call then blocks
        // the test until the finished event is sent.
        DLCHost.runScheduledJob();
        DLCHost.waitForMessage("event_dlc_finished", false);

        // The manifest event comes first, then one file_ready event per file in publish order,
        // then finished.
        assertEquals(Arrays.asList("event_dlc_manifest_ready", "event_dlc_file_ready a.txt",
                "event_dlc_file_ready sub/b.txt", "event_dlc_finished"), events());
        assertEquals("A", new String(Files.readAllBytes(new File(dlcDir, "a.txt").toPath())));
        assertEquals("B", new String(Files.readAllBytes(new File(dlcDir, "sub/b.txt").toPath())));
    }

    /**
     * Publishes a pack, starts it with priority 0, runs the job and waits until it has finished,
     * so afterwards the files are in dlcDir.
     */
    private void download(String id, String... nameContent) throws Exception {
        DLCHost.publish(cdnFolder.getRoot(), id, nameContent);
        dlc.start(id, config, 0, false);
        DLCHost.runScheduledJob();
        DLCHost.waitForMessage("event_dlc_finished", false);
    }

    @Test
    public void fetchManifestFetchesNoFile() throws Exception {
        DLCHost.publish(cdnFolder.getRoot(), "pack", "a.txt", "A");
        // fetchManifest takes no config: the server is the DLCServer meta-data
        packageInfo().applicationInfo.metaData.putString("DLCServer", cdn.getUrl());
        // The run still ends with event_dlc_finished, but only the manifest URL is requested and
        // no file is written.
        dlc.fetchManifest("pack");
        DLCHost.runScheduledJob();
        DLCHost.waitForMessage("event_dlc_finished", false);

        assertEquals(Arrays.asList("event_dlc_manifest_ready", "event_dlc_finished"), events());
        assertEquals(Arrays.asList("/1.0/pack/manifest.json"), cdn.requests);
        assertFalse(new File(dlcDir, "a.txt").exists());
    }

    @Test
    public void filePriorityOrdersTheQueue() throws Exception {
        DLCHost.publish(cdnFolder.getRoot(), "pack", "a.txt", "A", "b.txt", "B", "c.txt", "C");
        dlc.start("pack", config, 0, false);
        // The priority is set after start but before the job runs, and it still takes effect.
        // c.txt, given -1, is fetched before a.txt and b.txt, which keep publish order.
        dlc.setFileDownloadPriority("pack", "c.txt", -1);
        DLCHost.runScheduledJob();
        DLCHost.waitForMessage("event_dlc_finished", false);

        assertEquals(Arrays.asList("/1.0/pack/manifest.json", "/1.0/pack/c.txt", "/1.0/pack/a.txt",
                "/1.0/pack/b.txt"), cdn.requests);
    }

    @Test
    public void resolvePathFindsAssetsThenDownloadedFiles() throws Exception {
        // levels/intro.txt is never published, yet it resolves with the "app:/" prefix, so asset
        // lookup comes first. A downloaded file resolves to "file:" plus its path under dlcDir. A
        // name found in neither place gives null.
        download("pack", "levels/extra.txt", "E");

        assertEquals("app:/levels/intro.txt", dlc.resolvePath("levels/intro.txt", false));
        assertEquals("file:" + new File(dlcDir, "levels/extra.txt"), dlc.resolvePath("levels/extra.txt", false));
        assertNull(dlc.resolvePath("levels/none.txt", false));
    }

    @Test
    public void directoryListingHasAssetsAndDownloadedFiles() throws Exception {
        // Only entries under "levels/" are listed, so other.txt is left out. The asset comes
        // before the downloaded file.
        download("pack", "levels/extra.txt", "E", "other.txt", "O");

        assertEquals(Arrays.asList("app:/levels/intro.txt", "file:" + new File(dlcDir, "levels/extra.txt")),
                dlc.getDirectoryListing("levels/"));
    }

    /**
     * cancelAll removes the job that start scheduled, so the pending job 123 checked below can
     * only come from onStart. Its "dlcsData" transient extra is a JSON array of serialized DLCData
     * strings.
     */
    @Test
    public void onStartResendsTheRegisteredDlcsAndDisposeUnregisters() throws Exception {
        JobScheduler scheduler = UnityPlayer.currentActivity.getSystemService(JobScheduler.class);
        dlc.start("pack", config, 0, false);
        scheduler.cancelAll();

        dlc.onStart();
        String dlcs = scheduler.getPendingJob(123).getTransientExtras().getString("dlcsData");
        assertEquals("pack", DLCData.deserialize(new JSONArray(dlcs).getString(0)).getId());

        // The receiver for the DLC_FINISH action is registered while the instance is alive, and
        // dispose removes it.
        Intent finish = new Intent("com.lantatra.dlc.DLC_FINISH");
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(finish));
        dlc.dispose();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(finish));
    }

    /**
     * Returns Robolectric's mutable PackageInfo for the app. Changes to its metaData or
     * versionName are seen by any code that reads the package manager afterwards.
     */
    private PackageInfo packageInfo() {
        return shadowOf(UnityPlayer.currentActivity.getPackageManager()).getInternalMutablePackageInfo(
                UnityPlayer.currentActivity.getPackageName());
    }

    @Test
    public void aHostWithNoMetaDataDownloadsFromTheConfigsServerAndReportsAMissingOne() throws Exception {
        // After the metadata is nulled, a new instance is built so that it reads the package info
        // as changed. The download still works from the config's baseUrl. In this setup
        // resolvePath gives the plain path, without the "file:" prefix.
        packageInfo().applicationInfo.metaData = null;
        dlc.dispose();
        ReflectionHelpers.setStaticField(DLCFactory.class, "activeInstance", null);
        dlc = DLCFactory.createInstance();
        download("pack", "a.txt", "A");

        assertEquals(Arrays.asList("event_dlc_manifest_ready", "event_dlc_file_ready a.txt", "event_dlc_finished"), events());
        assertEquals(new File(dlcDir, "a.txt").getPath(), dlc.resolvePath("a.txt", false));

        // fetchManifest takes no config: without the DLCServer meta-data there is no server
        UnityPlayer.messages.clear();
        // With neither a config nor DLCServer meta-data there is no server. The job reports
        // init_error code -3 with the message asserted below.
        dlc.fetchManifest("other");
        DLCHost.runScheduledJob();
        DLCHost.waitForMessage("event_dlc_init_error", false);
        assertEquals("event_dlc_init_error,Cannot access config or metadata: DLCServer not defined in manifest,-3,other,{}",
                UnityPlayer.messages.get(0)[2]);
    }

    @Test
    public void aVersionNameWithoutADotIsKeptWholeInTheUrls() throws Exception {
        // versionName "7" has no dot. The published tree is moved from the "1.0" directory to "7"
        // so that the server answers under the path the code now builds.
        packageInfo().versionName = "7";
        DLCHost.publish(cdnFolder.getRoot(), "pack", "a.txt", "A");
        assertTrue(new File(cdnFolder.getRoot(), "1.0").renameTo(new File(cdnFolder.getRoot(), "7")));
        dlc.start("pack", config, 0, false);
        DLCHost.runScheduledJob();
        DLCHost.waitForMessage("event_dlc_finished", false);

        assertEquals(Arrays.asList("/7/pack/manifest.json", "/7/pack/a.txt"), cdn.requests);
        assertTrue(new File(dlcDir, "a.txt").exists());
    }

    @Test
    public void aResumeThatTheServerAnswersWholeStartsTheFileOver() throws Exception {
        DLCHost.publish(cdnFolder.getRoot(), "pack", "a.txt", "ABC");
        // The partial file keeps the ".download" suffix and holds "AB". Because the server sends
        // the whole body with status 200, the task must write "ABC" from the start rather than
        // append it, which would give "ABABC".
        File partial = new File(dlcDir, "a.txt.download");
        Files.write(partial.toPath(), "AB".getBytes());
        // the content server ignores the Range header and answers 200 with the whole body
        assertTrue(new DownloadTask(partial.getPath(), null).execute(cdn.getUrl() + "/1.0/pack/a.txt").get());

        assertEquals("ABC", new String(Files.readAllBytes(partial.toPath())));
    }

    @Test
    public void aFileOrManifestTheServerLacksIsReportedWithMinus13() throws Exception {
        DLCHost.publish(cdnFolder.getRoot(), "pack", "a.txt", "A", "b.txt", "B");
        // Deleting a.txt after publishing leaves it listed in the manifest. It fails with -13
        // while b.txt still downloads and the run still finishes. Element 1 of a message is the
        // Unity method name it is sent to.
        new File(cdnFolder.getRoot(), "1.0/pack/a.txt").delete();
        dlc.start("pack", config, 0, false);
        DLCHost.runScheduledJob();
        DLCHost.waitForMessage("event_dlc_finished", false);

        assertEquals(Arrays.asList("event_dlc_manifest_ready", "event_dlc_file_error a.txt",
                "event_dlc_file_ready b.txt", "event_dlc_finished"), events());
        assertTrue(UnityPlayer.messages.get(1)[2].endsWith(",-13,pack,{}"));
        assertEquals("onDLCFileErrorEventReceived", UnityPlayer.messages.get(1)[1]);

        UnityPlayer.messages.clear();
        // Pack "gone" was never published, so the manifest itself is missing. That gives a
        // manifest_error with -13, and finished is still sent.
        dlc.start("gone", config, 0, false);
        DLCHost.runScheduledJob();
        DLCHost.waitForMessage("event_dlc_finished", false);
        assertTrue(UnityPlayer.messages.get(0)[2].startsWith("event_dlc_manifest_error,"));
        assertTrue(UnityPlayer.messages.get(0)[2].endsWith(",Manifest for dlc gone cannot be found,-13,gone,{}"));
    }

    @Test
    public void aChecksumMismatchIsReportedWithMinus12OnceRetriesRunOut() throws Exception {
        DLCHost.publish(cdnFolder.getRoot(), "pack", "a.txt", "A");
        // Overwriting the served content with "X" after publishing makes it mismatch the checksum
        // of "A". Each retry fetches the file again, so with ALLOWED_FILES_RETRIES of 2 the file
        // would be requested 3 times. The failed file is not left in dlcDir.
        Files.write(new File(cdnFolder.getRoot(), "1.0/pack/a.txt").toPath(), "X".getBytes());
        dlc.start("pack", config, 0, false);
        DLCHost.runScheduledJob();
        DLCHost.waitForMessage("event_dlc_finished", true);

        assertEquals(Arrays.asList("event_dlc_manifest_ready", "event_dlc_file_error a.txt", "event_dlc_finished"), events());
        assertTrue(UnityPlayer.messages.get(1)[2].endsWith(",-12,pack,{}"));
        assertEquals(1 + DLCElementsHandler.ALLOWED_FILES_RETRIES, Collections.frequency(cdn.requests, "/1.0/pack/a.txt"));
        assertFalse(new File(dlcDir, "a.txt").exists());
    }

    @Test
    public void filesTheNewManifestDropsAreRemoved() throws Exception {
        // Deleting the old manifest and republishing with a.txt alone gives the pack a manifest
        // that drops sub/b.txt and c.txt. A start with the last argument true then removes those
        // files from disk and from resolvePath.
        download("pack", "a.txt", "A", "sub/b.txt", "B", "c.txt", "C");
        new File(cdnFolder.getRoot(), "1.0/pack/manifest.json").delete();
        DLCHost.publish(cdnFolder.getRoot(), "pack", "a.txt", "A");
        UnityPlayer.messages.clear();
        dlc.start("pack", config, 0, true);
        DLCHost.runScheduledJob();
        DLCHost.waitForMessage("event_dlc_finished", false);

        assertTrue(new File(dlcDir, "a.txt").exists());
        assertFalse(new File(dlcDir, "sub/b.txt").exists());
        assertFalse(new File(dlcDir, "c.txt").exists());
        assertNull(dlc.resolvePath("sub/b.txt", false));
    }

    @Test
    public void theLegacyServiceDownloadsOnceANetworkIsAvailable() throws Exception {
        DLCHost.publish(cdnFolder.getRoot(), "pack", "a.txt", "A");
        Application app = RuntimeEnvironment.getApplication();
        // LegacyDownloader takes an empty per-DLC priority map and a JSON array of DLCData
        // strings. Starting it starts DownloaderService, whose intent is picked up here to build
        // and start the service.
        new LegacyDownloader(app, new HashMap<String, Map<String, FileDownloadPriority>>())
                .start(new JSONArray().put(new DLCData("pack", config, 0, false, false).toString()));
        DownloaderService service = Robolectric.buildService(DownloaderService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        // After the main looper is idled, the server has still seen no request, because no network
        // callback has fired yet.
        assertTrue(cdn.requests.isEmpty());

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Every registered NetworkCallback is told a network is available. This lets the download
        // run, after which the service stops itself.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        DLCHost.waitForMessage("event_dlc_finished", false);

        assertEquals(Arrays.asList("event_dlc_manifest_ready", "event_dlc_file_ready a.txt", "event_dlc_finished"), events());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
