package com.unity3d.player;

/**
 * Implemented by the game: the answer to queryPackStates, one array entry per pack.
 */
public interface IAssetPackManagerStatusQueryCallback {
	/**
	 * The arrays are parallel: index i describes packNames[i]. A failed query gives 0 total bytes.
	 */
	void onStatusResult(long totalBytes, String[] packNames, int[] statuses, int[] errorCodes);
}
