/*
 * Checks, against a loopback BackendServer serving the sample data folder, that ImageLoadTask sets
 * a drawable on its ImageView and keeps the bitmap in the static imageCache for a small PNG, but
 * does neither for the same PNG padded to 128 * 1024 bytes.
 */
package com.calvinor.android.kit.ad;

import static com.calvinor.android.TestSupport.SERVER;
import static com.calvinor.android.TestSupport.await;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.AsyncTask;
import android.widget.ImageView;

import com.calvinor.android.TestSupport;

import backend.BackendServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageLoadTaskTest {

    /**
     * Runs one task and waits until its status is FINISHED; AsyncTask sets that only after
     * onPostExecute, so the returned view already shows whatever the task delivered.
     */
    private static ImageView load(String url) {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        final ImageLoadTask task = new ImageLoadTask(RuntimeEnvironment.getApplication(), view, url);
        task.execute();
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        return view;
    }

    @Test
    public void anImageUnder128KbIsShownAndCachedALargerOneNeither() throws Exception {
        File data = TestSupport.sampleData();
        // The same image padded to 128 KB, which would still decode.
        byte[] image = Files.readAllBytes(new File(data, "img/banner.png").toPath());
        // Arrays.copyOf fills with zero bytes up to exactly 131072 bytes, so size is the only
        // thing that differs from banner.png.
        Files.write(new File(data, "img/big.png").toPath(), Arrays.copyOf(image, 128 * 1024));
        BackendServer backend = BackendServer.start(data, BackendServer.PORT);
        try {
            assertNotNull(load(SERVER + "img/banner.png").getDrawable());
            // The cache is looked up by the same full URL the task was given.
            assertNotNull(ImageLoadTask.imageCache.getBitmap(SERVER + "img/banner.png"));
            assertNull(load(SERVER + "img/big.png").getDrawable());
            assertNull(ImageLoadTask.imageCache.getBitmap(SERVER + "img/big.png"));
        } finally {
            // Stopping in finally frees the fixed port even when an assertion fails, so a later
            // start on it can bind.
            backend.stop();
        }
    }
}
