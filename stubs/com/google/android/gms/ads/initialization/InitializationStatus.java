// Stand-in for the Google Mobile Ads SDK: there is no ad server here. The status of an
// initialization that did nothing; the app reads none of it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
