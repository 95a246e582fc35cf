package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plain stand-in for the ad banner (ad services are not rebuilt here): it shows nothing, fetches
 * nothing, and reports each load to its listener as loaded.
 */
public class AdView extends View {

    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        // Reports loaded at once, unlike the real banner's network fetch.
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }
}
