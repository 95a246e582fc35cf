package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Plain stand-in for the full-screen ad (ad services are not rebuilt here): loading needs no
 * network, and showing only logs and uses the ad up, so the next show needs a new load.
 */
public class InterstitialAd {

    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        // Loaded at once; the real load is asynchronous.
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.i("InterstitialAd", "shown: " + adUnitId);
        loaded = false;
    }
}
