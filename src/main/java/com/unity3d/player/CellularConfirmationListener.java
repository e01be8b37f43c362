package com.unity3d.player;

import android.app.Activity;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Tells the game whether the user accepted the mobile data dialog (its result code is RESULT_OK).
 */
final class CellularConfirmationListener implements OnSuccessListener<Integer> {
	private final IAssetPackManagerMobileDataConfirmationCallback callback;

	CellularConfirmationListener(IAssetPackManagerMobileDataConfirmationCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void onSuccess(Integer resultCode) {
		// Any other code, such as RESULT_CANCELED, counts as refused. The Integer is unboxed for
		// the compare.
		callback.onMobileDataConfirmationResult(resultCode == Activity.RESULT_OK);
	}
}
