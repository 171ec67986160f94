// A plain stand-in for the Google Mobile Ads SDK's InterstitialAd: it shows nothing, logs its loads
// and shows, and answers the listener later on the main thread, as the SDK does.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        Log.i(MobileAds.TAG, "load interstitial " + adUnitId);
        // Always succeeds; the SDK may call onAdFailedToLoad.
        main.post(() -> {
            if (listener != null) {
                listener.onAdLoaded();
            }
        });
    }

    public void show() {
        Log.i(MobileAds.TAG, "show interstitial " + adUnitId);
        // Closes at once; the SDK waits for the user.
        main.post(() -> {
            if (listener != null) {
                listener.onAdClosed();
            }
        });
    }
}
