/*
 * Reads the installed version name and builds a language tag from the device locale; a package
 * that can't be read gives an empty version.
 */
package com.calvinor.android.common.utils;

import android.content.Context;

import java.util.Locale;

public final class AppUtils {

    private AppUtils() {
    }

    /**
     * The installed version name, or an empty string when the package can't be read.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The language of the device's locale, with its country where one is set, as in "zh-CN".
     */
    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String country = locale.getCountry();
        // With an empty country only the language is returned, such as "en".
        return country.length() == 0 ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }
}
