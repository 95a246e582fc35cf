package com.google.android.gms.ads;

/** Plain stand-in for the ad listener (ad services are not rebuilt here): every callback is empty. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
