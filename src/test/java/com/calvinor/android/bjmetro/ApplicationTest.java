/*
 * Checks the app's Application class in three ways. Activity resume, pause and events must reach
 * the analytics log. A config with use_stats_umeng set to false must yield no tracker. The served
 * online config must be stored, parsed into configs and passed on to AdUtils. The class-wide
 * backend serves a config naming the same server under a v2/ path, so a test can tell the served
 * config from the bundled one by that suffix.
 */
package com.calvinor.android.bjmetro;

import static com.calvinor.android.TestSupport.SERVER;
import static com.calvinor.android.TestSupport.analytics;
import static com.calvinor.android.TestSupport.await;
import static com.calvinor.android.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calvinor.android.TestSupport;
import com.calvinor.android.common.analytics.AnalyticsTracker;
import com.calvinor.android.common.utils.ConfigManager;
import com.calvinor.android.kit.ad.util.AdUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 3 and 4: analytics and the online config, through the app's Application. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    /** What the backend serves here: the same server under another path, which AdUtils must take. */
    private static final String SERVED = "{\"server\": \"" + SERVER + "v2/\", \"use_stats_umeng\": \"true\"}";

    /**
     * Writes SERVED as the backend's config file for every test in this class.
     */
    @ClassRule
    public static final ExternalResource backend = TestSupport.backend(data -> TestSupport.write(data, "config", SERVED));

    private static Application app() {
        return (Application) RuntimeEnvironment.getApplication();
    }

    @Test
    public void resumePauseAndEventsReachTheAnalytics() {
        // Running setup and then pause drives one resume and one pause through the tracker, and
        // starting MainActivity also requests the full-screen ad.
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        List<String> logged = analytics();
        assertTrue(logged.toString(), logged.contains("onResume " + MainActivity.class.getName()));
        assertTrue(logged.contains("onPause " + MainActivity.class.getName()));
        assertTrue(logged.contains("onEvent REQUEST_FULL_SCREEN_AD"));
    }

    @Test
    public void statsOffInTheConfigGiveATrackerThatDoesNothing() throws Exception {
        Application app = app();
        // Setting configs directly makes createAnalytics see stats switched off without any fetch.
        app.configs = new JSONObject("{\"use_stats_umeng\": \"false\"}");
        // createAnalytics returns null here, yet getAnalytics must still hand back an object that
        // accepts events and logs nothing, as the empty log below confirms.
        assertNull(app.createAnalytics());
        app.getAnalytics().onEvent(app, "EVENT");
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        assertTrue(analytics().isEmpty());

        // A missing config or key counts as "true".
        app.configs = new JSONObject("{}");
        // Both the empty config and the null one give the shared AnalyticsTracker singleton.
        assertSame(AnalyticsTracker.getInstance(), app.createAnalytics());
        app.configs = null;
        assertSame(AnalyticsTracker.getInstance(), app.createAnalytics());
    }

    @Test
    public void aChangedServedConfigIsStoredParsedAndHandedToTheListener() {
        final Application app = app();
        // Waits for the background fetch to replace configs with the served v2/ server.
        await(() -> app.configs.optString("server").endsWith("v2/"));
        // A fresh ConfigManager over the bundled kit_config resource reads back the stored text,
        // which shows the served value was saved and not only parsed.
        assertEquals(SERVED, new ConfigManager(app, com.calvinor.android.common.R.raw.kit_config).getValue());
        // AdUtils builds ad config URLs from the served server, then adconfig/, then the id.
        assertEquals(SERVER + "v2/adconfig/id", AdUtils.buildConfigUrl(app, "id"));
    }

    @Test
    public void anUnchangedOrUnreachableConfigFiresNothing() {
        final Application app = app();
        await(() -> app.configs.optString("server").endsWith("v2/"));
        final List<String> changes = new ArrayList<String>();
        ConfigManager.Listener recorder = value -> changes.add(value);

        // The next start fetches the same text.
        app.onCreate();
        app.configManager.listener = recorder;
        settle(0);
        // The fetched text equals the stored one, so no change fires.
        assertTrue(changes.isEmpty());

        // A stored config whose server can't be reached is kept.
        String unreachable = "{\"server\": \"http://localhost:1/\"}";
        app.configManager.setValue(unreachable);
        app.onCreate();
        app.configManager.listener = recorder;
        settle(0);
        assertTrue(changes.isEmpty());
        // A failed fetch leaves both the stored value and the parsed configs in place.
        assertEquals(unreachable, app.configManager.getValue());
        assertNotNull(app.configs);
    }
}
