/*
 * Shows one full-screen interstitial ad and then closes. onCreate hides the title bar, goes full
 * screen, checks for a network, starts the ads SDK and requests an ad. The load callback stores
 * the ad, attaches a content callback and shows it. Every ending path calls finish, so the screen
 * never stays open without an ad: no network, a failed load, a failed show, a dismissal, a click,
 * or an exception.
 */
package com.norvador.android.todo;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class AdActivity extends Activity {

    /**
     * Set only after a successful load and cleared again on dismissal, failed show or failed load.
     */
    private  InterstitialAd interstitialAds = null;
    /**
     * A new instance starts false, so the title feature is requested once per creation, before any
     * content is set.
     */
    boolean isNoTitleCalled = false;

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    try {
      if(!isNoTitleCalled) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        isNoTitleCalled = true;
      }
      // Set before the ad appears, so no status bar shows behind or around it.
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
              WindowManager.LayoutParams.FLAG_FULLSCREEN);
      // Without a connection no ad can load, so the activity ends at once; the return skips the
      // SDK setup.
      if(!isNetworkAvailable()){
        Log.i("Tag","No Network Available");
        finish();
        return;
      }

        // The callback is empty, and the load below does not wait for initialization to finish.
        MobileAds.initialize(getBaseContext(),initializationStatus -> {

        });

        AdRequest adRequest = new AdRequest.Builder().build();

        // The ad unit comes from a string resource. The callbacks fire later, after onCreate has
        // returned.
        InterstitialAd.load(this, getString(R.string.interstitial_ad_id), adRequest,
                new InterstitialAdLoadCallback() {
                  @Override
                  public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    // The interstitialAds reference will be null until
                    // an ad is loaded.
                    interstitialAds = interstitialAd;
                    interstitialAds.setFullScreenContentCallback(new FullScreenContentCallback() {
                      @Override
                      public void onAdClicked() {
                        // Called when a click is recorded for an ad.
                        Log.d("TAG", "Ad was clicked.");
                        // A click also ends the activity, so the user does not return to a blank
                        // screen.
                        finish();
                      }

                      @Override
                      public void onAdDismissedFullScreenContent() {
                        // Called when ad is dismissed.
                        // Set the ad reference to null so you don't show the ad a second time.
                        Log.d("TAG", "Ad dismissed fullscreen content.");
                        interstitialAds = null;
                        finish();

                      }

                      @Override
                      public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when ad fails to show.
                        Log.e("TAG", "Ad failed to show fullscreen content.");
                        interstitialAds = null;
                        finish();
                      }

                      @Override
                      public void onAdImpression() {
                        // Called when an impression is recorded for an ad.
                        Log.d("TAG", "Ad recorded an impression.");
                      }

                      @Override
                      public void onAdShowedFullScreenContent() {
                        // Called when ad is shown.
                        Log.d("TAG", "Ad showed fullscreen content.");
                      }
                    });
                    Log.i("TAG", "onAdLoaded");
                    // Checks the callback parameter, which was just copied into the field.
                    if(interstitialAd != null) interstitialAds.show(AdActivity.this);
                  }

                  @Override
                  public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    Log.d("TAG", loadAdError.toString());
                    interstitialAds = null;
                    // Nothing else would close the activity after a failed load.
                    finish();
                  }
                });


    }catch (Exception e){
      // Nothing is left to end the screen when the load could not be started.
      finish();
    }
  }

  private boolean isNetworkAvailable(){
    ConnectivityManager connectivityManager = (ConnectivityManager)
            getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    // A null result means no active network; a network that is still connecting counts as
    // available.
    return networkInfo != null &&
            networkInfo.isConnectedOrConnecting();
  }
}
