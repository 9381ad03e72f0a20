/*
 * Loads one ad image into an ImageView in the background. doInBackground first asks a static
 * ImageCache named ad-image. On a miss it downloads the bytes when the application reports a
 * connection, decodes them only if under 128 KiB, and caches the raw bytes when decoding works.
 * onPostExecute then sets the bitmap on the UI thread. cancelLoad drops the context, view and
 * application and cancels the task.
 */
package com.calvinor.android.kit.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.calvinor.android.common.AbsApplication;
import com.calvinor.android.common.cache.ImageCache;
import com.calvinor.android.common.http.HttpClientWrapper;

public final class ImageLoadTask extends AsyncTask {
    AbsApplication app;
    Context context;
    ImageView imageView;
    /**
     * Created by the first task constructed, with that task's context, and shared by all later
     * tasks.
     */
    static ImageCache imageCache;
    String url;

    public ImageLoadTask(Context context, ImageView imageView, String url) {
        this.context = context;
        this.app = (AbsApplication) context.getApplicationContext();
        this.imageView = imageView;
        this.url = url;

        if (imageCache == null) {
            imageCache = new ImageCache(this.context, "ad-image");
        }
    }

    @Override
    protected final Object doInBackground(Object[] objArr) {
        // Read once: cancelLoad may clear app from the UI thread, and a cleared app stops the load.
        final AbsApplication app = this.app;
        Bitmap image = imageCache.getBitmap(url);

        if (image != null) {
            Log.d("AdWhirlSDK", "use cached image");
        } else {
            if (app != null && app.isNetworkConnected()) {
                byte[] bytes = HttpClientWrapper.getInstance(app).fetchBytes(url, this);

                // A body of 131072 bytes or more is not decoded, so the result stays null and
                // nothing is cached.
                if (bytes != null && bytes.length < 1024 * 128) {
                    image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }

                if (image != null) {
                    imageCache.putBytes(url, bytes);
                }
            }
        }

        return image;
    }

    @Override
    protected final void onPostExecute(final Object result) {
        final Bitmap bitmap = (Bitmap) result;

        // imageView is null once cancelLoad has run.
        if (bitmap != null && imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    public final void cancelLoad() {
        context = null;
        imageView = null;
        app = null;

        this.cancel(true);
    }
}
