/*
 * Drives MainActivity and InterstitialAdLoader under Robolectric against a local backend that
 * TestSupport.backend runs for the whole class, with an extra ad config named ALL_FAIL written
 * into its data. The banner test pauses the choreographer and moves time with settle to check
 * visibility, styling, the click-through and the 30 s refresh. The full-screen test follows the
 * back button through the ad dialog and the one-minute hold-off, and the last test checks that a
 * loader gives up after its last ration. The ad caches and the last-shown time are static and
 * shared across tests, so reset clears them before each.
 */
package com.calvinor.android.bjmetro;

import static com.calvinor.android.TestSupport.SERVER;
import static com.calvinor.android.TestSupport.analytics;
import static com.calvinor.android.TestSupport.await;
import static com.calvinor.android.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvinor.android.TestSupport;
import com.calvinor.android.kit.ad.AdConfigManager;
import com.calvinor.android.kit.ad.InterstitialAdLoader;
import com.calvinor.android.kit.ad.InterstitialListener;

import java.io.File;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** Jobs 5 and 6: the banner and the full-screen ad against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Class-wide backend whose ALL_FAIL config lists two full-screen rations, type 204 then 203;
     * the fallback test expects both to fail, giving two requests and no loaded ad.
     */
    @ClassRule
    public static final ExternalResource backend = TestSupport.backend(data -> TestSupport.write(data, "adconfig/ALL_FAIL",
            "{\"extra\": {}, \"rations\": [{\"nid\": \"g\", \"type\": 204, \"key\": \"\", \"key2\": \"p\"}, {\"nid\": \"b\", \"type\": 203}]}"));

    @Before
    public void reset() {
        // These statics outlive a single test. Without zeroing them, a later test would see a list
        // that is not refetched within the minute, or a full-screen ad held back by an earlier
        // show.
        AdConfigManager.lastFetchTime = 0;
        AdConfigManager.rationCache = null;
        FullScreenAdController.lastShownMillis = 0;
    }

    @Test
    public void theBannerShowsTheServedAdFiveSecondsAfterItArrivesAndHidesWhilePaused() {
        // Frames only as the test moves the clock, so the map's zoom animation doesn't move it.
        ShadowChoreographer.setPaused(true);
        // setup runs create, start and resume, so the banner begins loading at once.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        // Waits for an adapter view to be added. The layout stays GONE until five seconds of
        // looper time have passed.
        await(() -> !activity.adLayout.adapters.isEmpty());
        assertEquals(View.GONE, activity.adLayout.getVisibility());
        settle(5000);
        assertEquals(View.VISIBLE, activity.adLayout.getVisibility());

        // The served text ad is a group with the image at child 0 and the text at child 1.
        ViewGroup ad = (ViewGroup) activity.adLayout.adapters.get(0);
        final ImageView image = (ImageView) ad.getChildAt(0);
        TextView text = (TextView) ad.getChildAt(1);
        assertEquals("Metro Map: plan your trip offline", text.getText().toString());
        assertEquals(Color.rgb(120, 40, 0), text.getCurrentTextColor());
        assertEquals(Color.rgb(255, 248, 220), ((ColorDrawable) ad.getBackground()).getColor());
        await(() -> image.getDrawable() != null);

        // Pausing hides the ad view itself, and resuming shows it again.
        controller.pause();
        assertEquals(View.GONE, ad.getVisibility());
        controller.resume();
        assertEquals(View.VISIBLE, ad.getVisibility());

        // A click opens the ad's link with ACTION_VIEW; here the served redirect is the backend's
        // root URL.
        ad.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(SERVER, opened.getDataString());

        // Every cycle_time (30 s) the banner shows an ad anew.
        settle(30000);
        // The old view is compared by identity, so only a new adapter view at index 0 shows that
        // the refresh happened.
        await(() -> activity.adLayout.adapters.get(0) != ad);

        // Destroying the activity must remove every adapter view from the banner layout.
        controller.pause().stop().destroy();
        assertTrue(activity.adLayout.adapters.isEmpty());
    }

    @Test
    public void backShowsTheFullScreenAdOnceAfterTheFirstRationFailsThenLeaves() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> activity.fullScreenAd.adReady);
        // The first ration (type 204) has an empty key and fails; the next one (203) is ready.
        assertTrue(activity.fullScreenAd.ad.ad instanceof com.baidu.mobads.InterstitialAd);
        // The failed 204 ration is still logged as a request with typeName gdt before the loader
        // falls back to the next one.
        assertTrue(analytics().toString().contains("ad_interstial_request {typeName=gdt, type=204}"));

        // The first back press shows the ad dialog instead of finishing the activity.
        activity.onBackPressed();
        Dialog dialog = TestSupport.showingDialog();
        assertNotNull(dialog);
        assertFalse(activity.isFinishing());
        assertTrue(analytics().contains("onEvent SHOW_FULL_SCREEN_AD"));
        assertTrue(analytics().toString().contains("ad_interstial_show {typeName=baidu, type=203}"));
        dialog.findViewById(android.R.id.content).performClick();
        ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // Clicking the content frame and then its first child must log a click event.
        assertTrue(analytics().toString().contains("ad_interstial_click"));
        dialog.dismiss();
        // settle(0) runs the dismiss callbacks so the controller clears active, and showIfReady
        // then returns false, so the ad shows only once.
        settle(0);
        assertFalse(activity.fullScreenAd.active);
        assertFalse(activity.fullScreenAd.showIfReady());

        // With the ad spent, the second back press finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Within a minute of a show no new full-screen ad is requested.
        assertNull(Robolectric.buildActivity(MainActivity.class).setup().get().fullScreenAd.ad);
    }

    @Test
    public void theFallbackChainEndsWhenEveryRationFails() {
        // A plain Activity hosts the loader, so no MainActivity code runs in this test.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous listener record the callback, since a captured
        // local must be effectively final.
        final boolean[] loaded = {false};
        InterstitialAdLoader loader = new InterstitialAdLoader(activity, "ALL_FAIL", new InterstitialListener() {
            @Override
            public void onLoaded(InterstitialAdLoader loader) {
                loaded[0] = true;
            }

            @Override
            public void onShown() {
            }

            @Override
            public void onDismissed() {
            }
        });
        // Waits until the second ration's request is logged, then lets one more second pass, so a
        // late load or a third request would show up.
        await(() -> analytics().toString().contains("type=203"));
        settle(1000);
        assertNull(loader.ad);
        assertFalse(loader.isReady());
        assertFalse(loaded[0]);
        // Splitting on the event name gives one more piece than there are occurrences, so
        // subtracting 1 counts the requests: one per ration, two in all.
        assertEquals(2, analytics().toString().split("ad_interstial_request").length - 1);
    }
}
