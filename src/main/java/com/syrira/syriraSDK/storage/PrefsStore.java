/*
 * Thin wrapper over one SharedPreferences instance: reads pass the key and default straight
 * through, and each write opens its own editor and calls apply(), so the in-memory value changes
 * at once while the disk write happens in the background.
 */
package com.syrira.syriraSDK.storage;

import android.content.SharedPreferences;

import java.util.Date;
import java.util.Map;

public final class PrefsStore {
    public final SharedPreferences prefs;

    public PrefsStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public final boolean getBoolean(String key, boolean defaultValue) {
        return this.prefs.getBoolean(key, defaultValue);
    }

    public final String getString(String key) {
        return this.prefs.getString(key, null);
    }

    public final void putString(String key, String value) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString(key, value);
        edit.apply();
    }

    public final String getString(String key, String defaultValue) {
        return this.prefs.getString(key, defaultValue);
    }

    /**
     * A missing key reads as 0 here, so a stored 0 and an absent key look the same; the boxed
     * result is never null.
     */
    public final Long getLong(String key) {
        return this.prefs.getLong(key, 0);
    }

    public final void putLong(String key, long value) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putLong(key, value);
        edit.apply();
    }

    public final Map<String, ?> getAll() {
        return this.prefs.getAll();
    }

    public final Long getLong(String key, long defaultValue) {
        return this.prefs.getLong(key, defaultValue);
    }

    public final void putBoolean(String key, boolean value) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

    public final void remove(String key) {
        this.prefs.edit().remove(key).apply();
    }

    /**
     * Removes every key in the underlying file, not only the ones written through this wrapper.
     */
    public final void clear() {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.clear();
        edit.apply();
    }

    /**
     * Stores the current wall-clock time in milliseconds since the epoch, so getLong on the same
     * key returns that instant.
     */
    public final void putCurrentTime(String key) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putLong(key, new Date().getTime());
        edit.apply();
    }
}
