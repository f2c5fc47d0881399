// Stand-in for the Google Mobile Ads SDK: there is no ad server here. Banner callbacks; the
// stand-in AdView never calls them.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
