/*
 * Helpers for Robolectric tests that run the app against a local backend server. Each test class
 * gets its own temporary copy of the sample backend data, changed by that class and served while
 * it runs. Because the app works on background threads and posts back to a paused main looper,
 * await and settle alternate real sleeps with advancing that looper. Other helpers read the logged
 * analytics calls and the dialog showing now.
 */
package com.calvinor.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import backend.BackendServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** What the tests share: the backend stand-in on a copy of its sample data, and the loopers. */
public final class TestSupport {

    /**
     * Ends with a slash, matching how the app joins its server address with paths such as config.
     */
    public static final String SERVER = "http://localhost:" + BackendServer.PORT + "/";

    /** A fresh copy of the backend's sample data, which a test may change. */
    public static File sampleData() throws IOException {
        // Relative to the working directory, so tests must run from the directory that holds
        // stubs.
        Path from = Paths.get("stubs/backend/data");
        Path to = Files.createTempDirectory("backend");
        try (Stream<Path> paths = Files.walk(from)) {
            // The walk lists each directory before its contents, so every parent exists before
            // files are copied into it.
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Relativizing to a string and resolving it again rebuilds each path under the
                // temporary root.
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
        return to.toFile();
    }

    /** What a test class changes in its copy of the sample data. */
    public interface DataChange {
        void apply(File data) throws IOException;
    }

    /** Runs the backend stand-in for a test class, on a copy of the sample data with the change made. */
    public static ExternalResource backend(final DataChange change) {
        return new ExternalResource() {
            private BackendServer server;

            @Override
            protected void before() throws IOException {
                File data = sampleData();
                // The change is made before the server starts, so the server only ever serves the
                // changed data.
                change.apply(data);
                server = BackendServer.start(data, BackendServer.PORT);
            }

            @Override
            protected void after() {
                server.stop();
            }
        };
    }

    public static void write(File data, String path, String text) throws IOException {
        File file = new File(data, path);
        // Missing parent directories are created so a test can add files at new paths; an existing
        // file is replaced.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Runs the main looper a frame at a time while background threads work, until the condition
     * holds (5 s at most).
     */
    public static void await(BooleanSupplier condition) {
        // Each pass sleeps 20 ms of real time for background threads, then advances the main
        // looper by 16 ms; 250 passes of sleep give the bound.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            pause(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // The condition is checked once more after the loop, so success on the last pass still
        // counts.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Lets background threads finish what they started, then runs the main looper for the app's ms. */
    public static void settle(long ms) {
        // A fixed 300 ms of real time lets workers post their results; the looper then runs queued
        // and delayed tasks that fall due within ms.
        pause(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Turned into an error so that an interrupted wait fails the test.
            throw new AssertionError(e);
        }
    }

    /** What the analytics stand-in logged. */
    public static List<String> analytics() {
        List<String> logged = new ArrayList<String>();
        // Collects, in log order, the messages logged under the tag the analytics code writes
        // with.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
            logged.add(item.msg);
        }
        return logged;
    }

    /** The dialog that shows now, or null. */
    public static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only one that is showing is returned.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static String dialogTitle(Dialog dialog) {
        // Reads the AppCompat alert's title view, so this works only for support-library alert
        // dialogs.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }
}
