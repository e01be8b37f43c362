package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs a video play request synchronously for its caller while the player itself lives on the UI
 * thread. play hands work to UI-thread tasks, releases the lock and blocks on the semaphore until
 * one of them releases a permit. It then posts cleanup and then a completion or error task. The
 * static accessors give those task classes access to these fields, and the lifecycle methods act
 * on the current player under the same lock.
 */
final class VideoPlayerController {
	private UnityPlayer player = null;
	private Context context = null;
	/**
	 * Starts with no permits, so acquire in play blocks until a task releases one.
	 */
	private final Semaphore completionSemaphore = new Semaphore(0);
	/**
	 * Guards the player, state and flags shared between the thread calling play and the UI thread.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	private VideoPlayer videoPlayer = null;
	private VideoPlaybackListener callback;
	/**
	 * Reset to ERROR before each play; play treats any other value after the wait as opened, and
	 * CANCELLED as not played through.
	 */
	private int state = VideoPlayer.ERROR;
	/**
	 * Remembers whether the video was already paused when onPause ran, so onResume does not
	 * restart a video the viewer had paused.
	 */
	private boolean wasPaused = false;
	private boolean started = false;

	VideoPlayerController(UnityPlayer unityPlayer) {
		this.player = unityPlayer;
	}

	static UnityPlayer getPlayer(VideoPlayerController controller) {
		return controller.player;
	}

	static Context getContext(VideoPlayerController controller) {
		return controller.context;
	}

	static VideoPlaybackListener getCallback(VideoPlayerController controller) {
		return controller.callback;
	}

	static Semaphore getCompletionSemaphore(VideoPlayerController controller) {
		return controller.completionSemaphore;
	}

	static ReentrantLock getLock(VideoPlayerController controller) {
		return controller.lock;
	}

	static VideoPlayer getVideoPlayer(VideoPlayerController controller) {
		return controller.videoPlayer;
	}

	static boolean isStarted(VideoPlayerController controller) {
		return controller.started;
	}

	static void setVideoPlayer(VideoPlayerController controller, VideoPlayer videoPlayer) {
		controller.videoPlayer = videoPlayer;
	}

	static void setState(VideoPlayerController controller, int state) {
		controller.state = state;
	}

	static void setStarted(VideoPlayerController controller, boolean started) {
		controller.started = started;
	}

	/**
	 * Outside an Activity the action is dropped and only a warning is logged.
	 */
	protected void runOnUiThread(Runnable action) {
		if (context instanceof Activity) {
			((Activity) context).runOnUiThread(action);
		} else {
			UnityLogger.Log(Log.WARN, "Not running from an Activity; Ignoring execution request...");
		}
	}

	public final void updateLayout() {
		lock.lock();
		if (videoPlayer != null) {
			videoPlayer.updateVideoLayout();
		}
		lock.unlock();
	}

	public final void onPause() {
		lock.lock();
		if (videoPlayer != null) {
			// A video still being prepared has its preparation cancelled rather than paused.
			if (state == VideoPlayer.PREPARING) {
				videoPlayer.cancelOnPrepare();
			} else if (started && !(wasPaused = videoPlayer.isPaused())) {
				videoPlayer.pause();
			}
		}
		lock.unlock();
	}

	public final void onResume() {
		lock.lock();
		if (videoPlayer != null) {
			if (started && !wasPaused) {
				videoPlayer.start();
			}
		}
		lock.unlock();
	}

	public final boolean play(Context context, String url, int backgroundColor, int controlMode, int scalingMode, boolean isUrl, long offset, long length, VideoPlaybackListener callback) {
		lock.lock();
		this.callback = callback;
		this.context = context;
		// Clears permits left from an earlier run so acquire waits for this run's signal.
		completionSemaphore.drainPermits();
		state = VideoPlayer.ERROR;
		runOnUiThread(new PlayVideoTask(this, url, backgroundColor, controlMode, scalingMode, isUrl, offset, length));
		boolean opened = false;
		try {
			// The lock is released before waiting so UI-thread tasks that take it through getLock
			// can update state meanwhile.
			lock.unlock();
			completionSemaphore.acquire();
			lock.lock();
			if (state != VideoPlayer.ERROR) {
				opened = true;
			}
		} catch (InterruptedException e) {
			// The lock is taken again so the final unlock stays balanced.
			lock.lock();
			opened = false;
		}
		// Cleanup is queued before the completion or error task, so it runs first on the UI
		// thread.
		runOnUiThread(new VideoCleanupTask(this));
		// The completed task runs only when the video opened and was not cancelled; every other
		// case runs the error task.
		runOnUiThread((opened && state != VideoPlayer.CANCELLED) ? new VideoCompletedTask(this) : new VideoErrorTask(this));
		lock.unlock();
		// A cancelled video still returns true, although the error task was queued.
		return opened;
	}
}
