package com.unity3d.player;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

/**
 * Sets the window cutout mode from API level and the manifest flag unity.render-outside-safearea.
 */
abstract class DisplayCutoutHelper {
	public static void applyRenderOutsideSafeArea(Activity activity) {
		// Before Pie, or without an activity or window, nothing is changed.
		if (activity != null && activity.getWindow() != null && PlatformSupport.PIE_SUPPORT) {
			int i = 0;
			// On the newest level mode 3 is used whatever the manifest says.
			if (PlatformSupport.VANILLA_ICE_CREAM_SUPPORT) {
				i = 3;
			} else if (!PlatformSupport.RED_VELVET_CAKE_SUPPORT) {
				try {
					ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 128);
					if (applicationInfo != null) {
						// Manifest metadata read failures are swallowed and leave mode 0.
						if (applicationInfo.metaData.getBoolean("unity.render-outside-safearea")) {
							i = 1;
						}
					}
				} catch (Exception e) {
				}
			} else {
				// On this level the manifest flag selects 3 instead of 1.
				boolean z;
				try {
					ApplicationInfo applicationInfo2 = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 128);
					z = applicationInfo2 != null ? applicationInfo2.metaData.getBoolean("unity.render-outside-safearea") : false;
				} catch (Exception e2) {
					z = false;
				}
				if (z) {
					i = 3;
				}
			}
			com.google.android.gms.ads.internal.util.f.a(activity.getWindow().getAttributes(), i);
		}
	}
}
