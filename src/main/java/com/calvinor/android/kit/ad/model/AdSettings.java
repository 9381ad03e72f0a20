/*
 * Plain holder for rotation and colour settings; the defaults give a 10 second cycle, opaque black
 * text and a fully transparent black background.
 */
package com.calvinor.android.kit.ad.model;

/**
 * The config's "extra": rotation time in seconds and the banner's colours.
 */
public final class AdSettings {
    public int cycleTime = 10;
    public int locationOn;
    public long timeout;

    public int backgroundRed;
    public int backgroundGreen;
    public int backgroundBlue;
    public int backgroundAlpha;

    public int textRed;
    public int textGreen;
    public int textBlue;
    public int textAlpha = 255;
}
