package com.millennialmedia;

import android.content.Context;

/** Plain stand-in for the Millennial Media SDK (ad services are not rebuilt here): nothing to set up. */
public class MMSDK {

    /**
     * Empty here; no SDK setup takes place.
     */
    public static void initialize(Context context) {
    }
}
