/*
 * Wraps a platform SharedPreferences file so every key and value passes through AesCipher: getters
 * encrypt the requested key, look it up and decrypt what they find, and the nested editor encrypts
 * both key and value before handing them to the real editor. Booleans and numbers are stored as
 * encrypted text and parsed on read, so types are not enforced: a value saved with putInt can be
 * read with getLong. The file sits in a static field, so the first constructor call fixes which
 * file every instance of this class uses.
 */
package com.syrira.syriraSDK.storage.prefs;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;

import com.syrira.syriraSDK.utils.AesCipher;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// SharedPreferences whose keys and values are stored encrypted; values are kept as strings.
public final class SecurePreferences implements SharedPreferences {
    private static SharedPreferences prefs;
    private final AesCipher cipher;

    public SecurePreferences(Context context, String str, AesCipher cipher2) {
        // Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app.
        if (prefs == null) {
            prefs = context.getSharedPreferences(str, 0);
        }
        this.cipher = cipher2;
    }

    @Override
    public final boolean contains(String str) {
        // Every lookup by key relies on encrypt returning the same ciphertext for the same key on
        // each call; otherwise no stored entry would ever match.
        return prefs.contains(this.cipher.encrypt(str));
    }

    @Override
    public final Editor edit() {
        // Each call gets a fresh editor with its own delegate, so changes made through separate
        // edit() calls are written independently.
        return new SecurePreferencesEditor((byte) 0);
    }

    @Override
    public final Map<String, String> getAll() {
        Map<String, ?> all = prefs.getAll();
        HashMap<String, String> hashMap = new HashMap<>(all.size());
        for (Map.Entry next : all.entrySet()) {
            try {
                // An entry whose key or value fails to decrypt is left out silently, so the map
                // can hold fewer entries than the file.
                hashMap.put(this.cipher.decrypt((String) next.getKey()), this.cipher.decrypt(next.getValue().toString()));
            } catch (Exception unused) {
            }
        }
        return hashMap;
    }

    @Override
    public final boolean getBoolean(String str, boolean z7) {
        String string = prefs.getString(this.cipher.encrypt(str), null);
        if (string == null) {
            return z7;
        }
        try {
            // parseBoolean returns true only for the text true in any letter case; anything else
            // stored under the key reads as false.
            return Boolean.parseBoolean(this.cipher.decrypt(string));
        } catch (NumberFormatException e8) {
            throw new ClassCastException(e8.getMessage());
        }
    }

    @Override
    public final float getFloat(String str, float f8) {
        String string = prefs.getString(this.cipher.encrypt(str), null);
        if (string == null) {
            return f8;
        }
        try {
            return Float.parseFloat(this.cipher.decrypt(string));
        } catch (NumberFormatException e8) {
            throw new ClassCastException(e8.getMessage());
        }
    }

    @Override
    public final int getInt(String str, int i8) {
        String string = prefs.getString(this.cipher.encrypt(str), null);
        if (string == null) {
            return i8;
        }
        try {
            // A stored value that is not an integer, for example one saved with putString("k",
            // "abc"), surfaces as ClassCastException, the exception SharedPreferences getters use
            // for a value of the wrong type.
            return Integer.parseInt(this.cipher.decrypt(string));
        } catch (NumberFormatException e8) {
            throw new ClassCastException(e8.getMessage());
        }
    }

    @Override
    public final long getLong(String str, long j8) {
        String string = prefs.getString(this.cipher.encrypt(str), null);
        if (string == null) {
            return j8;
        }
        try {
            // A value saved with putInt(k, 5) reads back here as 5L, because both are kept as the
            // encrypted text 5.
            return Long.parseLong(this.cipher.decrypt(string));
        } catch (NumberFormatException e8) {
            throw new ClassCastException(e8.getMessage());
        }
    }

    @Override
    public final String getString(String str, String defaultValue) {
        String string = prefs.getString(this.cipher.encrypt(str), null);
        // The default is returned only when the key is absent; a stored value is always decrypted.
        return string != null ? this.cipher.decrypt(string) : defaultValue;
    }

    @Override
    @TargetApi(11)
    public final Set<String> getStringSet(String str, Set<String> set) {
        // The set was stored under the encrypted key with each member encrypted on its own, so
        // each member is decrypted into a new set.
        Set<String> stringSet = prefs.getStringSet(this.cipher.encrypt(str), null);
        if (stringSet == null) {
            return set;
        }
        HashSet<String> hashSet = new HashSet<>(stringSet.size());
        for (String decrypt : stringSet) {
            hashSet.add(this.cipher.decrypt(decrypt));
        }
        return hashSet;
    }

    @Override
    public final void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
        // Listeners are attached to the underlying file, so the key they are told about is the
        // encrypted one.
        prefs.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    @Override
    public final void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
        prefs.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    public final class SecurePreferencesEditor implements Editor {
        /**
         * Writes collect in the platform editor and reach storage only when apply() or commit() is
         * called.
         */
        private final Editor delegate = SecurePreferences.prefs.edit();

        @SuppressLint("CommitPrefEdits")
        private SecurePreferencesEditor() {
        }

        @Override
        @TargetApi(9)
        public final void apply() {
            this.delegate.apply();
        }

        @Override
        public final Editor clear() {
            this.delegate.clear();
            return this;
        }

        @Override
        public final boolean commit() {
            return this.delegate.commit();
        }

        @Override
        public final Editor putBoolean(String str, boolean z7) {
            // The boolean is turned into its text form and encrypted, matching how getBoolean
            // parses it back.
            this.delegate.putString(SecurePreferences.this.cipher.encrypt(str), SecurePreferences.this.cipher.encrypt(Boolean.toString(z7)));
            return this;
        }

        @Override
        public final Editor putFloat(String str, float f8) {
            this.delegate.putString(SecurePreferences.this.cipher.encrypt(str), SecurePreferences.this.cipher.encrypt(Float.toString(f8)));
            return this;
        }

        @Override
        public final Editor putInt(String str, int i8) {
            this.delegate.putString(SecurePreferences.this.cipher.encrypt(str), SecurePreferences.this.cipher.encrypt(Integer.toString(i8)));
            return this;
        }

        @Override
        public final Editor putLong(String str, long j8) {
            this.delegate.putString(SecurePreferences.this.cipher.encrypt(str), SecurePreferences.this.cipher.encrypt(Long.toString(j8)));
            return this;
        }

        @Override
        public final Editor putString(String str, String str2) {
            this.delegate.putString(SecurePreferences.this.cipher.encrypt(str), SecurePreferences.this.cipher.encrypt(str2));
            return this;
        }

        @Override
        @TargetApi(11)
        public final Editor putStringSet(String str, Set<String> set) {
            // A null set throws NullPointerException here before anything is written.
            HashSet<String> hashSet = new HashSet<>(set.size());
            for (String encrypt : set) {
                hashSet.add(SecurePreferences.this.cipher.encrypt(encrypt));
            }
            this.delegate.putStringSet(SecurePreferences.this.cipher.encrypt(str), hashSet);
            return this;
        }

        @Override
        public final Editor remove(String str) {
            // The key is encrypted the same way as on write, so the matching stored entry is the
            // one removed.
            this.delegate.remove(SecurePreferences.this.cipher.encrypt(str));
            return this;
        }

        SecurePreferencesEditor(byte b8) {
            this();
        }
    }
}
