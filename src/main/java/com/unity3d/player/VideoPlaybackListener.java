package com.unity3d.player;

/**
 * Implemented by the game: told when a video play is over, played through or not played (failed, cancelled).
 */
public interface VideoPlaybackListener {
	/**
	 * Called on the UI thread.
	 */
	void onVideoPlaybackCompleted();

	void onVideoPlaybackFailed();
}
