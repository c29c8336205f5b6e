/*
 * Keeps one SharedPreferences instance in a static field and offers typed get, put, remove and
 * contains calls over it. Builder.build() must run before any other call: until then get() throws
 * IllegalStateException, and a second build replaces the instance for all later calls. Puts go
 * through apply(), so a value is readable at once while the disk write happens in the background
 * and any failure goes unreported.
 */
package com.ab.veedify.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static key-value settings over SharedPreferences, configured once by Prefs.Builder in App.
 * Written in Java so that getString(key, null) stays nullable and getString(key, "") non-null.
 */
public final class Prefs {
    /**
     * Null until Builder.build() runs; every static method shares it, so all callers read and
     * write the same store.
     */
    private static SharedPreferences prefs;

    private Prefs() {
    }

    private static SharedPreferences get() {
        if (prefs == null) {
            throw new IllegalStateException("Prefs.Builder().build() has not been called");
        }
        return prefs;
    }

    public static String getString(String key, String defValue) {
        return get().getString(key, defValue);
    }

    /**
     * Each put opens a fresh editor, so every call is its own apply with nothing batched.
     */
    public static void putString(String key, String value) {
        get().edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return get().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        get().edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return get().getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        get().edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return get().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        get().edit().putBoolean(key, value).apply();
    }

    public static void remove(String key) {
        get().edit().remove(key).apply();
    }

    public static boolean contains(String key) {
        return get().contains(key);
    }

    public static final class Builder {
        private Context context;
        private int mode = Context.MODE_PRIVATE;
        private String prefsName;
        private boolean useDefault;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setPrefsName(String prefsName) {
            this.prefsName = prefsName;
            return this;
        }

        public Builder setUseDefaultSharedPreference(boolean useDefault) {
            this.useDefault = useDefault;
            return this;
        }

        /**
         * With useDefault set, prefsName and mode are ignored and the app's default preferences
         * file is used; otherwise the named file is opened with mode, which stays MODE_PRIVATE
         * unless setMode changed it.
         */
        public void build() {
            prefs = useDefault
                    ? PreferenceManager.getDefaultSharedPreferences(context)
                    : context.getSharedPreferences(prefsName, mode);
        }
    }
}
