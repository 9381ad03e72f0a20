/*
 * Stand-in for the Tencent ad SDK's interstitial listener: the callbacks the app implements.
 */
package com.qq.e.ads;

public interface InterstitialAdListener {
    void onFail();

    void onFail(int code);

    void onBack();

    void onClicked();

    void onExposure();

    void onAdReceive();
}
