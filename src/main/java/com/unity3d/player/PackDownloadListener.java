package com.unity3d.player;

import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Passes pack state updates to its callbacks on the given looper. The wrapper's own listener (made by
 * fetchPacks) reports only the pending packs, drops each at a final state and unregisters itself when none is
 * left; one made by registerDownloadListener reports every pack until it is unregistered.
 */
final class PackDownloadListener implements AssetPackStateUpdateListener {
	private final AssetPackManagerWrapper wrapper;
	private final Set<IAssetPackManagerDownloadStatusCallback> callbacks = new HashSet<>();
	private final Handler handler;

	PackDownloadListener(AssetPackManagerWrapper wrapper, IAssetPackManagerDownloadStatusCallback callback, Looper looper) {
		this.wrapper = wrapper;
		this.handler = new Handler(looper);
		callbacks.add(callback);
	}

	final void addCallback(IAssetPackManagerDownloadStatusCallback callback) {
		// Guarded by the wrapper's monitor, like the pending packs and the current listener.
		synchronized (wrapper) {
			callbacks.add(callback);
		}
	}

	@Override
	public final void onStateUpdate(AssetPackState state) {
		Set<IAssetPackManagerDownloadStatusCallback> targets;
		synchronized (wrapper) {
			// Only the wrapper's current listener filters and trims the pending packs.
			if (AssetPackManagerWrapper.getListener(wrapper) == this) {
				HashSet pending = AssetPackManagerWrapper.getPendingPacks(wrapper);
				if (!pending.contains(state.name())) {
					// Packs not being fetched are dropped, and no callback sees them.
					return;
				}
				int status = state.status();
				// Unknown (0), completed (4), failed (5), canceled (6) or an error end the pack's fetch.
				if (state.errorCode() != 0 || status == 0 || status == 4 || status == 5 || status == 6) {
					pending.remove(state.name());
					if (pending.isEmpty()) {
						// Unregistered once its last pack is done. The wrapper's listener is
						// cleared, so the next fetch makes a new one.
						AssetPackManagerWrapper.getManager(wrapper).unregisterListener(this);
						AssetPackManagerWrapper.setListener(wrapper, null);
					}
				}
			}
			// Copied under the lock because the callbacks run later on another thread.
			targets = new HashSet<>(callbacks);
		}
		// The update that ended the last pack is still delivered after unregistering.
		handler.post(new PackStatusNotifier(targets, state.name(), state.status(), state.totalBytesToDownload(), state.bytesDownloaded(), state.transferProgressPercentage(), state.errorCode()));
	}
}
