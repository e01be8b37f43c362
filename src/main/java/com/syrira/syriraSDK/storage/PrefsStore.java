package com.syrira.syriraSDK.storage;

import android.content.SharedPreferences;

import java.util.Date;
import java.util.Map;

/**
 * Thin wrapper over SharedPreferences. Every write uses apply(), so it is asynchronous and its
 * outcome is not reported.
 */
public final class PrefsStore {
    public final SharedPreferences prefs;

    public PrefsStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public final boolean getBoolean(String str, boolean z7) {
        return this.prefs.getBoolean(str, z7);
    }

    /**
     * Returns null when the key is absent.
     */
    public final String getString(String str) {
        return this.prefs.getString(str, null);
    }

    public final void putString(String str, String str2) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString(str, str2);
        edit.apply();
    }

    public final String getString(String str, String str2) {
        return this.prefs.getString(str, str2);
    }

    /**
     * Returns 0 when the key is absent, so a stored 0 cannot be told apart from a missing value.
     */
    public final Long getLong(String str) {
        return this.prefs.getLong(str, 0);
    }

    public final void putLong(String str, long j8) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putLong(str, j8);
        edit.apply();
    }

    public final Map<String, ?> getAll() {
        return this.prefs.getAll();
    }

    public final Long getLong(String str, long j8) {
        return this.prefs.getLong(str, j8);
    }

    public final void putBoolean(String str, boolean z7) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putBoolean(str, z7);
        edit.apply();
    }

    /**
     * Removes the key and applies the change asynchronously.
     */
    public final void remove(String str) {
        this.prefs.edit().remove(str).apply();
    }

    public final void clear() {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.clear();
        edit.apply();
    }

    /**
     * Stores the current wall-clock time in milliseconds since the epoch.
     */
    public final void putCurrentTime(String str) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putLong(str, new Date().getTime());
        edit.apply();
    }
}
