/*
 * Follows the life of one interstitial ad for an activity. MainActivity creates the loader with
 * this controller as its listener. onLoaded marks the ad ready and can show it at once.
 * showIfReady shows it at most once per controller. The show time goes into a static field that
 * MainActivity reads to limit new requests. onShown and onDismissed switch the active flag, which
 * MainActivity reads on back presses.
 */
package com.calvinor.android.bjmetro;

import android.app.Activity;
import android.content.Context;

import com.baidu.mobads.InterstitialAd;
import com.calvinor.android.kit.ad.InterstitialAdLoader;
import com.calvinor.android.kit.ad.InterstitialListener;

public final class FullScreenAdController implements InterstitialListener
{
  Context context;
  boolean showWhenLoaded;

  /**
   * Static, so the one-minute request limit in MainActivity holds across controller and activity
   * instances; it is in milliseconds since the epoch.
   */
  static long lastShownMillis;

  boolean active = true;

  boolean adLoading;
  boolean adReady;
  boolean adShown;

  InterstitialAdLoader ad;

  public FullScreenAdController(Context context, boolean showWhenLoaded)
  {
    this.context = context;
    this.showWhenLoaded = showWhenLoaded;
  }

  @Override
  public final void onLoaded(InterstitialAdLoader ad)
  {
    // Callbacks from any loader other than the current one are ignored. So are callbacks that
    // arrive after the context was cleared in onDestroy.
    if (this.ad != ad || ad == null) return;
    if (!this.ad.isReady() || adShown || context == null) return;

    adReady = true;

    if (showWhenLoaded)
    {
      showIfReady();
    }
  }

  /**
   * Returns true once the ad is marked shown. adShown and lastShownMillis are set even when the
   * activity reference has been cleared and nothing is drawn, so any later call returns false.
   */
  public final boolean showIfReady() {
    Application application = (Application) context.getApplicationContext();

    application.getAnalytics().onEvent(context, "SHOW_FULL_SCREEN_AD_ATTEMPT");

    if (adShown || !adReady || context == null) return false;

    InterstitialAdLoader loader = ad;
    Activity activity = loader.activityRef.get();
    if (activity != null && loader.ad != null && loader.isReady())
    {
      // The loader may hold either of two SDK interstitial types, and each has its own show call.
      if (loader.ad instanceof InterstitialAd)
      {
        ((InterstitialAd) loader.ad).showAd(activity);
      }
      else if (loader.ad instanceof com.qq.e.ads.InterstitialAd)
      {
        ((com.qq.e.ads.InterstitialAd) loader.ad).show();
      }
    }
    adShown = true;
    lastShownMillis = System.currentTimeMillis();

    application.getAnalytics().onEvent(context, "SHOW_FULL_SCREEN_AD");

    return true;
  }

  @Override
  public final void onShown()
  {
    active = true;
  }

  @Override
  public final void onDismissed()
  {
    active = false;
  }
}
