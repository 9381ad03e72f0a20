/*
 * Starts MainActivity and waits for its photoView. It then checks the map's initial fit, the
 * hidden progress bar and action bar, and the 1.5x step of each zoom button, letting the looper
 * run so the zoom animations finish.
 */
package com.calvinor.android.bjmetro;

import static com.calvinor.android.TestSupport.await;
import static com.calvinor.android.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    /**
     * photoView is set only after setup returns, so each test waits for it before reading the map.
     */
    private MainActivity startWithMap() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> activity.photoView != null);
        return activity;
    }

    @Test
    public void startShowsTheMapFittedAndHidesTheProgressAndTheActionBar() {
        MainActivity activity = startWithMap();
        // The map image is 1200 px wide at its intrinsic size.
        assertEquals(1200, activity.imageView.getDrawable().getIntrinsicWidth());
        settle(500);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        // A 2:1 map in a taller frame is zoomed by 2 * height / width.
        float fitted = 2f * activity.imageView.getHeight() / activity.imageView.getWidth();
        assertEquals(fitted, activity.photoView.getScale(), 0.01f);
        assertEquals(15f, activity.photoView.getMaximumScale(), 0f);
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void zoomButtonsScaleTheMapByOneAndAHalfEachWay() {
        MainActivity activity = startWithMap();
        settle(1000);
        float fitted = activity.photoView.getScale();
        // ZoomControls uses framework ids, so they are looked up by name in the android package.
        int zoomIn = activity.getResources().getIdentifier("zoomIn", "id", "android");
        int zoomOut = activity.getResources().getIdentifier("zoomOut", "id", "android");

        activity.zoomControls.findViewById(zoomIn).performClick();
        settle(1000);
        // One zoom-in step multiplies the scale by 1.5, and one zoom-out step divides it back.
        assertEquals(fitted * 1.5f, activity.photoView.getScale(), 0.01f);

        activity.zoomControls.findViewById(zoomOut).performClick();
        settle(1000);
        assertEquals(fitted, activity.photoView.getScale(), 0.01f);
    }
}
