/*
 * Carries a snapshot of one pack state update, so each callback gets the values as they were when
 * the update arrived, even though it runs later on the asking thread's looper.
 */
package com.unity3d.player;

import java.util.Set;

/**
 * Hands one pack status to each callback; posted to the looper of the thread that asked.
 */
final class PackStatusNotifier implements Runnable {
	private final Set<IAssetPackManagerDownloadStatusCallback> callbacks;
	private final String packName;
	private final int status;
	private final long totalBytes;
	private final long bytesDownloaded;
	private final int transferProgress;
	private final int errorCode;

	PackStatusNotifier(Set<IAssetPackManagerDownloadStatusCallback> callbacks, String packName, int status, long totalBytes, long bytesDownloaded, int transferProgress, int errorCode) {
		this.callbacks = callbacks;
		this.packName = packName;
		this.status = status;
		this.totalBytes = totalBytes;
		this.bytesDownloaded = bytesDownloaded;
		this.transferProgress = transferProgress;
		this.errorCode = errorCode;
	}

	@Override
	public final void run() {
		// Iterates the set given at construction; PackDownloadListener passes a copy, so callbacks
		// added meanwhile are not called for this update.
		for (IAssetPackManagerDownloadStatusCallback callback : callbacks) {
			callback.onStatusUpdate(packName, status, totalBytes, bytesDownloaded, transferProgress, errorCode);
		}
	}
}
