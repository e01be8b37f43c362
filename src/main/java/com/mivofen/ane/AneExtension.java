/*
 * Base class that extensions inherit; it stores the simple class name and sends async calls to
 * Unity as comma-joined strings. Most hooks are empty for subclasses to override.
 */
package com.mivofen.ane;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

@SuppressWarnings("unused")
public abstract class AneExtension {
    private final String name;
    protected boolean generateResponseObject;

    public AneExtension() {
        this(ApiVersion.LEGACY);
    }

    public AneExtension(ApiVersion version) {
        String fullName = getClass().getName();
        // Keeps the text after the last dot, e.g. "a.b.Foo" gives "Foo". With no dot, lastIndexOf
        // returns -1, so the whole name is kept.
        name = fullName.substring(fullName.lastIndexOf('.')+1);
    }

    public <T> void asyncFlashCall(final Class<T> returnType,
                                   final Object unityObject,
                                   final String callbackName,
                                   final Object... args) {
        String argsStr = "";
        for (int i = 0; i < args.length; i++) {
            if (i > 0) { argsStr += ","; }
            // Arguments are joined with commas and nulls become "unityNullArg", e.g. (1, null,
            // "x") gives "1,unityNullArg,x".
            argsStr += args[i] != null ? args[i].toString() : "unityNullArg";
        }
        // The message always goes to the object "gsUnityDLC", and callbackName is the method
        // called.
        UnityPlayer.UnitySendMessage("gsUnityDLC", callbackName, argsStr);
    }

    protected void initContext() {};

    protected void registerFunction(final String name) {};

    public Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    public String getName() {
        return name;
    }

    /* ANE Lifecycle methods */
    public void onStart() {};
    public void onStop() {};
    public void onRestart() {};
    public void onResume() {};
    public void onPause() {};
    public void onDestroy() {};
    public void dispose() {}
}
