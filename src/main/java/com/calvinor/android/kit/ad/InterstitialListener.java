/*
 * Callbacks InterstitialAdLoader makes when an ad loads, is shown and is dismissed.
 */
package com.calvinor.android.kit.ad;

public interface InterstitialListener {
    void onLoaded(InterstitialAdLoader loader);

    void onShown();

    void onDismissed();
}
