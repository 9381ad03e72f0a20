/*
 * Stand-in for the Tencent ad SDK's InterstitialAd: only the members the app calls. Loading
 * reports the ad received on the main looper when both ids are non-empty and fails otherwise;
 * showing presents a plain placeholder dialog, whose tap reports a click and whose closing reports
 * the way back.
 */
package com.qq.e.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class InterstitialAd {

    /** The code onFail(int) reports for a missing id. */
    public static final int ERROR_NO_ID = 1;

    private final Activity activity;
    private final boolean valid;
    private InterstitialAdListener listener;
    private boolean ready;

    public InterstitialAd(Activity activity, String appId, String posId) {
        this.activity = activity;
        this.valid = !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(posId);
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ready = valid;
                if (valid) {
                    listener.onAdReceive();
                } else {
                    listener.onFail(ERROR_NO_ID);
                }
            }
        });
    }

    public void show() {
        if (!ready) {
            return;
        }
        ready = false;
        TextView view = new TextView(activity);
        view.setText("Ad");
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(40, 90, 200));
        view.setGravity(Gravity.CENTER);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClicked();
            }
        });
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(view, new android.view.ViewGroup.LayoutParams(600, 400));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                listener.onBack();
            }
        });
        dialog.show();
        listener.onExposure();
    }
}
