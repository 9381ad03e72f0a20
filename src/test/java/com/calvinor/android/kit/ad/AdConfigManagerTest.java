/*
 * Tests AdConfigManager's parsing and caching rules against the class backend and the sample
 * config in stubs/backend/data/adconfig. Each test starts from a reset: the sample config text is
 * read fresh, the static fetch time and ration cache are cleared, and AdUtils points at the
 * server. parseConfig sorts rations into banner and full-screen lists, and refreshConfig keeps a
 * config per app id in SharedPreferences for six hours. loadRationList fetches ad lists at most
 * once a minute and drops invalid or expired entries.
 */
package com.calvinor.android.kit.ad;

import static com.calvinor.android.TestSupport.SERVER;
import static com.calvinor.android.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.calvinor.android.TestSupport;
import com.calvinor.android.kit.ad.model.Ration;
import com.calvinor.android.kit.ad.util.AdUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ad config's rules: parsing, ration order and choice, the config cache and the ad-list limit. */
@RunWith(RobolectricTestRunner.class)
public class AdConfigManagerTest {

    /**
     * Used as the config file name on the server, as the SharedPreferences name where
     * refreshConfig stores it, and in the ads list path.
     */
    private static final String APP_ID = "YOUR_AD_KEY";
    private String config;

    @ClassRule
    public static final ExternalResource backend = TestSupport.backend(data -> {
        // mixed puts an ad with no redirect_url before a valid one, so loadRationList must skip
        // the first; bad holds only the invalid kind.
        TestSupport.write(data, "ads/" + APP_ID + "/mixed",
                "[{\"ad_type\": 1, \"ad_text\": \"no link\"}, {\"ad_type\": 1, \"redirect_url\": \"u\", \"ad_text\": \"ok\"}]");
        TestSupport.write(data, "ads/" + APP_ID + "/bad", "[{\"ad_type\": 1, \"ad_text\": \"no link\"}]");
    });

    @Before
    public void reset() throws Exception {
        // The expected stored config is the file's exact text, read as UTF-8 so it can be compared
        // with what refreshConfig saves.
        config = new String(Files.readAllBytes(Paths.get("stubs/backend/data/adconfig/" + APP_ID)), "UTF-8");
        AdConfigManager.lastFetchTime = 0;
        AdConfigManager.rationCache = null;
        // Points ad config URLs at the local server; tests that need no server replace this.
        AdUtils.setConfig("{\"server\": \"" + SERVER + "\"}");
    }

    private static AdConfigManager manager() {
        return new AdConfigManager(new WeakReference<Context>(RuntimeEnvironment.getApplication()), APP_ID);
    }

    /**
     * Builds one ration object: ration("a", 9, 1, 1) gives {"nid": "a", "type": 9, "weight": 1,
     * "priority": 1}.
     */
    private static String ration(String nid, int type, int weight, int priority) {
        return "{\"nid\": \"" + nid + "\", \"type\": " + type + ", \"weight\": " + weight + ", \"priority\": " + priority + "}";
    }

    @Test
    public void parseConfigSplitsRationsByTypeInPriorityOrderAndReadsTheSettings() {
        AdConfigManager manager = manager();
        // Type 9 rations go to the banner list and types 203 and 204 to the full-screen list.
        // Within each list lower priority comes first: a (1) before b (2), and d (1) before g (2).
        assertTrue(manager.parseConfig("{\"extra\": {\"cycle_time\": 3, \"text_color_rgb\": {\"red\": 9, \"alpha\": 1}},"
                + " \"rations\": [" + ration("b", 9, 3, 2) + "," + ration("a", 9, 1, 1) + "," + ration("g", 204, 5, 2) + ","
                + ration("d", 203, 5, 1) + "," + ration("n", 100, 5, 1) + "," + ration("x", 77, 5, 1) + "]}"));
        assertEquals("a", manager.rations.get(0).nid);
        assertEquals("b", manager.rations.get(1).nid);
        assertEquals("d", manager.fullScreenRations.get(0).nid);
        assertEquals("g", manager.fullScreenRations.get(1).nid);
        // bannerWeight sums the banner rations' weights: 3 + 1 = 4.
        assertEquals(4, manager.bannerWeight, 0);
        // The parsed settings are not the raw numbers: cycle_time 3 becomes 10 and alpha 1 becomes
        // 255, while red 9 is kept.
        assertEquals(10, manager.getConfig().cycleTime);
        assertEquals(9, manager.getConfig().textRed);
        assertEquals(255, manager.getConfig().textAlpha);

        // The banner ration whose share of the summed weights holds the point.
        AdWhirlLayout banner = new AdWhirlLayout(Robolectric.buildActivity(Activity.class).get(), "other");
        banner.adConfig.rations = manager.rations;
        // pickRation walks the rations in order against cumulative weights. a covers [0, 1) and b
        // covers [1, 4), so 0.5 picks a, 1 and 3.9 pick b, and 4, the sum, picks nothing.
        assertSame(manager.rations.get(0), banner.pickRation(0.5));
        assertSame(manager.rations.get(1), banner.pickRation(1));
        assertSame(manager.rations.get(1), banner.pickRation(3.9));
        assertNull(banner.pickRation(4));
        banner.destroy();
    }

    @Test
    public void parseConfigRejectsMissingPartsAndBadJson() {
        AdConfigManager manager = manager();
        // A null string, the JSON literal null, unclosed JSON and a config without rations all
        // give false.
        assertFalse(manager.parseConfig(null));
        assertFalse(manager.parseConfig("null"));
        assertFalse(manager.parseConfig("{\"rations\": []"));
        assertFalse(manager.parseConfig("{\"extra\": {}}"));
        // With no banner weight there are no settings to show.
        assertTrue(manager.parseConfig("{\"extra\": {}, \"rations\": [" + ration("d", 203, 5, 1) + "]}"));
        assertNull(manager.getConfig());
    }

    @Test
    public void refreshConfigKeepsTheConfigPerAppIdForSixHours() {
        // refreshConfig keeps its cache in SharedPreferences named by the app id, under the keys
        // config and timestamp.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(APP_ID, 0);
        // No cache: fetched, parsed and stored.
        AdConfigManager manager = manager();
        manager.refreshConfig();
        assertEquals(1, manager.rations.size());
        assertEquals(config, prefs.getString("config", null));

        // A valid cache is used with no fetch: there is no server now.
        AdUtils.setConfig("{}");
        String cached = "{\"extra\": {}, \"rations\": [" + ration("c", 9, 1, 1) + "]}";
        // 21,500,000 ms is about 5 h 58 min, just inside the six-hour window of 21,600,000 ms.
        prefs.edit().putString("config", cached).putLong("timestamp", System.currentTimeMillis() - 21500000L).commit();
        manager.refreshConfig();
        assertEquals("c", manager.rations.get(0).nid);
        assertEquals(cached, prefs.getString("config", null));

        // A stale one is used at once and fetched again in the background.
        AdUtils.setConfig("{\"server\": \"" + SERVER + "\"}");
        // 21,600,001 ms is one millisecond past six hours, so the cache counts as stale.
        prefs.edit().putLong("timestamp", System.currentTimeMillis() - 21600001L).commit();
        final AdConfigManager stale = manager();
        stale.refreshConfig();
        assertEquals("c", stale.rations.get(0).nid);
        // The stale c is served first, and the background fetch then swaps in the served config,
        // whose first ration is house1.
        await(() -> "house1".equals(stale.rations.get(0).nid));
        assertEquals(config, prefs.getString("config", null));
    }

    @Test
    public void loadRationListFetchesOnceAMinuteKeepsValidAdsAndDropsExpiredEntries() {
        AdConfigManager manager = manager();
        // This fetch sets lastFetchTime, so for the next minute no list that isn't cached yet is
        // fetched.
        assertNotNull(manager.loadRationList("house1"));
        // Within the minute a list that isn't cached is not fetched.
        assertNull(manager.loadRationList("mixed"));

        // Zeroing lastFetchTime lets the next call fetch, and the repeat call for mixed is
        // answered from rationCache.
        AdConfigManager.lastFetchTime = 0;
        assertEquals("ok", manager.loadRationList("mixed").adText);
        assertEquals("ok", manager.loadRationList("mixed").adText);
        AdConfigManager.lastFetchTime = 0;
        // A list whose only ad lacks a redirect_url gives null.
        assertNull(manager.loadRationList("bad"));

        // A timestamp of 0 makes the cached entry expired, so it is removed, and within the minute
        // it is not fetched again.
        AdConfigManager.rationCache.get("mixed").timestamp = 0;
        assertNull(manager.loadRationList("mixed"));
        assertNull(AdConfigManager.rationCache.get("mixed"));
    }
}
