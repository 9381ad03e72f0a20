/*
 * Closes any Closeable, accepting null and swallowing errors from close, for finally blocks whose
 * stream may never have opened.
 */
package com.calvinor.android.common.utils;

import java.io.Closeable;

public final class IoUtils {

    private IoUtils() {
    }

    /**
     * Closes the stream if there is one, ignoring any error.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }
}
