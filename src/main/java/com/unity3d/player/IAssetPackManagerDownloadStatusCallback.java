package com.unity3d.player;

/**
 * Implemented by the game: told each status change of an asset pack it fetched or listens to.
 */
public interface IAssetPackManagerDownloadStatusCallback {
	/**
	 * Status and error codes are the asset pack ones, passed on unchanged.
	 */
	void onStatusUpdate(String packName, int status, long totalBytes, long bytesDownloaded, int transferProgress, int errorCode);
}
