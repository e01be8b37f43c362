/*
 * Drives VideoPlayerController.play as a game would: on a separate thread that blocks while the
 * test advances the main looper, which shows and plays the video. Robolectric's ShadowMediaPlayer
 * stands in for the media layer. Each test checks play's return value, the listener callbacks
 * collected in told, and that the player view is attached while playing and released afterwards.
 */
package com.unity3d.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerControllerTest {
    /**
     * This list is copy-on-write because callbacks can arrive on another thread while the test
     * thread reads it.
     */
    private final List<String> told = new CopyOnWriteArrayList<>();
    private final VideoPlaybackListener listener = new VideoPlaybackListener() {
        @Override
        public void onVideoPlaybackCompleted() {
            told.add("completed");
        }

        @Override
        public void onVideoPlaybackFailed() {
            told.add("failed");
        }
    };
    /**
     * The result stays null until play returns on the game thread.
     */
    private final AtomicReference<Boolean> result = new AtomicReference<>();
    private final VideoPlayerController controller = new VideoPlayerController(null);
    private Activity activity;
    private Thread game;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // MediaInfo takes a duration and a preparation delay, so every source is 1000 ms long and
        // becomes prepared 50 ms after it is opened.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 50));
    }

    /** play blocks until the video is over, so the game calls it from its own thread. */
    private void play(String url, boolean isUrl, long length) {
        // The last argument is the file's length for a local video and 0 for a URL.
        game = new Thread(() -> result.set(controller.play(activity, url, Color.BLACK, 0, 1, isUrl, 0, length, listener)));
        game.start();
    }

    /**
     * Advances 50 ms of main-looper time, then sleeps 5 ms of real time so the game thread can
     * move on. It stops when done returns true or after 10 s of real time. The final idle runs
     * whatever is still due.
     */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void playsALocalVideoToItsEnd() throws Exception {
        File video = new File(activity.getFilesDir(), "intro.mp4");
        // The file holds 64 zero bytes; its content does not matter, because the shadow supplies
        // the media information.
        Files.write(video.toPath(), new byte[64]);
        play(video.getPath(), false, video.length());
        runUntil(() -> VideoPlayerController.isStarted(controller));
        VideoPlayer player = VideoPlayerController.getVideoPlayer(controller);
        // While playing, the player view is a child of the activity's content view, and no
        // callback has fired yet.
        assertSame(activity.findViewById(android.R.id.content), player.getParent());
        assertTrue(told.isEmpty());

        runUntil(() -> !game.isAlive());
        // A full play returns true, reports completed once, and leaves no player, with its view
        // detached.
        assertEquals(Boolean.TRUE, result.get());
        assertEquals(Arrays.asList("completed"), told);
        assertNull(VideoPlayerController.getVideoPlayer(controller));
        assertNull(player.getParent());
    }

    @Test
    public void pauseResumeAndLayoutReachThePlayer() throws Exception {
        play("http://127.0.0.1/intro.mp4", true, 0);
        runUntil(() -> VideoPlayerController.isStarted(controller));
        VideoPlayer player = VideoPlayerController.getVideoPlayer(controller);
        // Pause and resume on the controller reach the player.
        controller.onPause();
        assertTrue(player.isPaused());
        controller.onResume();
        assertFalse(player.isPaused());

        // A 160x90 video on an 800x480 screen is bounded by width: it is 800 wide and 800*90/160 =
        // 450 high, which fits under 480.
        player.onVideoSizeChanged(player.mediaPlayer, 160, 90);
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        screen.widthPixels = 800;
        screen.heightPixels = 480;
        controller.updateLayout();
        ViewGroup.LayoutParams surface = player.getChildAt(0).getLayoutParams();
        assertEquals(800, surface.width);
        assertEquals(450, surface.height);
        // Waits for play to end so the game thread does not outlive the test.
        runUntil(() -> !game.isAlive());
    }

    @Test
    public void aPlayInterruptedWhileWaitingEndsInTheErrorPath() throws Exception {
        play("http://127.0.0.1/intro.mp4", true, 0);
        runUntil(() -> VideoPlayerController.isStarted(controller));
        // The interrupt reaches play while it blocks, waiting for the video.
        game.interrupt();
        runUntil(() -> !game.isAlive());
        // An interrupted play returns false, reports failed once, and leaves no player.
        assertEquals(Boolean.FALSE, result.get());
        assertEquals(Arrays.asList("failed"), told);
        assertNull(VideoPlayerController.getVideoPlayer(controller));
    }

    @Test
    public void aUrlThatCannotBeOpenedEndsInTheErrorPath() throws Exception {
        String url = "http://127.0.0.1/missing.mp4";
        // Makes setting this URL as the data source throw an IOException, so play fails before the
        // video starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("not found"));
        play(url, true, 0);
        runUntil(() -> !game.isAlive());
        assertEquals(Boolean.FALSE, result.get());
        assertEquals(Arrays.asList("failed"), told);
        assertNull(VideoPlayerController.getVideoPlayer(controller));
    }
}
