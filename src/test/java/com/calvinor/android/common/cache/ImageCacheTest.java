/*
 * Stores the sample banner PNG in an ImageCache under a key and reads it back as a bitmap. It then
 * backdates the cache file by a day and a second to check that an expired entry is both refused
 * and deleted.
 */
package com.calvinor.android.common.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    @Test
    public void anEntryIsServedForADayThenDeleted() throws Exception {
        ImageCache cache = new ImageCache(RuntimeEnvironment.getApplication(), "test");
        cache.putBytes("url", Files.readAllBytes(Paths.get("stubs/backend/data/img/banner.png")));
        assertNotNull(cache.getBitmap("url"));
        assertNull(cache.getBitmap("other"));

        // Entries are files prefixed cache_ in cacheDir; this picks the one entry written above.
        File entry = new File(cache.cacheDir).listFiles((dir, name) -> name.startsWith("cache_"))[0];
        // 24 * 60 * 60 * 1000 is one day in ms, and the extra 1000 ms puts the file just past it.
        entry.setLastModified(System.currentTimeMillis() - 24 * 60 * 60 * 1000 - 1000);
        assertNull(cache.getBitmap("url"));
        assertFalse(entry.exists());
    }
}
