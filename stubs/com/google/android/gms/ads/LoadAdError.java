// Stand-in for the Google Mobile Ads SDK: there is no ad server here. The error every
// InterstitialAd.load reports.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
