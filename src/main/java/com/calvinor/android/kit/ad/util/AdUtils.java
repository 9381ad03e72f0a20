/*
 * Keeps the ad backend's base address in a static field set from the app's config text and builds
 * the config and ad URLs from it; both builders give null until setConfig finds a server. Also
 * classifies the numeric ration type codes and makes an HTTP client with fixed timeouts.
 */
package com.calvinor.android.kit.ad.util;

import android.content.Context;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * The ad backend's addresses, taken from the app's config, and the ration types.
 */
public final class AdUtils {

    /**
     * The house banner, whose ads loadRationList serves.
     */
    public static final int TYPE_HOUSE = 9;

    public static final int TYPE_NATIVE = 100;

    public static final int TYPE_BAIDU_INTERSTITIAL = 203;

    public static final int TYPE_GDT_INTERSTITIAL = 204;

    /**
     * Volatile because setConfig and the URL builders may run on different threads; each builder
     * reads it once into a local, so a single call sees a single value.
     */
    private static volatile String server;

    private AdUtils() {
    }

    /**
     * Takes the backend's base address, "server", from the config text; none when it has none or
     * doesn't parse.
     */
    public static void setConfig(String config) {
        String value = null;
        try {
            value = new JSONObject(config).optString("server", null);
        } catch (Exception e) {
        }
        // Assigned even when null, so a config without a server clears any address set earlier.
        server = value;
    }

    public static HttpClient createHttpClient(WeakReference<Context> contextRef) {
        HttpParams params = new BasicHttpParams();
        // Timeouts are in milliseconds: 6 s to connect and 12 s of waiting for data.
        HttpConnectionParams.setConnectionTimeout(params, 6000);
        HttpConnectionParams.setSoTimeout(params, 12000);
        return new DefaultHttpClient(params);
    }

    /**
     * Null while no server is set.
     */
    public static String buildConfigUrl(Context context, String appId) {
        String base = server;
        return base == null ? null : base + "adconfig/" + appId;
    }

    /**
     * Null while no server is set.
     */
    public static String buildAdUrl(Context context, String appId, String nid, String extra) {
        String base = server;
        // The extra suffix is appended as is, straight after the nid, so it must carry its own
        // separator; base, appId "a", nid "7" and an empty extra give base followed by ads/a/7.
        return base == null ? null : base + "ads/" + appId + "/" + nid + extra;
    }

    public static boolean isBannerType(int type) {
        return type == TYPE_HOUSE;
    }

    public static boolean isFullScreenType(int type) {
        return type == TYPE_BAIDU_INTERSTITIAL || type == TYPE_GDT_INTERSTITIAL;
    }

    public static boolean isNativeType(int type) {
        return type == TYPE_NATIVE;
    }

    /**
     * Any code outside the four named types maps to "unknown".
     */
    public static String getTypeName(int type) {
        switch (type) {
            case TYPE_HOUSE:
                return "house";
            case TYPE_NATIVE:
                return "native";
            case TYPE_BAIDU_INTERSTITIAL:
                return "baidu";
            case TYPE_GDT_INTERSTITIAL:
                return "gdt";
            default:
                return "unknown";
        }
    }
}
