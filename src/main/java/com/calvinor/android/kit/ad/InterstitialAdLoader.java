/*
 * Loads an interstitial ad by walking the app's full-screen rations in order. The constructor
 * starts a thread whose LoadTask builds an AdConfigManager, refreshes its config and calls
 * tryShowAd. tryShowAd creates the SDK ad for the ration at index failCount on the UI thread. The
 * SDK callbacks feed the InterstitialListener and analytics events; each failure clears ad and
 * ready, bumps failCount and tries the next ration until the list runs out. isReady and the public
 * ad field let the caller check and use the loaded ad.
 */
package com.calvinor.android.kit.ad;

import android.app.Activity;
import android.content.Context;

import com.qq.e.ads.InterstitialAd;
import com.qq.e.ads.InterstitialAdListener;
import com.calvinor.android.common.AbsApplication;
import com.calvinor.android.common.utils.Analytics;
import com.calvinor.android.kit.ad.model.Ration;
import com.calvinor.android.kit.ad.util.AdUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public final class InterstitialAdLoader {
    AdConfigManager adConfig;
    public WeakReference<Activity> activityRef;
    InterstitialListener listener;
    /**
     * Index of the next ration to try in fullScreenRations, equal to the number of failed loads so
     * far.
     */
    int failCount = 0;
    /**
     * Set by the first receive callback of the current ad and cleared on failure; it keeps
     * onLoaded from firing twice for one ad.
     */
    boolean ready;
    /**
     * The SDK ad object currently loading or loaded, or null after a failure.
     */
    public Object ad;

    public InterstitialAdLoader(Activity activity, String appId, InterstitialListener listener) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.listener = listener;

        new Thread(new LoadTask(this, appId)).start();
    }

    /**
     * Sends the analytics event ad_interstial_ plus action, e.g. ad_interstial_click, with the
     * ration's type number and name. Nothing is sent once the activity is gone.
     */
    final void reportEvent(final Ration ration, final String action) {
        if (ration == null) return;

        Activity act = activityRef.get();
        if (act != null) {
            Analytics analytics = ((AbsApplication) act.getApplication()).getAnalytics();
            Map<String, String> params = new HashMap<String, String>();
            params.put("type", ration.type + "");
            params.put("typeName", AdUtils.getTypeName(ration.type));
            analytics.onEvent(act, "ad_interstial_" + action, params);
        }
    }

    /**
     * For the ad class used by TYPE_BAIDU_INTERSTITIAL rations, the SDK object's isAdReady
     * decides; for other ads, the ready flag set by the callbacks does.
     */
    public final boolean isReady() {
        if (ad == null) {
            return false;
        }

        if (ad instanceof com.baidu.mobads.InterstitialAd) {
            return ((com.baidu.mobads.InterstitialAd) ad).isAdReady();
        }

        return ready;
    }

    /**
     * Holds the loader weakly so the background thread does not keep it alive. It does nothing if
     * the loader or its activity is gone by the time it runs.
     */
    private static final class LoadTask implements Runnable {
        private WeakReference<InterstitialAdLoader> loaderRef;
        private String appId;

        public LoadTask(InterstitialAdLoader loader, String appId) {
            this.loaderRef = new WeakReference<InterstitialAdLoader>(loader);
            this.appId = appId;
        }

        @Override
        public final void run() {
            InterstitialAdLoader loader = loaderRef.get();
            if (loader == null) {
                return;
            }

            Activity act = loader.activityRef.get();
            if (act == null) {
                return;
            }

            if (loader.adConfig == null) {
                // Uses the application context so the config manager does not hold the activity.
                loader.adConfig = new AdConfigManager(new WeakReference<Context>(act.getApplicationContext()), appId);
            }
            // Runs on this background thread, possibly with a blocking network fetch, and must
            // finish before tryShowAd so that fullScreenRations is filled. With a stale saved
            // config, the lists come from that copy until the background refresh replaces them.
            loader.adConfig.refreshConfig();

            tryShowAd(loader);
        }
    }

    // Loads the full-screen ration at the current fail index; a failure moves on to the next one.
    private static void tryShowAd(final InterstitialAdLoader loader) {
        final Activity act = loader.activityRef.get();
        if (act == null || loader.adConfig == null) {
            return;
        }

        final Ration ration;
        // Stops once failCount reaches the list size, that is, once every ration has been tried.
        if (loader.adConfig.fullScreenRations != null
                && loader.adConfig.fullScreenRations.size() > loader.failCount) {
            ration = loader.adConfig.fullScreenRations.get(loader.failCount);
        } else {
            ration = null;
        }
        if (ration == null) {
            return;
        }

        // The SDK ad objects are created and loaded on the UI thread.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Activity act = loader.activityRef.get();
                    if (act == null) {
                        return;
                    }

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("type", ration.type + "");
                    params.put("typeName", AdUtils.getTypeName(ration.type));
                    AbsApplication app = (AbsApplication) act.getApplication();
                    Analytics analytics = app.getAnalytics();
                    analytics.onEvent(act, "ad_interstial_request", params);

                    // Captured per attempt. With 3 rations, failures raise failCount to 1 and then
                    // 2, trying indexes 1 and 2; a third failure makes it 3, which is not below 3,
                    // so the chain stops.
                    final int limit = loader.adConfig.fullScreenRations.size();

                    // Only TYPE_GDT_INTERSTITIAL and TYPE_BAIDU_INTERSTITIAL rations load
                    // anything; any other type leaves ad and failCount unchanged.
                    if (ration.type == AdUtils.TYPE_GDT_INTERSTITIAL) {
                        final InterstitialAd ad = new InterstitialAd(act, ration.key, ration.key2);
                        loader.ad = ad;
                        ad.setAdListener(new InterstitialAdListener() {
                            @Override
                            public final void onFail() {

                            }

                            @Override
                            public final void onBack() {
                                if (loader.listener != null) {
                                    loader.listener.onDismissed();
                                }
                            }

                            @Override
                            public final void onClicked() {
                                loader.reportEvent(ration, "click");
                            }

                            @Override
                            public final void onExposure() {
                                if (loader.listener != null) {
                                    loader.listener.onShown();
                                }
                                loader.reportEvent(ration, "show");
                            }

                            @Override
                            public final void onFail(int i) {
                                // Moves on to the next ration; tryShowAd, called from this
                                // callback, posts the new attempt to the UI thread.
                                loader.failCount++;
                                loader.ad = null;
                                loader.ready = false;

                                if (loader.failCount < limit) {
                                    tryShowAd(loader);
                                }
                            }

                            @Override
                            public final void onAdReceive() {
                                // Only the first receive for each ad reports onLoaded and the
                                // ready event.
                                if (!loader.ready) {
                                    loader.ready = true;
                                    if (loader.listener != null) {
                                        loader.listener.onLoaded(loader);
                                    }
                                    loader.reportEvent(ration, "ready");
                                }
                            }
                        });
                        ad.loadAd();
                    } else if (ration.type == AdUtils.TYPE_BAIDU_INTERSTITIAL) {
                        com.baidu.mobads.InterstitialAd ad = new com.baidu.mobads.InterstitialAd(act);
                        com.baidu.mobads.InterstitialAd.setAppSid(act, ration.key);
                        com.baidu.mobads.InterstitialAd.setAppSec(act, ration.key2);
                        loader.ad = ad;

                        ad.setListener(new com.baidu.mobads.InterstitialAdListener() {
                            @Override
                            public void onAdReady() {
                                if (!loader.ready) {
                                    loader.ready = true;
                                    if (loader.listener != null) {
                                        loader.listener.onLoaded(loader);
                                    }
                                    loader.reportEvent(ration, "ready");
                                }
                            }

                            @Override
                            public void onAdPresent() {
                                if (loader.listener != null) {
                                    loader.listener.onShown();
                                }
                                loader.reportEvent(ration, "show");
                            }

                            @Override
                            public void onAdClick(com.baidu.mobads.InterstitialAd inter) {
                                loader.reportEvent(ration, "click");
                            }

                            @Override
                            public void onAdDismissed() {
                                if (loader.listener != null) {
                                    loader.listener.onDismissed();
                                }
                            }

                            @Override
                            public void onAdFailed(String reason) {
                                loader.failCount++;
                                loader.ad = null;
                                loader.ready = false;

                                if (loader.failCount < limit) {
                                    tryShowAd(loader);
                                }
                            }
                        });
                        ad.loadAd();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
