package com.unity3d.player;

/**
 * Implemented by the game: whether the user allowed downloading over mobile data.
 */
public interface IAssetPackManagerMobileDataConfirmationCallback {
	/**
	 * True only when the dialog returned RESULT_OK.
	 */
	void onMobileDataConfirmationResult(boolean accepted);
}
