/*
 * Offers ad loading and reset calls whose bodies are empty, so calling them has no effect and the
 * given layout is left untouched.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this build: no ad is loaded and the ad layout
 * stays empty.
 */
final class AdHelper {

    private AdHelper() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    static void reset() {
    }
}
