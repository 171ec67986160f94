// A plain stand-in for the Google Mobile Ads SDK's AdListener; no ads are served.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
