package com.unity3d.player;

/**
 * The player's log; the level is an android.util.Log priority (5 = warning, 6 = error).
 */
final class UnityLogger {
	static void Log(int level, String message) {
		// Always logs under the "Unity" tag; there is no enabled flag as in Logger2.
		android.util.Log.println(level, "Unity", message);
	}
}
