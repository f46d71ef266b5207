// Stand-in for the ad banner of Google Mobile Ads, which is not served here and whose ad service
// is not rebuilt: an empty container that takes an ad request and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdRequest adRequest;

    public AdView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void loadAd(AdRequest adRequest) {
        this.adRequest = adRequest;
    }

}
