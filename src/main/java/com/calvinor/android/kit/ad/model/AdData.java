/*
 * Plain holder for one ad: its type code, image and link addresses, and the text shown beside the
 * image.
 */
package com.calvinor.android.kit.ad.model;

/**
 * One house ad of a ration's ad list.
 */
public final class AdData {
    public int adType;
    public String imgUrl;
    public String redirectUrl;
    public String adText;
}
