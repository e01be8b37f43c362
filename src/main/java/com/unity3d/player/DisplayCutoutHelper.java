/*
 * Picks a display cutout mode for an activity's window from the platform support flags and a
 * boolean manifest meta-data entry. It then hands the window's attributes and the mode to f.a.
 * Nothing happens for a null activity, a null window or when PIE_SUPPORT is false.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.WindowManager;

abstract class DisplayCutoutHelper {
	public static void applyRenderOutsideSafeArea(Activity activity) {
		if (activity != null && activity.getWindow() != null && PlatformSupport.PIE_SUPPORT) {
			// Stays DEFAULT unless a branch below selects another mode.
			int cutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
			// On the newest level ALWAYS is used whatever the manifest says.
			if (PlatformSupport.VANILLA_ICE_CREAM_SUPPORT) {
				cutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
			} else if (!PlatformSupport.RED_VELVET_CAKE_SUPPORT) {
				try {
					// An app without any meta-data has a null metaData bundle, so getBoolean
					// throws and the catch below leaves DEFAULT.
					ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
					if (applicationInfo != null) {
						// Manifest metadata read failures are swallowed and leave DEFAULT.
						if (applicationInfo.metaData.getBoolean("unity.render-outside-safearea")) {
							cutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
						}
					}
				} catch (Exception e) {
				}
			} else {
				// On this level the manifest flag selects ALWAYS instead of SHORT_EDGES.
				boolean renderOutsideSafeArea;
				try {
					ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
					// A missing key reads as false, so no mode change.
					renderOutsideSafeArea = applicationInfo != null ? applicationInfo.metaData.getBoolean("unity.render-outside-safearea") : false;
				} catch (Exception e) {
					renderOutsideSafeArea = false;
				}
				if (renderOutsideSafeArea) {
					cutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
				}
			}
			com.google.android.gms.ads.internal.util.f.a(activity.getWindow().getAttributes(), cutoutMode);
		}
	}
}
