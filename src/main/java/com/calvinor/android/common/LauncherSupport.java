/*
 * Holds the launcher activity, its application cast to AbsApplication, a handler for posting
 * start-up steps and the strings those steps show. The inner receiver turns each system-message
 * broadcast into an alert dialog over the activity.
 */
package com.calvinor.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

/**
 * What the launcher activity shares with its start-up steps: the texts of the changelog and the
 * rate prompt, and the receiver of system messages.
 */
public final class LauncherSupport {

    public final Activity activity;

    public final AbsApplication application;

    /**
     * Bound to the looper of the thread that builds this object, so construction must happen on a
     * thread that has a looper, normally the UI thread.
     */
    public final Handler handler = new Handler();

    /**
     * rateTitle and rateMessage serve RatePrompt as format strings, with the app name as the
     * argument.
     */
    public String rateMessage;

    public String rateTitle;

    public String rateSure;

    public String rateNo;

    public String rateLater;

    public String changelogTitle;

    public boolean showChangelog;

    public SystemMessageReceiver systemMessageReceiver;

    public LauncherSupport(Activity activity) {
        this.activity = activity;
        this.application = (AbsApplication) activity.getApplication();
    }

    /**
     * Shows each system message that the application broadcasts in a dialog in the activity.
     */
    public final class SystemMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Skipped while the activity is finishing; the message is then lost, because the
            // application stored its id before broadcasting.
            if (activity.isFinishing()) {
                return;
            }
            // The OK button has no listener, so tapping it only closes the dialog.
            new AlertDialog.Builder(activity)
                    .setTitle(intent.getStringExtra(SystemMessageService.EXTRA_TITLE))
                    .setMessage(intent.getStringExtra(SystemMessageService.EXTRA_TEXT))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
