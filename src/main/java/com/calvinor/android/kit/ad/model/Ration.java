/*
 * One configured ad source, with a weight for the weighted draw and a priority that alone decides
 * comparison.
 */
package com.calvinor.android.kit.ad.model;

/**
 * One ad source of the config. Rations sort by priority, lowest first.
 */
public final class Ration implements Comparable<Ration> {
    public String nid;
    public int type;
    public String name;
    public int weight;
    public int priority;
    public String key;
    public String key2;
    public String key3;

    @Override
    public int compareTo(Ration other) {
        // Integer.compare avoids the overflow that subtracting priorities could cause; rations of
        // equal priority compare as equal, so a stable sort keeps their order.
        return Integer.compare(priority, other.priority);
    }
}
