/*
 * Builds a default ad request with no extra targeting and loads it into the given banner view.
 */
package com.cyvirix.easydownloader.utils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdHelper {

    public static void requestNewBanner(AdView adView) {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }

}
