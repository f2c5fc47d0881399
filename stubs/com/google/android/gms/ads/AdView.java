// Stand-in for the Google Mobile Ads SDK: there is no ad server here. The banner view from
// ad_layout; loadAd never gets an ad, so onAdLoaded is never called and the app keeps it hidden.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        // No ad server: nothing is loaded and adListener is not called.
    }
}
