/*
 * Start-up step that counts launches in the default preferences and, once the count reaches the
 * threshold, shows a rating dialog with itself as the listener for all three buttons. The count is
 * stored on every launch before the threshold check, so progress carries across restarts. A done
 * flag, set by the positive or negative button, stops all later counting and asking. The neutral
 * button resets the count, so the prompt returns only after another full run of launches.
 */
package com.calvinor.android.common;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

/**
 * The rate prompt, run once a start. It counts launches and, from the LAUNCHES_BEFORE_ASKING-th
 * on, asks for a rating: Sure opens the app's store page and No both end the asking, Later starts
 * the count again.
 */
public final class RatePrompt implements Runnable, DialogInterface.OnClickListener {

    static final int LAUNCHES_BEFORE_ASKING = 5;

    static final String KEY_LAUNCHES = "KEY_RATE_LAUNCHES";

    static final String KEY_DONE = "KEY_RATE_DONE";

    final LauncherSupport support;

    public RatePrompt(LauncherSupport support) {
        this.support = support;
    }

    @Override
    public void run() {
        Activity activity = support.activity;
        if (activity.isFinishing()) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (prefs.getBoolean(KEY_DONE, false)) {
            return;
        }
        // Example: with a stored count of 4 this launch makes 5, which is not below 5, so the
        // dialog shows, while counts 1 to 4 return quietly. A dialog closed without a button
        // changes nothing, so every later launch asks again.
        int launches = prefs.getInt(KEY_LAUNCHES, 0) + 1;
        prefs.edit().putInt(KEY_LAUNCHES, launches).commit();
        if (launches < LAUNCHES_BEFORE_ASKING) {
            return;
        }
        String name = support.application.getAppName();
        // rateTitle and rateMessage must be set on the support before this runs, because
        // String.format throws on a null format.
        new AlertDialog.Builder(activity)
                .setTitle(String.format(support.rateTitle, name))
                .setMessage(String.format(support.rateMessage, name))
                .setPositiveButton(support.rateSure, this)
                .setNegativeButton(support.rateNo, this)
                .setNeutralButton(support.rateLater, this)
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Activity activity = support.activity;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        // Only neutral keeps the prompt alive, restarting the count from zero; positive and
        // negative both set the done flag.
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            editor.putInt(KEY_LAUNCHES, 0);
        } else {
            editor.putBoolean(KEY_DONE, true);
        }
        editor.commit();
        // The store page is opened only after the flag is committed, so the prompt stays off even
        // when no app can handle the intent, and that failure is ignored.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.getPackageName())));
            } catch (ActivityNotFoundException e) {
            }
        }
    }
}
