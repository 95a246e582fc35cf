package com.millennialmedia;

import android.content.Context;
import android.util.Log;

/**
 * Plain stand-in for the Millennial Media interstitial (ad services are not rebuilt here):
 * loading needs no network, and showing only logs.
 */
public class InterstitialAd {

    private final String placementId;
    private boolean ready;

    private InterstitialAd(String placementId) {
        this.placementId = placementId;
    }

    public static InterstitialAd createInstance(String placementId) throws MMException {
        return new InterstitialAd(placementId);
    }

    public void load(Context context, Object options) {
        // Ready at once; options are ignored.
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }

    public void show(Context context) throws MMException {
        Log.i("MMInterstitialAd", "shown: " + placementId);
    }
}
