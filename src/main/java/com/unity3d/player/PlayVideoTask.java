package com.unity3d.player;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs on the UI thread: puts a VideoPlayer over the activity and plays the video. Each state of the player
 * goes to the controller; when the play is over (ended, failed or cancelled) the completion semaphore is
 * released. The engine passes the background colour, control mode, scaling mode, whether the path is a URL, and
 * the offset and length of the video inside the file.
 */
final class PlayVideoTask implements Runnable, VideoPlayer.StateListener {
	private final VideoPlayerController controller;
	private final String url;
	private final int backgroundColor;
	private final int controlMode;
	private final int scalingMode;
	private final boolean isUrl;
	private final long offset;
	private final long length;

	PlayVideoTask(VideoPlayerController controller, String url, int backgroundColor, int controlMode, int scalingMode, boolean isUrl, long offset, long length) {
		this.controller = controller;
		this.url = url;
		this.backgroundColor = backgroundColor;
		this.controlMode = controlMode;
		this.scalingMode = scalingMode;
		this.isUrl = isUrl;
		this.offset = offset;
		this.length = length;
	}

	@Override
	public final void run() {
		// The controller's context must be an Activity; the cast fails otherwise.
		Activity activity = (Activity) VideoPlayerController.getContext(controller);
		VideoPlayer videoPlayer = new VideoPlayer(activity, backgroundColor, controlMode, scalingMode, this);
		ReentrantLock lock = VideoPlayerController.getLock(controller);
		// Player, state and started flag are set together under the controller's lock, so another
		// thread never sees them half-updated.
		lock.lock();
		VideoPlayerController.setVideoPlayer(controller, videoPlayer);
		VideoPlayerController.setState(controller, VideoPlayer.PREPARING);
		VideoPlayerController.setStarted(controller, false);
		lock.unlock();
		activity.addContentView(videoPlayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// A failed open reports ERROR from inside this call, so the semaphore may be released
		// before run returns.
		videoPlayer.open(url, isUrl, offset, length);
	}

	@Override
	public final void onVideoState(int state) {
		ReentrantLock lock = VideoPlayerController.getLock(controller);
		lock.lock();
		VideoPlayerController.setState(controller, state);
		if (state == VideoPlayer.PLAYING) {
			// Stays true after the video ends, until cleanup clears it.
			VideoPlayerController.setStarted(controller, true);
		}
		lock.unlock();
		// Relies on every final state (ERROR, CANCELLED, ENDED) being numbered above PREPARING and
		// PLAYING.
		if (state >= VideoPlayer.ERROR) {
			VideoPlayerController.getCompletionSemaphore(controller).release();
		}
	}
}
