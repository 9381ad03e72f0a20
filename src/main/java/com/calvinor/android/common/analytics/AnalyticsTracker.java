/*
 * Forwards lifecycle and custom-event analytics calls to MobclickAgent through one lazily created
 * shared instance, and ignores any call made with a null context.
 */
package com.calvinor.android.common.analytics;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.calvinor.android.common.utils.Analytics;

import java.util.Map;

public class AnalyticsTracker implements Analytics {

    /**
     * Volatile so that the double-checked creation in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile AnalyticsTracker instance = null;

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {

        if (instance == null) {

            synchronized (AnalyticsTracker.class) {

                // Checked again under the lock because another thread may have created the
                // instance between the first check and taking the lock.
                if (instance == null) {

                    instance = new AnalyticsTracker();
                }
            }
        }

        return instance;
    }

    @Override
    public final void onPause(Context context) {
        if (context != null) {
            // Failures in the pause and resume hooks are swallowed, while both onEvent methods let
            // exceptions reach the caller.
            try {
                MobclickAgent.onPause(context);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final void onResume(Context context) {
        if (context != null) {
            try {
                MobclickAgent.onResume(context);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final void onEvent(Context context, String event) {
        if (context != null) {
            MobclickAgent.onEvent(context, event);
        }
    }

    @Override
    public final void onEvent(Context context, String event, Map<String, String> map) {
        if (context != null) {
            MobclickAgent.onEvent(context, event, map);
        }
    }
}
