package com.unity3d.player;

/**
 * Runs on the UI thread after a video that could not be played or was cancelled: tells the game.
 */
final class VideoErrorTask implements Runnable {
	private final VideoPlayerController controller;

	VideoErrorTask(VideoPlayerController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		VideoPlaybackListener callback = VideoPlayerController.getCallback(controller);
		// Cancelled plays come here too; with no callback set, nothing is told.
		if (callback != null) {
			callback.onVideoPlaybackFailed();
		}
	}
}
