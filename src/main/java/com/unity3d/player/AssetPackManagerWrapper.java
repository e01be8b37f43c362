/*
 * Wraps a single Play asset pack manager in a lazily created singleton and forwards pack names
 * from callers to it. Each asynchronous request gets a listener object that turns the library's
 * Task or status results into calls on the given callback. Package-level static accessors expose
 * the manager, the pending pack set and the one shared download listener to PackStatesListener.
 * That class fills these in while it fetches packs.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

final class AssetPackManagerWrapper {
	private static AssetPackManagerWrapper instance = null;
	private PackDownloadListener listener;
	private AssetPackManager manager;
	/**
	 * Names of packs that PackStatesListener has asked the manager to fetch.
	 */
	private HashSet pendingPacks;

	private AssetPackManagerWrapper(Context context) {
		// The constructor refuses to run once a singleton exists, so getInstance is the only way
		// to get the object.
		if (instance == null) {
			this.manager = AssetPackManagerFactory.getInstance(context);
			this.pendingPacks = new HashSet();
			return;
		}
		throw new RuntimeException("AssetPackManagerWrapper should be created only once. Use getInstance() instead.");
	}

	static AssetPackManager getManager(AssetPackManagerWrapper wrapper) {
		return wrapper.manager;
	}

	static HashSet getPendingPacks(AssetPackManagerWrapper wrapper) {
		return wrapper.pendingPacks;
	}

	static PackDownloadListener getListener(AssetPackManagerWrapper wrapper) {
		return wrapper.listener;
	}

	static void setListener(AssetPackManagerWrapper wrapper, PackDownloadListener listener) {
		wrapper.listener = listener;
	}

	/**
	 * Returns null until getInstance has been called once.
	 */
	static AssetPackManagerWrapper peekInstance() {
		return instance;
	}

	public static AssetPackManagerWrapper getInstance(Context context) {
		if (instance == null) {
			instance = new AssetPackManagerWrapper(context);
		}
		return instance;
	}

	public final void removePack(String packName) {
		this.manager.removePack(packName);
	}

	public final Object registerDownloadListener(IAssetPackManagerDownloadStatusCallback callback) {
		// The listener keeps the calling thread's Looper, which is null when that thread has no
		// looper.
		PackDownloadListener downloadListener = new PackDownloadListener(this, callback, Looper.myLooper());
		this.manager.registerListener(downloadListener);
		// Returned as Object; passing this same object to unregisterListener detaches it.
		return downloadListener;
	}

	public final String getPackPath(String packName) {
		AssetPackLocation packLocation = this.manager.getPackLocation(packName);
		// An empty string stands in for a pack the manager reports no location for.
		return packLocation == null ? "" : packLocation.assetsPath();
	}

	public final void confirmCellularData(Activity activity, IAssetPackManagerMobileDataConfirmationCallback callback) {
		// Only the success result is wired to the callback.
		this.manager.showCellularDataConfirmation(activity).addOnSuccessListener(new CellularConfirmationListener(callback));
	}

	public final void unregisterListener(Object listener) {
		// Any other object, null included, is ignored.
		if (!(listener instanceof PackDownloadListener)) {
			return;
		}
		this.manager.unregisterListener((PackDownloadListener) listener);
	}

	public final void cancelPacks(String[] packNames) {
		this.manager.cancel(Arrays.asList(packNames));
	}

	public final void fetchPacks(String[] packNames, IAssetPackManagerDownloadStatusCallback callback) {
		for (String packName : packNames) {
			// One state query per name, so a call with three names starts three tasks, each
			// deciding separately whether to fetch its single pack.
			this.manager.getPackStates(Collections.singletonList(packName)).addOnCompleteListener(new PackStatesListener(packName, callback));
		}
	}

	public final void queryPackStates(String[] packNames, IAssetPackManagerStatusQueryCallback callback) {
		// A single query covers all names, and the listener receives the whole array to report
		// against.
		this.manager.getPackStates(Arrays.asList(packNames)).addOnCompleteListener(new PackStatesQueryListener(packNames, callback));
	}
}
