/*
 * Banner view that rotates ads in a timed loop on the main looper. Each run starts a worker thread
 * that refreshes the ad config, picks a ration by a weighted random draw and loads its ad data,
 * then posts back to rebuild the banner and schedule the next run. The destroyed flag and
 * removeCallbacks together end the loop, and every posted step checks the flag because a worker
 * may still be in flight. Ad views are tracked in adapters so visibility changes reach the current
 * ad, and any running image load is cancelled whenever the banner is rebuilt or destroyed.
 */
package com.calvinor.android.kit.ad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvinor.android.kit.ad.model.AdData;
import com.calvinor.android.kit.ad.model.AdSettings;
import com.calvinor.android.kit.ad.model.Ration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The banner. Every cycleTime seconds it loads the ad config, picks a banner ration by weight and
 * shows that ration's ad: its image and text in the config's colours, a tap opening its link. It
 * stays hidden until its owner shows it; the listener hears of each ad on the UI thread.
 */
public final class AdWhirlLayout extends LinearLayout implements Runnable {

    public interface Listener {
        void onAdReceived();
    }

    /**
     * The views it shows: the current ad's.
     */
    public final List<View> adapters = new ArrayList<View>();

    /**
     * Shared with the worker threads, which refresh and read it; pickRation reads its rations and
     * bannerWeight.
     */
    final AdConfigManager adConfig;
    /**
     * Bound to the main looper explicitly, so posts made from worker threads run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private Listener listener;
    private ImageLoadTask imageTask;
    /**
     * Remembered so that an ad built later starts with the visibility set last, not the default.
     */
    private int adVisibility = VISIBLE;
    /**
     * Once set, no further rotation is scheduled, and a result already in flight is dropped before
     * it touches the views.
     */
    private boolean destroyed;

    public AdWhirlLayout(Activity activity, String appId) {
        super(activity);
        // Only the application context is handed over, and only weakly, so the config manager does
        // not keep the activity alive.
        adConfig = new AdConfigManager(new WeakReference<Context>(activity.getApplicationContext()), appId);
        setVisibility(GONE);
        // The first rotation runs on a later pass of the main loop rather than inside the
        // constructor.
        handler.post(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Shows or hides the ad views; the layout's own visibility stays its owner's.
     */
    public void setAdVisibility(int visibility) {
        adVisibility = visibility;
        for (View view : adapters) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Stops the rotation and cancels the image load.
     */
    public void destroy() {
        destroyed = true;
        // Removes a pending next rotation; one whose worker is already running is stopped by the
        // flag checks instead.
        handler.removeCallbacks(this);
        cancelImage();
        removeAllViews();
        adapters.clear();
    }

    /**
     * One rotation: the config and the ad are loaded off the UI thread, then shown on it, and the
     * next rotation is set cycleTime seconds later. Without a config the rotation stops.
     */
    @Override
    public void run() {
        if (destroyed) {
            return;
        }
        // Network work stays off the UI thread; the worker never touches views and hands its
        // result back through the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                adConfig.refreshConfig();
                final AdSettings settings = adConfig.getConfig();
                // Nothing is posted on this path, so nothing here schedules another run.
                if (settings == null) {
                    return;
                }
                Ration ration = pickRation(random.nextDouble() * adConfig.bannerWeight);
                // When the draw hits no ration, data stays null, but the next rotation is still
                // scheduled.
                final AdData data = ration == null ? null : adConfig.loadRationList(ration.nid);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed) {
                            return;
                        }
                        // With no ad, the current banner stays as it is until a later rotation
                        // finds one.
                        if (data != null) {
                            show(data, settings);
                        }
                        // cycleTime is in seconds, so the default of 10 gives 10000 ms; the long
                        // literal makes the product a long, which can't overflow int for large
                        // values.
                        handler.postDelayed(AdWhirlLayout.this, settings.cycleTime * 1000L);
                    }
                });
            }
        }).start();
    }

    /**
     * The banner ration in whose share of the summed weights the point lies.
     */
    Ration pickRation(double point) {
        // Example: weights 3, 1 and 6 with a point of 3.5 leave 0.5 after the first and -0.5 after
        // the second, so the second ration is chosen; a point of 10 or more runs through the list
        // and gives null. List order decides which share each ration owns, and for a non-negative
        // point a zero-weight ration is never chosen.
        List<Ration> rations = adConfig.rations;
        if (rations == null) {
            return null;
        }
        for (Ration ration : rations) {
            point -= ration.weight;
            if (point < 0) {
                return ration;
            }
        }
        return null;
    }

    private void show(final AdData data, AdSettings settings) {
        // The previous ad's image load is cancelled first, so only the new ad's load remains
        // running.
        cancelImage();
        removeAllViews();
        adapters.clear();

        Context context = getContext();
        LinearLayout ad = new LinearLayout(context);
        ad.setGravity(Gravity.CENTER_VERTICAL);
        // Colour channels come straight from the settings, each in 0 to 255; the default
        // background alpha of 0 leaves the background transparent.
        ad.setBackgroundColor(Color.argb(settings.backgroundAlpha, settings.backgroundRed,
                settings.backgroundGreen, settings.backgroundBlue));
        // 48 dp in pixels: at density 2.0 this is 96 px, and the text padding of size / 4 is 24
        // px.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        ImageView image = new ImageView(context);
        ad.addView(image, new LayoutParams(size, size));
        TextView text = new TextView(context);
        text.setText(data.adText);
        text.setTextColor(Color.argb(settings.textAlpha, settings.textRed, settings.textGreen,
                settings.textBlue));
        text.setPadding(size / 4, 0, size / 4, 0);
        ad.addView(text);
        ad.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Only a missing handler app is caught here; the tap then does nothing.
                    v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.redirectUrl)));
                } catch (ActivityNotFoundException e) {
                }
            }
        });
        ad.setVisibility(adVisibility);
        addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        adapters.add(ad);

        // An empty or missing image URL starts no load, leaving the image view blank while it
        // keeps its 48 dp slot.
        if (data.imgUrl != null && data.imgUrl.length() != 0) {
            imageTask = new ImageLoadTask(context, image, data.imgUrl);
            imageTask.execute();
        }
        // Called on the UI thread after the views are attached, so the listener can show the
        // layout at once.
        if (listener != null) {
            listener.onAdReceived();
        }
    }

    private void cancelImage() {
        if (imageTask != null) {
            imageTask.cancelLoad();
            imageTask = null;
        }
    }
}
