/*
 * Turns the result of a pack states query into parallel arrays for the game's callback. On
 * success, names, statuses and error codes come from the returned map with its total byte count.
 * On failure, the requested names are echoed back with a total of zero.
 */
package com.unity3d.player;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackException;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStates;

import java.util.Arrays;

/**
 * Hands the states of the queried packs to the game; a failed query reports each pack with status 0 and the
 * AssetPackException's code (-100 without one).
 */
final class PackStatesQueryListener implements OnCompleteListener<AssetPackStates> {
	private final String[] packNames;
	private final IAssetPackManagerStatusQueryCallback callback;

	PackStatesQueryListener(String[] packNames, IAssetPackManagerStatusQueryCallback callback) {
		this.packNames = packNames;
		this.callback = callback;
	}

	@Override
	public final void onComplete(Task<AssetPackStates> task) {
		if (!task.isSuccessful()) {
			Throwable cause = task.getException();
			// Walks the cause chain so that an AssetPackException wrapped inside another exception
			// is still found and its code used.
			while (cause != null && !(cause instanceof AssetPackException)) {
				cause = cause.getCause();
			}
			int[] errorCodes = new int[packNames.length];
			Arrays.fill(errorCodes, cause == null ? -100 : ((AssetPackException) cause).getErrorCode());
			callback.onStatusResult(0L, packNames, new int[packNames.length], errorCodes);
			return;
		}
		AssetPackStates states = task.getResult();
		int count = states.packStates().size();
		String[] names = new String[count];
		int[] statuses = new int[count];
		int[] errorCodes = new int[count];
		int i = 0;
		// The index i follows the map's value order, so entry i of all three arrays describes the
		// same pack; the names come from the result, not from the requested packNames.
		for (AssetPackState state : states.packStates().values()) {
			names[i] = state.name();
			statuses[i] = state.status();
			errorCodes[i++] = state.errorCode();
		}
		callback.onStatusResult(states.totalBytes(), names, statuses, errorCodes);
	}
}
