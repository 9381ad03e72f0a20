/*
 * Exercises the shared HttpClientWrapper against the class backend. It checks how fetchString
 * picks a charset and that any non-200 or failed request yields null. It also checks that
 * fetchBytes returns the whole body and gives nothing for a cancelled AsyncTask, and that repeated
 * error responses don't exhaust the connection pool. Two files holding the single character é are
 * written for the charset cases.
 */
package com.calvinor.android.common.http;

import static com.calvinor.android.TestSupport.SERVER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.AsyncTask;

import com.calvinor.android.TestSupport;

import java.io.File;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpClientWrapperTest {

    // The stand-in names charset=utf-8 for text, and no charset for .png paths.
    @ClassRule
    public static final ExternalResource backend = TestSupport.backend(data -> {
        // The same text under a .png name is served without a charset, so the caller's charset
        // decides.
        TestSupport.write(data, "t/text", "\u00e9");
        TestSupport.write(data, "t/bare.png", "\u00e9");
    });

    private static HttpClientWrapper http() {
        return HttpClientWrapper.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void fetchStringChoosesTheCharsetAndGivesNullOnAnyFailure() {
        HttpClientWrapper http = http();
        // The response's charset wins over the given one, which wins over ISO-8859-1.
        assertEquals("\u00e9", http.fetchString(SERVER + "t/text", "ISO-8859-1"));
        assertEquals("\u00e9", http.fetchString(SERVER + "t/bare.png", "UTF-8"));
        // With no charset anywhere, the two UTF-8 bytes of é are read as ISO-8859-1 and become two
        // characters.
        assertEquals("\u00c3\u00a9", http.fetchString(SERVER + "t/bare.png", null));
        // Status 200 only; an unreachable host and a bad address give null too.
        assertNull(http.fetchString(SERVER + "missing", "UTF-8"));
        assertNull(http.fetchString("http://localhost:1/", "UTF-8"));
        assertNull(http.fetchString("not a url", "UTF-8"));
    }

    @Test
    public void fetchBytesGivesTheWholeBodyFor200OnlyAndNothingOnceCancelled() throws Exception {
        HttpClientWrapper http = http();
        String image = SERVER + "img/banner.png";
        // The body must match the file on disk byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/backend/data/img/banner.png").toPath()), http.fetchBytes(image, null));
        assertNull(http.fetchBytes(SERVER + "missing", null));

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        };
        // cancel(false) marks the task cancelled without running it, and fetchBytes must then give
        // null.
        task.cancel(false);
        assertNull(http.fetchBytes(image, task));
    }

    // The pool holds ten connections; a response that keeps its connection makes later fetches wait.
    @Test(timeout = 60000)
    public void responsesOtherThan200ReleaseTheirConnections() {
        HttpClientWrapper http = http();
        // Ten 404s, one per pooled connection. If any of them kept its connection, the next fetch
        // would block until the 60 s timeout failed the test.
        for (int i = 0; i < 10; i++) {
            assertNull(http.fetchString(SERVER + "missing", "UTF-8"));
        }
        assertEquals("\u00e9", http.fetchString(SERVER + "t/text", null));
        for (int i = 0; i < 10; i++) {
            assertNull(http.fetchBytes(SERVER + "missing", null));
        }
        // é is two bytes in UTF-8, so the raw body is 2 long.
        assertEquals(2, http.fetchBytes(SERVER + "t/text", null).length);
    }
}
