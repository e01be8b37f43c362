package com.unity3d.player;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs on the UI thread after a play: takes the VideoPlayer off the controller and the screen and frees it.
 */
final class VideoCleanupTask implements Runnable {
	private final VideoPlayerController controller;

	VideoCleanupTask(VideoPlayerController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		ReentrantLock lock = VideoPlayerController.getLock(controller);
		lock.lock();
		VideoPlayer videoPlayer = VideoPlayerController.getVideoPlayer(controller);
		// Cleared under the lock before the player is freed, so no one reaches a released player
		// through the controller.
		VideoPlayerController.setVideoPlayer(controller, null);
		VideoPlayerController.setStarted(controller, false);
		lock.unlock();
		// Null when no play set up a player.
		if (videoPlayer != null) {
			videoPlayer.destroy();
		}
	}
}
