package org.artsplanet.android.keigokumamemo.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings, kept in one SharedPreferences file. init() must run before any
 * getter or setter; the app's start calls it. Every setter stores its value at once.
 */
public class SettingsStore {
    private static final String PREFS_NAME = "settings";
    /** The draw's miss counter, read and written by StickerManager.draw(). */
    private static final String KEY_MISS_COUNT = "pref_miss_count";

    private static SettingsStore instance = new SettingsStore();

    private SharedPreferences prefs;

    protected SettingsStore() {}

    public static synchronized SettingsStore getInstance() {
        return instance;
    }

    /**
     * Opens the preferences file of the given context's application.
     */
    public static void init(Context context) {
        instance.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    /**
     * Returns 0 when nothing is stored.
     */
    public int getMissCount() {
        return prefs.getInt(KEY_MISS_COUNT, 0);
    }

    public void setMissCount(int count) {
        prefs.edit().putInt(KEY_MISS_COUNT, count).commit();
    }
}
