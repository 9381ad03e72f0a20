/*
 * Shows a zoomable metro map decoded from an asset. It also runs a banner ad, an optional
 * interstitial on back press, and launcher extras: a rate prompt, an upgrade changelog and system
 * messages. onCreate sets up the launcher support and zoom buttons and requests the interstitial.
 * It then decodes the map on a worker thread and attaches PhotoViewAttacher on the UI thread.
 * onStart inserts the banner once, onPause and onResume hide and reveal it, and onDestroy releases
 * the banner, the controller context and the receiver.
 */
package com.calvinor.android.bjmetro;

import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ZoomControls;

import com.calvinor.android.common.Activity;
import com.calvinor.android.common.ChangelogDismissListener;
import com.calvinor.android.common.ChangelogHost;
import com.calvinor.android.common.LauncherSupport;
import com.calvinor.android.common.RatePrompt;
import com.calvinor.android.common.SystemMessageService;
import com.calvinor.android.common.utils.PackageUtils;
import com.calvinor.android.kit.ad.AdWhirlLayout;
import com.calvinor.android.kit.ad.InterstitialAdLoader;

import uk.co.senab.photoview.PhotoViewAttacher;

public class MainActivity extends Activity implements ChangelogHost
{
    LauncherSupport launcherSupport;
    AdWhirlLayout adLayout;
    FullScreenAdController fullScreenAd;
    Application application;

    ZoomControls zoomControls;
    ImageView imageView;
    PhotoViewAttacher photoView;
    ProgressBar progressBar;

    /**
     * onStart runs every time the activity becomes visible; this flag limits banner creation to
     * the first call.
     */
    boolean initialized = false;
    /**
     * Passed as showWhenLoaded, so while false a loaded interstitial waits for a back press
     * instead of appearing at once.
     */
    boolean exitPending = false;
    /**
     * Created with the activity on the UI thread, so runnables posted to it can touch views.
     */
    Handler handler = new Handler();

    @Override
    protected void onStart()
    {
        super.onStart();

        if (!initialized)
        {
            AdWhirlLayout layout = null;

            View wrapper = findViewById(R.id.headlistwrapper2);
            
            if (wrapper != null)
            {
            	LinearLayout linearLayout = (LinearLayout) wrapper;
            	
            	// A banner is added only to an empty wrapper, so an existing child is never
            	// duplicated. If the wrapper is missing or has children, adLayout stays null and
            	// the lifecycle methods skip it.
            	if (linearLayout.getChildCount() <= 0)
                {
            		layout = new AdWhirlLayout(this, "YOUR_AD_KEY");
                    layout.setTag("adwhirl");
                    linearLayout.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    
                    // The banner is made visible five seconds after its first ad arrives.
                    layout.setListener(new DelayedShowListener(layout));
                } 
            }

            adLayout = layout;
        }

        initialized = true;
    }

    @Override
    protected void onPause()
    {
        if (adLayout != null)
        {
            adLayout.setAdVisibility(View.GONE);
        }

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (adLayout != null)
        {
            adLayout.setAdVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy()
    {
        if (adLayout != null) adLayout.destroy();
        // With a null context, a late onLoaded returns early and no ad is shown for a destroyed
        // activity.
        if (fullScreenAd != null) fullScreenAd.context = null;
        LauncherSupport support = launcherSupport;
        // This unregisters the receiver that onCreate registers, so the two must stay paired.
        if (support.systemMessageReceiver != null)
        {
            support.activity.unregisterReceiver(support.systemMessageReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // On the first press with a ready ad, the interstitial is shown and the press is consumed,
        // so the activity stays open. On the next press, showIfReady returns false because adShown
        // is already true, and the activity finishes. If no ad is ready, the first press finishes
        // at once.
        boolean consumed = false;

        if (fullScreenAd != null)
        {
            if (!exitPending)
            {
                consumed = fullScreenAd.showIfReady();
            }
            else
            {
                // When exitPending is set, one press after the ad was dismissed is consumed and
                // resets the flag.
                if (!fullScreenAd.active)
                {
                    fullScreenAd.active = true;
                    consumed = true;
                }
            }
        }

        if (!consumed) super.onBackPressed();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // Zero elevation removes the action bar shadow.
            actionBar.setElevation(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The application is read before super.onCreate, so it is set for anything that
        // super.onCreate triggers.
        application = (Application) getApplication();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        launcherSupport = new LauncherSupport(this);
        LauncherSupport support = launcherSupport;
        // The rate prompt and changelog dialog read these strings from the support object later.
        support.rateMessage = support.activity.getString(com.calvinor.android.common.R.string.kit_rate_msg);
        support.rateTitle = support.activity.getString(com.calvinor.android.common.R.string.kit_rate_title);
        support.rateSure = support.activity.getString(com.calvinor.android.common.R.string.kit_rate_sure);
        support.rateNo = support.activity.getString(com.calvinor.android.common.R.string.kit_rate_no);
        support.rateLater = support.activity.getString(com.calvinor.android.common.R.string.kit_rate_later);
        support.changelogTitle = support.activity.getString(com.calvinor.android.common.R.string.kit_changelog_title);
        // MainActivity implements ChangelogHost, so when support.activity is this activity the
        // changelog is enabled.
        if (support.activity instanceof ChangelogHost)
        {
            support.showChangelog = true;
        }

        // The changelog is shown once after an upgrade, not on first install
        Activity activity = support.activity;
        int versionCode = PackageUtils.getVersionCode(activity);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int viewedVersion = prefs.getInt("KEY_CHANGELOG_VERSION_VIEWED", 0);
        boolean upgraded;
        if (viewedVersion < versionCode)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("KEY_CHANGELOG_VERSION_VIEWED", versionCode);
            // The new version is stored right away, so the dialog appears at most once per version
            // code.
            editor.commit();
            // A stored 0 means no version was ever saved. For example, stored 5 with versionCode 6
            // stores 6 and sets upgraded to true. Stored 0 with versionCode 6 stores 6 and sets
            // upgraded to false.
            upgraded = viewedVersion != 0;
        }
        else
        {
            upgraded = false;
        }
        if (support.showChangelog && upgraded)
        {
            new AlertDialog.Builder(support.activity).setView(com.calvinor.android.common.R.layout.changelog_dialog).setTitle(support.changelogTitle)
                    .setPositiveButton(support.activity.getString(android.R.string.ok), new ChangelogDismissListener(support)).show();
        }
        // The receiver listens for the app's system message action. It is registered before
        // checkSystemMessages, so a broadcast from that check can be received.
        support.systemMessageReceiver = support.new SystemMessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(SystemMessageService.getAction(support.application));
        support.activity.registerReceiver(support.systemMessageReceiver, filter);
        support.application.checkSystemMessages();
        // The rate prompt runs 1.5 seconds after creation, via the support handler.
        support.handler.postDelayed(new RatePrompt(support), 1500L);

        progressBar = (ProgressBar) findViewById(R.id.progress);
        imageView = (ImageView) findViewById(R.id.imageView);

        zoomControls = (ZoomControls) findViewById(R.id.zoomcontrol);
        zoomControls.setOnZoomInClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (photoView != null) {
                    float scale = photoView.getScale();
                    RectF rectF = new RectF();
                    rectF.top = imageView.getTop();
                    rectF.bottom = imageView.getBottom();
                    rectF.left = imageView.getLeft();
                    rectF.right = imageView.getRight();
                    RectF rectRf = photoView.getDisplayRect();
                    // The view's centre is offset by the display rectangle and divided by the
                    // scale. For example, a view 0..1000, a rect left of -200 and a scale
                    // of 2 give (500 + 200) / 2 = 350.
                    float focalX = ((rectF.left + rectF.right) * 0.5f - rectRf.left) / scale;
                    float focalY = ((rectF.top + rectF.bottom) * 0.5f - rectRf.top) / scale;
                    // Zooming in multiplies the scale by 1.5 around the view centre mapped into
                    // image space. For example, scale 2 becomes 3.
                    photoView.setScale(scale * 1.5f, focalX, focalY, true);
                }
            }
        });
        zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	if (photoView != null) {
            		float scale = photoView.getScale();
            		RectF rectF = new RectF();
            		rectF.top = imageView.getTop();
            		rectF.bottom = imageView.getBottom();
            		rectF.left = imageView.getLeft();
            		rectF.right = imageView.getRight();
            		RectF rectRf = photoView.getDisplayRect();
            		float focalX = ((rectF.left + rectF.right) * 0.5f - rectRf.left) / scale;
            		float focalY = ((rectF.top + rectF.bottom) * 0.5f - rectRf.top) / scale;
            		// Zooming out divides by the same 1.5, so one zoom in followed by one zoom out
            		// returns to the starting scale; for example, 3 becomes 2.
            		photoView.setScale(scale / 1.5f, focalX, focalY, true);
                }
            }
        });

        getSupportActionBar().hide();
        
        // The interstitial is only set up on API level 11 and above; below that fullScreenAd stays
        // null and back presses are never consumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	fullScreenAd = new FullScreenAdController(this, exitPending);
            FullScreenAdController controller = fullScreenAd;
            // Request an interstitial only if none was shown during the last minute
            if (controller.ad == null
                    && controller.context != null && System.currentTimeMillis() - FullScreenAdController.lastShownMillis >= 1000 * 60) {
                // The loader gets this controller as its listener, so its load result arrives in
                // onLoaded. The cast holds because the controller was built with this activity.
                controller.adLoading = true;
                controller.ad = new InterstitialAdLoader((android.app.Activity) controller.context, "YOUR_AD_KEY", controller);
                ((Application) controller.context.getApplicationContext()).getAnalytics().onEvent(controller.context, "REQUEST_FULL_SCREEN_AD");
            }
		}
        
        Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The bitmap is decoded off the UI thread. Views are touched only in a runnable
				// posted to the ImageView: it runs on the UI thread and, when the view is not
				// attached yet, after its first layout, so the frame size below is measured.
				Bitmap bitmap = AssetBitmaps.loadBitmap(MainActivity.this, "bjmetro.dat");
				
				if (imageView == null || bitmap == null) {
					return;
				}
				
				imageView.post(new Runnable() {

					@Override
					public void run() {
						if (imageView == null || bitmap == null) {
							return;
						}
						
						imageView.setImageBitmap(bitmap);
						
						Drawable drawable = imageView.getDrawable();
						float width = imageView.getMeasuredWidth();
						float height = imageView.getMeasuredHeight();
						// img_rate is the width over height of the image, and frame_rate is the
						// height over width of the view. Their product exceeds 1 when the image is
						// relatively wider than the frame. For example, a 2000x1000 image in a
						// 1000x800 view gives 2 × 0.8 = 1.6. The image is then zoomed 1.6 times so
						// its 500-pixel fitted height fills the 800-pixel frame.
						float img_rate = (float) drawable.getIntrinsicWidth()
								/ drawable.getIntrinsicHeight();
						float frame_rate = height / width;

						photoView = new PhotoViewAttacher(imageView);
						photoView.setZoomable(true);
						// Allows zooming up to 15 times the fitted size.
						photoView.setMaximumScale(15f);

						if (img_rate * frame_rate > 1) {
							photoView.setScale(img_rate * frame_rate, true);
						}

						// The progress bar is hidden half a second after the map is set, using the
						// UI-thread handler.
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								progressBar.setVisibility(View.GONE);
							}
						}, 500);
					}
				});
			}
		});
        
        t.start();
    }
}
