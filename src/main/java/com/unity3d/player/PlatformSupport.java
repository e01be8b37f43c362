package com.unity3d.player;

import android.os.Build;

/**
 * Which Android levels the device runs at or above: Pie (28), R (30), Vanilla Ice Cream (35).
 */
final class PlatformSupport {
	/**
	 * Read once when the class loads.
	 */
	static final boolean PIE_SUPPORT = Build.VERSION.SDK_INT >= 28;
	static final boolean RED_VELVET_CAKE_SUPPORT = Build.VERSION.SDK_INT >= 30;
	static final boolean VANILLA_ICE_CREAM_SUPPORT = Build.VERSION.SDK_INT >= 35;
}
