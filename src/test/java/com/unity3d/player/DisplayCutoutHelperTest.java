/*
 * Checks that applyRenderOutsideSafeArea switches the window's cutout mode from
 * LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT (0) to LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS (3), on the
 * same attributes object read before the call.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisplayCutoutHelperTest {

    @Test
    public void atSdk35TheWindowAlwaysRendersIntoTheCutout() {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        assertEquals(0, attributes.layoutInDisplayCutoutMode);
        DisplayCutoutHelper.applyRenderOutsideSafeArea(activity);
        assertEquals(3, attributes.layoutInDisplayCutoutMode);
    }
}
