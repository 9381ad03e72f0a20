/*
 * Base activity that forwards resume and pause to the application's analytics tracker; it relies
 * on the application being an AbsApplication.
 */
package com.calvinor.android.common;

import android.support.v7.app.AppCompatActivity;

/**
 * The kit's activity: its resume and pause reach the application's analytics.
 */
public class Activity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        ((AbsApplication) getApplication()).getAnalytics().onResume(this);
    }

    @Override
    protected void onPause() {
        ((AbsApplication) getApplication()).getAnalytics().onPause(this);
        // The tracker hears of the pause before the superclass pauses, mirroring resume, where it
        // is told afterwards.
        super.onPause();
    }
}
