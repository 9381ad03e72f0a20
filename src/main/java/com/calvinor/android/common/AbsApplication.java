/*
 * Base application that loads the config text at start, parses it into a shared JSONObject and
 * then refreshes it from the backend on a worker thread. The config's server entry is the base
 * address for both the config refresh and the system-message check, so neither request is made
 * while configs lacks it. Refreshed text is applied on the main looper, so the stored text,
 * configs and the listener call all change on the UI thread. The analytics tracker is created
 * lazily by the subclass and replaced by a do-nothing one when it gives null.
 */
package com.calvinor.android.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.calvinor.android.common.http.HttpClientWrapper;
import com.calvinor.android.common.utils.Analytics;
import com.calvinor.android.common.utils.ConfigManager;

import org.json.JSONObject;

import java.util.Map;

/**
 * The kit's application: holds the online config, refreshed once a start from the backend, and the
 * analytics tracker.
 */
public abstract class AbsApplication extends android.app.Application {

    /**
     * Preference key for the id of the last system message broadcast; a fetched message with the
     * same id is dropped.
     */
    private static final String KEY_MESSAGE_ID = "KEY_SYSTEM_MESSAGE_ID";

    /**
     * Handed out when createAnalytics gives null, so callers need no null check.
     */
    private static final Analytics NO_ANALYTICS = new Analytics() {
        @Override
        public void onPause(Context context) {
        }

        @Override
        public void onResume(Context context) {
        }

        @Override
        public void onEvent(Context context, String event) {
        }

        @Override
        public void onEvent(Context context, String event, Map<String, String> map) {
        }
    };

    public ConfigManager configManager;

    /**
     * The config's parsed JSON, or null when there is none or it doesn't parse.
     */
    public JSONObject configs;

    private Analytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();
        configManager = new ConfigManager(this, R.raw.kit_config);
        // configs ends up null when the stored or bundled text is missing or is not JSON;
        // serverUrl then returns null and both network calls are skipped.
        configs = parseJson(configManager.getValue());
        // Must follow the parse above, because the refresh reads its server address out of
        // configs.
        refreshConfig();
    }

    public abstract String getAppName();

    /**
     * The tracker for this app, or null for none.
     */
    public abstract Analytics createAnalytics();

    /**
     * Synchronized so that concurrent first calls build one tracker; createAnalytics runs at most
     * once, because even a null result is replaced by the non-null no-op tracker.
     */
    public final synchronized Analytics getAnalytics() {
        if (analytics == null) {
            Analytics created = createAnalytics();
            analytics = created != null ? created : NO_ANALYTICS;
        }
        return analytics;
    }

    public final boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null active network means there is no connection at all.
        return info != null && info.isConnected();
    }

    /**
     * Off the UI thread, fetches the backend's message and broadcasts it if its id was not shown
     * before. The id is kept, so each message shows once.
     */
    public void checkSystemMessages() {
        final String url = serverUrl("message");
        if (url == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject message = parseJson(fetch(url));
                if (message == null) {
                    return;
                }
                // optString gives an empty string when there is no id, and such a message is never
                // shown.
                String id = message.optString("id");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AbsApplication.this);
                if (id.length() == 0 || id.equals(prefs.getString(KEY_MESSAGE_ID, null))) {
                    return;
                }
                // Stored before the broadcast, so a later check that fetches the same id returns
                // at the comparison above.
                prefs.edit().putString(KEY_MESSAGE_ID, id).commit();
                // The action comes from SystemMessageService.getAction so sender and receiver
                // agree on it, and setPackage limits delivery to this app.
                sendBroadcast(new Intent(SystemMessageService.getAction(AbsApplication.this))
                        .setPackage(getPackageName())
                        .putExtra(SystemMessageService.EXTRA_TITLE, message.optString("title"))
                        .putExtra(SystemMessageService.EXTRA_TEXT, message.optString("text")));
            }
        }).start();
    }

    /**
     * Off the UI thread, fetches the config from the backend. A text that parses and differs from
     * the stored one is stored, parsed into configs and handed to the listener on the UI thread,
     * so a listener set after onCreate still gets it.
     */
    private void refreshConfig() {
        final String url = serverUrl("config");
        if (url == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any text that is not a JSON object, including a null result from fetch, makes
                // parseJson give null and ends the refresh here.
                final String value = fetch(url);
                final JSONObject json = parseJson(value);
                if (json == null) {
                    return;
                }
                // Posted to the main looper so that storing the text, swapping configs and calling
                // the listener happen on the UI thread, as in onCreate.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // setValue returns false for text equal to what is current, so an
                        // unchanged config neither replaces configs nor notifies the listener.
                        if (configManager.setValue(value)) {
                            configs = json;
                            if (configManager.listener != null) {
                                configManager.listener.onValueChanged(value);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The backend address for the path, or null while the config names no server.
     */
    private String serverUrl(String path) {
        // optString with a null fallback gives null when the key is absent. The base and path are
        // joined with no separator, so the server value must end with its own slash.
        String server = configs == null ? null : configs.optString("server", null);
        return server == null ? null : server + path;
    }

    private String fetch(String url) {
        // Always decoded as UTF-8; parseJson turns whatever non-JSON result this gives into null.
        return HttpClientWrapper.getInstance(this).fetchString(url, "UTF-8");
    }

    /**
     * Every exception is caught, so null or malformed text both map to null rather than throwing.
     */
    private static JSONObject parseJson(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }
}
