// Stand-in for the ads SDK's window helper com.google.android.gms.ads.internal.util.f (part of the ads SDK,
// not on the classpath): a(params, mode) sets the window's display cutout mode.
package com.google.android.gms.ads.internal.util;

import android.view.WindowManager;

public class f {
    public static void a(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
