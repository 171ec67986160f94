// A plain stand-in for the Google Mobile Ads SDK's AdSize; no ads are served.
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * Carries no size, unlike the SDK's 320x50 BANNER.
     */
    public static final AdSize BANNER = new AdSize();
}
