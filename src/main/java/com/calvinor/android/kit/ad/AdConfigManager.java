/*
 * Fetches and caches an app's ad configuration and per-nid ad lists. refreshConfig takes the
 * config JSON from SharedPreferences keyed by appId, or from the network. parseConfig splits that
 * JSON into display settings plus banner, full-screen and native ration lists with summed weights,
 * and other classes in the package read those lists directly. loadRationList serves AdData for one
 * nid from a static LRU cache and refills it with at most one request per minute, a limit shared
 * by all instances through static fields. Network and parse failures are swallowed and surface
 * only as null or false results.
 */
package com.calvinor.android.kit.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.LruCache;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import com.calvinor.android.kit.ad.model.AdData;
import com.calvinor.android.kit.ad.model.AdSettings;
import com.calvinor.android.kit.ad.model.CacheEntry;
import com.calvinor.android.kit.ad.model.Ration;
import com.calvinor.android.kit.ad.util.AdUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdConfigManager {
    // 6 hours
    private static long cacheTtl = 21600000L;
    /**
     * Shared by every instance and keyed by nid. It is created on the first successful ad-list
     * fetch with room for three entries, after which LruCache evicts the least recently used nid.
     */
    public static LruCache<String, CacheEntry> rationCache;
    private AdSettings config;

    /**
     * Banner, full-screen and native lists are rebuilt together by parseRations, and each ration
     * lands in at most one of them.
     */
    List<Ration> rations;
    /**
     * Read directly by InterstitialAdLoader, which walks it by index as ads fail.
     */
    List<Ration> fullScreenRations;
    private List<Ration> nativeRations;
    /**
     * Static, so the one-minute fetch limit in loadRationList applies across all instances and all
     * nids.
     */
    public static long lastFetchTime;

    /**
     * Sum of ration weights per kind, reset to zero at the start of every parseRations; getConfig
     * treats a non-positive banner total as no usable config.
     */
    double bannerWeight = 0;
    private double interstitialWeight = 0;
    private double nativeWeight = 0;

    WeakReference<Context> contextRef;
    public String appId;
    /**
     * Captured once from the default locale at construction.
     */
    public String locale;

    public AdConfigManager(WeakReference<Context> contextRef, String appId) {
        this.contextRef = contextRef;
        this.appId = appId;
        locale = Locale.getDefault().toString();
    }

    /**
     * Returns null until a parse has produced banner rations with a positive total weight. For
     * example, two banner rations of weight 0 give bannerWeight 0 and a null result, even though
     * config is set.
     */
    public final AdSettings getConfig() {
        if (bannerWeight <= 0) {
            return null;
        }
        return config;
    }

    /**
     * A cached entry for nid is served when it is non-empty and not expired. An expired entry is
     * removed before falling through to the network.
     */
    public final AdData loadRationList(final String nid) {
        if (rationCache != null) {
            CacheEntry entry = rationCache.get(nid);
            if (entry != null && !entry.isEmpty()) {
                if (!entry.isExpired()) {
                    return entry.pickAd();
                } else {
                    rationCache.remove(nid);
                }
            }
        }

        // at most one network fetch per minute
        if (System.currentTimeMillis() - lastFetchTime < 1000 * 60) {
            return null;
        }
        // The time is stamped before the request, so a failed or empty fetch also blocks retries.
        // A fetch at t=0 that fails makes a call at t=30s return null without trying, and a call
        // at t=61s fetches again.
        lastFetchTime = System.currentTimeMillis();

        HttpClient httpClient = AdUtils.createHttpClient(contextRef);

        try {
            final Context ctx = contextRef.get();
            if (ctx != null) {
                String param = AdUtils.buildAdUrl(ctx, appId, nid, "");
                HttpGet get = new HttpGet(param);
                HttpEntity response = httpClient.execute(get).getEntity();
                if (response != null) {
                    String str = readStream(response.getContent());
                    List<AdData> list = parseAdList(str);
                    // Nothing is cached for an empty or unparsable response, so the next call
                    // after the minute window fetches again.
                    if (list == null || list.size() == 0) {
                        return null;
                    }

                    if (rationCache == null) {
                        rationCache = new LruCache<String, CacheEntry>(3);
                    }

                    CacheEntry entry = new CacheEntry();
                    entry.ads = list;
                    entry.timestamp = System.currentTimeMillis();
                    rationCache.put(nid, entry);
                }
            }
        } catch (Exception e) {
        }

        // Re-reads the cache after the fetch so a freshly stored entry is served; if the request
        // failed, this finds nothing and returns null.
        if (rationCache != null) {
            CacheEntry entry = rationCache.get(nid);
            if (entry != null && !entry.isEmpty()) {
                if (!entry.isExpired()) {
                    return entry.pickAd();
                } else {
                    rationCache.remove(nid);
                }
            }
        }
        return null;
    }

    /**
     * Chooses among three paths. A fresh saved config is parsed and used; a stale one is parsed
     * now and refetched on a new thread. With nothing saved, the config is fetched synchronously
     * on the calling thread.
     */
    public final void refreshConfig() {
        final Context ctx;
        final SharedPreferences sp;
        final String cachedConfig;
        final boolean isCacheValid;
        {
            ctx = this.contextRef.get();
            if (ctx == null) {
                return;
            }

            sp = ctx.getSharedPreferences(this.appId, Context.MODE_PRIVATE);
            cachedConfig = sp.getString("config", null);
            long cacheTimestamp = sp.getLong("timestamp", -1);
            // Valid means a non-empty saved string other than the text null, a TTL not disabled by
            // -1, and an age below cacheTtl: saved at T, it is valid until T + cacheTtl. A missing
            // timestamp reads as -1, so such a copy always counts as stale.
            isCacheValid = cachedConfig != null && !cachedConfig.equals("null") && cachedConfig.length() != 0
                    && (cacheTtl != -1) && (System.currentTimeMillis() < (cacheTimestamp + cacheTtl));
        }

        if (!isCacheValid && cachedConfig != null) {
            // The stale copy is parsed before the refetch starts, so it never overwrites the
            // fresh config or mixes with its parse.
            parseConfig(cachedConfig);

            // The background refresh later replaces config and the ration lists from the network
            // and, on success, rewrites the saved copy.
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    AdConfigManager.this.asyncUpdateConfig();
                }
            }).start();

            return;
        }

        if (isCacheValid) {
            parseConfig(cachedConfig);
            return;
        }

        {
            String str = null;
            boolean success = false;
            HttpClient httpClient = AdUtils.createHttpClient(this.contextRef);
            String param = AdUtils.buildConfigUrl(ctx, this.appId);

            if (param != null && param.length() != 0) {
                HttpGet get = new HttpGet(param);
                try {
                    HttpEntity response = httpClient.execute(get).getEntity();
                    if (response != null) {
                        str = readStream(response.getContent());
                        success = true;
                    }
                } catch (Exception e) {
                    success = false;
                }
            }

            // str is null when the request failed; parseConfig then returns false and leaves the
            // current config alone.
            boolean b = parseConfig(str);
            // Only a response that was both fetched and fully parsed is saved. A malformed reply
            // is never persisted, and the old copy keeps its timestamp.
            if (success && b) {
                SharedPreferences.Editor edit = sp.edit();
                edit.putString("config", str);
                edit.putLong("timestamp", System.currentTimeMillis());
                edit.commit();
            }
        }
    }

    /**
     * Performs the same fetch, parse and save steps as the synchronous branch of refreshConfig,
     * run from the thread that method starts. Its parse replaces the fields set from the stale
     * copy.
     */
    final void asyncUpdateConfig() {
        Context ctx = this.contextRef.get();
        if (ctx == null) {
            return;
        }
        SharedPreferences sp = ctx.getSharedPreferences(this.appId, Context.MODE_PRIVATE);

        String str = null;
        boolean success = false;
        HttpClient httpClient = AdUtils.createHttpClient(this.contextRef);
        String param = AdUtils.buildConfigUrl(ctx, this.appId);

        if (param != null && param.length() != 0) {
            HttpGet get = new HttpGet(param);
            try {
                HttpEntity response = httpClient.execute(get).getEntity();
                if (response != null) {
                    str = readStream(response.getContent());
                    success = true;
                }
            } catch (Exception e) {
                success = false;
            }
        }

        boolean b = parseConfig(str);
        if (success && b) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putString("config", str);
            edit.putLong("timestamp", System.currentTimeMillis());
            edit.commit();
        }
    }

    // Returns null when reading or closing the stream fails.
    static String readStream(InputStream stream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream), 8192);
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // Every line gets a trailing newline, so CRLF input is normalized: a\r\nb becomes
                // a\nb\n.
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                return null;
            }
        }
        return sb.toString();
    }

    /**
     * Needs both an extra object and a rations array, and returns true only when both parse.
     * parseExtra runs first and always replaces config; if rations is then missing, the
     * JSONException resets config to defaults while the ration lists keep their previous contents.
     * Null or the text null returns false with nothing changed.
     */
    final boolean parseConfig(final String str) {
        if (str != null && !str.equals("null")) {
            try {
                JSONObject json = new JSONObject(str);
                boolean extraParsed = parseExtra(json.getJSONObject("extra"));
                boolean rationsParsed = parseRations(json.getJSONArray("rations"));
                return extraParsed && rationsParsed;
            } catch (JSONException | NullPointerException e) {
                this.config = new AdSettings();
            }
        }

        return false;
    }

    /**
     * Builds a fresh AdSettings and assigns it even when an exception stops it partway, so config
     * never keeps values from an earlier parse.
     */
    private boolean parseExtra(JSONObject extra) {
        AdSettings as = new AdSettings();
        boolean success = false;

        try {
            // optInt and optLong give 0 for absent keys.
            as.cycleTime = extra.optInt("cycle_time");
            as.locationOn = extra.optInt("location_on");
            as.timeout = extra.optLong("timeout");

            // Floors the cycle time at 10: an absent or 0 value becomes 10, while 30 stays 30.
            if (as.cycleTime < 10) {
                as.cycleTime = 10;
            }

            JSONObject c = extra.optJSONObject("background_color_rgb");
            if (c != null) {
                as.backgroundRed = c.optInt("red");
                as.backgroundGreen = c.optInt("green");
                as.backgroundBlue = c.optInt("blue");
                // alpha is scaled by 255, so 1 gives 255 and 0 gives 0.
                as.backgroundAlpha = c.optInt("alpha") * 255;
            }

            c = extra.optJSONObject("text_color_rgb");
            if (c != null) {
                as.textRed = c.optInt("red");
                as.textGreen = c.optInt("green");
                as.textBlue = c.optInt("blue");
                as.textAlpha = c.optInt("alpha") * 255;
            }

            success = true;
        } catch (Exception e) {
            success = false;
        }

        this.config = as;
        return success;
    }

    private boolean parseRations(final JSONArray rationsList) {
        List<Ration> list = new ArrayList<Ration>();
        List<Ration> listFullScreen = new ArrayList<Ration>();
        List<Ration> listNative = new ArrayList<Ration>();
        boolean success = false;

        // Weights are zeroed before the loop so each parse sums only its own array.
        bannerWeight = 0;
        interstitialWeight = 0;
        nativeWeight = 0;

        try {
            for (int i = 0; i < rationsList.length(); i++) {
                JSONObject json = rationsList.getJSONObject(i);
                if (json == null) {
                    continue;
                }

                Ration ration = new Ration();
                ration.nid = json.optString("nid");
                ration.type = json.optInt("type");
                ration.name = json.optString("nname");
                ration.weight = json.optInt("weight");
                ration.priority = json.optInt("priority");
                if (ration.nid == null) {
                    ration.nid = "";
                }
                if (ration.name == null) {
                    ration.name = "";
                }
                ration.key = json.optString("key");
                ration.key2 = json.optString("key2");
                ration.key3 = json.optString("key3");

                // Each ration joins the first matching kind; a ration of no known kind is dropped
                // and adds no weight.
                if (AdUtils.isBannerType(ration.type)) {
                    bannerWeight += ration.weight;
                    list.add(ration);
                } else if (AdUtils.isFullScreenType(ration.type)) {
                    listFullScreen.add(ration);
                    interstitialWeight += ration.weight;
                } else if (AdUtils.isNativeType(ration.type)) {
                    listNative.add(ration);
                    nativeWeight += ration.weight;
                }
            }

            success = true;
        } catch (JSONException e) {
            success = false;
        }

        // Sorting and publishing happen even after a JSONException. The lists then hold the
        // rations read before the failure, and the weights match them.
        Collections.sort(list);
        Collections.sort(listFullScreen);
        Collections.sort(listNative);
        rations = list;
        fullScreenRations = listFullScreen;
        nativeRations = listNative;

        return success;
    }

    /**
     * Each element needs an integer ad_type and string redirect_url and ad_text; img_url is
     * optional. A bad element is skipped on its own, so an array of one valid element and one
     * holding only ad_type yields one AdData. An unparsable string yields none.
     */
    private static List<AdData> parseAdList(final String str) {
        List<AdData> list = new ArrayList<AdData>();

        try {
            JSONArray json = new JSONArray(str);
            JSONObject json2 = null;
            AdData data = null;

            for (int i = 0; i < json.length(); i++) {
                try {
                    data = new AdData();
                    json2 = json.getJSONObject(i);

                    data.adType = json2.getInt("ad_type");
                    data.imgUrl = json2.optString("img_url");
                    data.redirectUrl = json2.getString("redirect_url");
                    data.adText = json2.getString("ad_text");

                    list.add(data);
                } catch (Exception e) {
                    continue;
                }
            }
        } catch (Exception e) {
        }

        // No usable ads gives null rather than an empty list.
        return list.size() == 0 ? null : list;
    }

}
