package com.unity3d.player;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackException;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStates;

import java.util.Collections;
import java.util.Map;

/**
 * Receives the result of a state query for the single pack named by fetchPacks. It reports failed
 * queries and settled pack states to the callback, and starts a download for any other pack
 * through the wrapper's shared download listener.
 */
final class PackStatesListener implements OnCompleteListener<AssetPackStates> {
	private IAssetPackManagerDownloadStatusCallback callback;
	private Looper looper;
	private String packName;

	public PackStatesListener(String packName, IAssetPackManagerDownloadStatusCallback callback) {
		this.callback = callback;
		// Captured at construction, so every result is posted back to the thread that called
		// fetchPacks rather than run on the thread completing the task.
		looper = Looper.myLooper();
		this.packName = packName;
	}

	@Override
	public final void onComplete(Task<AssetPackStates> task) {
		AssetPackStates states;
		try {
			states = task.getResult();
		} catch (RuntimeExecutionException e) {
			// Example: a RuntimeExecutionException whose cause is an AssetPackException yields
			// that exception's code; a chain without one yields -100.
			Throwable cause = e;
			int errorCode;
			// Walk the cause chain for an asset pack error code
			while (true) {
				if (cause instanceof AssetPackException) {
					errorCode = ((AssetPackException) cause).getErrorCode();
					break;
				}
				cause = cause.getCause();
				if (cause == null) {
					errorCode = -100;
					break;
				}
			}
			// A failed query is reported for the requested name with status and byte counts of
			// zero.
			new Handler(looper).post(new PackStatusNotifier(Collections.singleton(callback), packName, 0, 0L, 0L, 0, errorCode));
			return;
		}
		Map<String, AssetPackState> packStates = states.packStates();
		// With no states returned, the callback is never called for this pack.
		if (packStates.size() == 0) {
			return;
		}
		for (AssetPackState state : packStates.values()) {
			// Packs with an error code or status 4, 5 or 0 are reported as they stand instead of
			// being fetched.
			if (state.errorCode() != 0 || state.status() == 4 || state.status() == 5 || state.status() == 0) {
				String name = state.name();
				int status = state.status();
				int errorCode = state.errorCode();
				long totalBytes = states.totalBytes();
				// Only status 4 reports all bytes as downloaded: with totalBytes of 5,000, status
				// 4 sends 5,000 and status 5 sends 0.
				long downloadedBytes = status == 4 ? totalBytes : 0L;
				new Handler(looper).post(new PackStatusNotifier(Collections.singleton(callback), name, status, totalBytes, downloadedBytes, 0, errorCode));
			} else {
				// fetchPacks is an instance method of the wrapper, so the singleton already exists
				// when this runs.
				AssetPackManagerWrapper wrapper = AssetPackManagerWrapper.peekInstance();
				String packToFetch = state.name();
				// Locking the wrapper lets only one completing query create and register the
				// shared listener; later ones just add their callback to it.
				synchronized (AssetPackManagerWrapper.peekInstance()) {
					PackDownloadListener listener = AssetPackManagerWrapper.getListener(wrapper);
					if (listener == null) {
						listener = new PackDownloadListener(wrapper, callback, looper);
						AssetPackManagerWrapper.getManager(wrapper).registerListener(listener);
						AssetPackManagerWrapper.setListener(wrapper, listener);
					} else {
						listener.addCallback(callback);
					}
					// The name is recorded before fetch is called.
					AssetPackManagerWrapper.getPendingPacks(wrapper).add(packToFetch);
					AssetPackManagerWrapper.getManager(wrapper).fetch(Collections.singletonList(packToFetch));
				}
			}
		}
	}
}
