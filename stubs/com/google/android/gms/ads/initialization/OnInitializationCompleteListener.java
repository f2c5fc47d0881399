// Stand-in for the Google Mobile Ads SDK: there is no ad server here. Callback of
// MobileAds.initialize.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
