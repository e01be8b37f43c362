/*
 * Acts as a pass-through activity: it retargets its incoming intent at the app's launch activity,
 * starts that activity, then hands any view-action URI to Unity and closes itself. The URI string
 * is also kept in a static list that other code can read through getDeeplinks.
 */
package com.lantatra.deeplink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class JamCityDeeplinkActivity extends Activity {
    private static String tag = "JCDeeplink";
    /**
     * Shared across instances and kept for the process lifetime; each forwarded URI is appended,
     * duplicates included. getDeeplinks returns this live list itself.
     */
    private static final List<String> deeplinks = new ArrayList<String>();

    public static String gameObject = "gsUnitySystemServices";
    public static String deeplinkMethod = "DeeplinkCalled";
	
    public static List<String> getDeeplinks() { return deeplinks; }

	/**
	 * This fetches class from manifest which implements main activity.
	 */
	private Class<?> getMainActivityClass() {
		String packageName = getPackageName();
		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
		String className = null;
		// A missing launch intent gives a NullPointerException here and an unloadable class name
		// gives ClassNotFoundException, so both fall back to UnityPlayerActivity.
		try {
			className = launchIntent.getComponent().getClassName();
			return Class.forName(className);
		} catch (Exception e) {
			Log.e(tag, "Unable to find Main Activity Class");
			return UnityPlayerActivity.class;
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
    	// The same intent object is reused, so its action and data reach the main activity
    	// unchanged; setClass only replaces the target component.
    	intent.setClass(this, getMainActivityClass());

    	Log.v(tag, "Return to main activity");
    	startContextActivity(this, intent);

        // Runs after the start request and reads the same retargeted intent, whose action and data
        // setClass left intact.
        sendDeeplink(intent);
        finish();
    }

    protected void sendDeeplink(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            String dataStr = intent.getDataString();
            // A view intent with no data is ignored, so nothing is stored or sent.
            if (dataStr != null) {
                deeplinks.add(dataStr);
                UnityPlayer.UnitySendMessage(gameObject, deeplinkMethod, dataStr);
            }
        }
    }

    public static void startContextActivity(Context context, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // A null intent is skipped without error.
        if (null == intent)  return;
        context.startActivity(intent);
    }
}
