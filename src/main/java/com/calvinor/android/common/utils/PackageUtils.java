/*
 * Reads the installed version code from the package manager and maps any failure to 0, so callers
 * can compare codes without handling exceptions.
 */
package com.calvinor.android.common.utils;

import android.content.Context;

public final class PackageUtils {

    private PackageUtils() {
    }

    /**
     * The installed version code, or 0 when the package can't be read.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }
}
