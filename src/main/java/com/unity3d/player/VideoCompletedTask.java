package com.unity3d.player;

/**
 * Runs on the UI thread after a video played through: tells the game.
 */
final class VideoCompletedTask implements Runnable {
	private final VideoPlayerController controller;

	VideoCompletedTask(VideoPlayerController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		VideoPlaybackListener callback = VideoPlayerController.getCallback(controller);
		// With no callback set, the result is dropped.
		if (callback != null) {
			callback.onVideoPlaybackCompleted();
		}
	}
}
