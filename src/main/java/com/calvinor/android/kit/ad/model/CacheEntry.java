/*
 * Holds a ration's fetched ads with the time they were stored, judged stale after an hour and
 * picked from at random.
 */
package com.calvinor.android.kit.ad.model;

import java.util.List;
import java.util.Random;

/**
 * A ration's fetched ad list, kept for an hour.
 */
public final class CacheEntry {
    static final long TTL = 60 * 60 * 1000;
    private static final Random random = new Random();

    public List<AdData> ads;
    public long timestamp;

    public boolean isEmpty() {
        return ads == null || ads.isEmpty();
    }

    public boolean isExpired() {
        // Example: stored at t and checked at t plus 3,600,000 ms counts as expired, since the
        // boundary itself is stale.
        return System.currentTimeMillis() - timestamp >= TTL;
    }

    /**
     * One of the ads at random, so that rotation varies them.
     */
    public AdData pickAd() {
        // Throws on a null or empty list, so callers check isEmpty first.
        return ads.get(random.nextInt(ads.size()));
    }
}
