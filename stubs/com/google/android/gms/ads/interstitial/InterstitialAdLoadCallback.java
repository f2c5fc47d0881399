// Stand-in for the Google Mobile Ads SDK: there is no ad server here. Result of
// InterstitialAd.load; only onAdFailedToLoad is ever called.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
