/*
 * Callbacks an analytics implementation receives: activity pause and resume, plus named events
 * with or without extra attributes.
 */
package com.calvinor.android.common.utils;

import android.content.Context;

import java.util.Map;

/**
 * Receives the app's lifecycle calls and events for analytics.
 */
public interface Analytics {
    void onPause(Context context);

    void onResume(Context context);

    void onEvent(Context context, String event);

    void onEvent(Context context, String event, Map<String, String> map);
}
