/*
 * Keeps the config text in the default preferences and falls back to a raw resource bundled with
 * the app while nothing is stored. setValue stores a new text only when it differs, and its result
 * tells the caller whether to notify the listener, which this class never calls itself.
 */
package com.calvinor.android.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Holds the app's online config text: the copy fetched last, kept in preferences, else the one the
 * app ships with.
 */
public final class ConfigManager {

    public interface Listener {
        void onValueChanged(String value);
    }

    private static final String KEY_CONFIG = "KEY_ONLINE_CONFIG";

    /**
     * Told of each new text that setValue stores.
     */
    public Listener listener;

    private final Context context;

    private final int defaultResId;

    public ConfigManager(Context context, int defaultResId) {
        // The application context is kept, so holding this manager does not keep an activity
        // alive.
        this.context = context.getApplicationContext();
        this.defaultResId = defaultResId;
    }

    public String getValue() {
        String value = prefs().getString(KEY_CONFIG, null);
        // A stored text always wins over the bundled one; the result is null only when nothing is
        // stored and the resource can't be read.
        return value != null ? value : readDefault();
    }

    /**
     * Stores a text that differs from the current one. Returns false, storing nothing, for null or
     * an unchanged text.
     */
    public boolean setValue(String value) {
        // Because the comparison is against getValue, a text equal to the bundled default is also
        // refused while nothing is stored.
        if (value == null || value.equals(getValue())) {
            return false;
        }
        // commit writes before it returns, so the next getValue sees the new text.
        prefs().edit().putString(KEY_CONFIG, value).commit();
        return true;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private String readDefault() {
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(defaultResId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies 4 KB at a time until read reports the end of the stream with -1.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 only after every byte is in, so a multi-byte character split across
            // two chunks stays intact.
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }
}
