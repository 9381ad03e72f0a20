/*
 * Covers the three launch-time dialogs of MainActivity: the changelog after an upgrade, the rate
 * prompt and a message served by the backend. Changelog and rate state live in the default
 * SharedPreferences. The tests set them before each start and read them after each answer. The
 * message test runs its own BackendServer on the sample data and checks two things: the message
 * shows only once, and destroying an activity drops exactly one registered broadcast receiver.
 */
package com.calvinor.android.bjmetro;

import static com.calvinor.android.TestSupport.await;
import static com.calvinor.android.TestSupport.dialogTitle;
import static com.calvinor.android.TestSupport.settle;
import static com.calvinor.android.TestSupport.showingDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.calvinor.android.TestSupport;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** Jobs 7, 8 and 9: the changelog, the rate prompt and system messages. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Bound to the test Application, so values written here are the ones MainActivity reads on
     * start.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts the app with the given launches counted before, and answers the rate prompt with the button. */
    private MainActivity answerRatePrompt(int launches, int button) {
        // commit writes synchronously, so the count is in place before the activity starts.
        prefs.edit().putInt("KEY_RATE_LAUNCHES", launches).commit();
        MainActivity activity = start();
        // 1.5 s of looper time lets the delayed rate prompt appear before the test looks for it.
        settle(1500);
        AlertDialog dialog = (AlertDialog) showingDialog();
        assertEquals("Rate Metro Map", dialogTitle(dialog));
        dialog.getButton(button).performClick();
        // settle(0) runs the click's handlers, so the prefs reflect the answer before the caller
        // reads them.
        settle(0);
        return activity;
    }

    @Test
    public void theChangelogShowsOnceAfterAnUpgradeAndNotOnAFirstInstall() {
        // A first install has no viewed changelog version stored, so no dialog shows.
        start();
        assertNull(showingDialog());

        // Storing viewed version 1 makes this start count as an upgrade.
        prefs.edit().putInt("KEY_CHANGELOG_VERSION_VIEWED", 1).commit();
        start();
        AlertDialog dialog = (AlertDialog) showingDialog();
        assertEquals("What's new", dialogTitle(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(0);
        assertFalse(dialog.isShowing());

        // Accepting recorded the current version, so the next start shows nothing.
        start();
        assertNull(showingDialog());
    }

    @Test
    public void theRatePromptAsksFromTheFifthLaunchAndKeepsTheAnswer() {
        // With three launches stored, this start is the fourth, so no prompt appears.
        prefs.edit().putInt("KEY_RATE_LAUNCHES", 3).commit();
        start();
        settle(1500);
        assertNull(showingDialog());

        // Later starts the count again.
        answerRatePrompt(4, DialogInterface.BUTTON_NEUTRAL);
        // Later resets the launch count to 0 and leaves KEY_RATE_DONE false, so the counting
        // starts over.
        assertEquals(0, prefs.getInt("KEY_RATE_LAUNCHES", -1));
        assertFalse(prefs.getBoolean("KEY_RATE_DONE", false));

        // Sure opens the store page and ends the asking.
        MainActivity activity = answerRatePrompt(4, DialogInterface.BUTTON_POSITIVE);
        // Sure starts a market: link for the app's package.
        assertEquals("market://details?id=com.calvinor.android.bjmetro",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("KEY_RATE_DONE", false));
        start();
        settle(1500);
        assertNull(showingDialog());

        // No ends it too.
        prefs.edit().putBoolean("KEY_RATE_DONE", false).commit();
        answerRatePrompt(4, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs.getBoolean("KEY_RATE_DONE", false));
    }

    @Test
    public void theServedMessageShowsOnceAndItsReceiverGoesWithTheActivity() throws Exception {
        // This test starts its own server on the fixed port with the sample data, which serves the
        // system message.
        BackendServer backend = BackendServer.start(TestSupport.sampleData(), BackendServer.PORT);
        try {
            start();
            await(() -> showingDialog() != null);
            assertEquals("Welcome", dialogTitle(showingDialog()));
            assertEquals("Line 17 now shows on the map.",
                    ((TextView) showingDialog().findViewById(android.R.id.message)).getText().toString());
            showingDialog().dismiss();

            // A second start finds the message already shown, so no dialog appears.
            ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
            settle(0);
            assertNull(showingDialog());

            ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            // The first activity is never destroyed and keeps its receiver. Only the difference is
            // checked, and destroy must remove exactly one.
            int registered = app.getRegisteredReceivers().size();
            next.pause().stop().destroy();
            assertEquals(registered - 1, app.getRegisteredReceivers().size());
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            backend.stop();
        }
    }
}
