package com.unity3d.player;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

final class VideoPlayerController {
	private UnityPlayer player = null;
	private Context context = null;
	/**
	 * Starts with no permits; play blocks on it until the playback task releases one, and each
	 * play drains leftovers first.
	 */
	private final Semaphore completionSemaphore = new Semaphore(0);
	private final ReentrantLock lock = new ReentrantLock();
	private VideoPlayer videoPlayer = null;
	private VideoPlaybackListener callback;
	/**
	 * Reset to 2 before each play; play treats any other value after the wait as an open error and
	 * 3 as a special case.
	 */
	private int state = 2;
	private boolean wasPlaying = false;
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
	 * Outside an Activity the action is dropped after a log line, so a play waiting on the
	 * semaphore would wait forever.
	 */
	protected void runOnUiThread(Runnable action) {
		if (context instanceof Activity) {
			((Activity) context).runOnUiThread(action);
		} else {
			UnityLogger.Log(5, "Not running from an Activity; Ignoring execution request...");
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
			if (state == 0) {
				videoPlayer.cancelOnPrepare();
			} else if (started && !(wasPlaying = videoPlayer.isPaused())) {
				videoPlayer.pause();
			}
		}
		lock.unlock();
	}

	public final void onResume() {
		lock.lock();
		if (videoPlayer != null) {
			// Restarts only if the player had started and was not already paused when onPause ran.
			if (started && !wasPlaying) {
				videoPlayer.start();
			}
		}
		lock.unlock();
	}

	public final boolean play(Context context, String url, int pivotX, int pivotY, int align, boolean bPlaybackOnly, long muteVolume, long encodedDimensions, VideoPlaybackListener callback) {
		lock.lock();
		this.callback = callback;
		this.context = context;
		// Clears permits left from an earlier session so the acquire below waits for this request
		// only.
		completionSemaphore.drainPermits();
		state = 2;
		runOnUiThread(new PlayVideoTask(this, url, pivotX, pivotY, align, bPlaybackOnly, muteVolume, encodedDimensions));
		boolean hasOpenError = false;
		try {
			// The lock is released while waiting so the UI thread tasks can take it and release
			// the semaphore.
			lock.unlock();
			completionSemaphore.acquire();
			lock.lock();
			if (state != 2) {
				hasOpenError = true;
			}
		} catch (InterruptedException e) {
			lock.lock();
			hasOpenError = false;
		}
		runOnUiThread(new VideoCleanupTask(this));
		// The play task runs only when the open reported a non-2 state other than 3; every other
		// case runs the error task.
		runOnUiThread((hasOpenError && state != 3) ? new VideoPlayTask(this) : new VideoErrorTask(this));
		lock.unlock();
		return hasOpenError;
	}
}
