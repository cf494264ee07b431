/*
 * Handles interstitial loading. A loaded ad gets the shared content listener attached and is
 * stored on MainActivity, while a failed load clears that field.
 */
package common;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.quanetra.muslimprayer.MainActivity;

public class AdLoadListener extends InterstitialAdLoadCallback {
  private final MainActivity activity;
  private final AdContentListener contentListener;

  public AdLoadListener(MainActivity activity, AdContentListener contentListener) {
    this.activity = activity;
    this.contentListener = contentListener;
  }

  @Override
  public void onAdLoaded(InterstitialAd ad) {
    // The content callback is attached before the ad is published, so the field is cleared when
    // the ad is later dismissed.
    ad.setFullScreenContentCallback(contentListener);
    activity.interstitialAd = ad;
  }

  @Override
  public void onAdFailedToLoad(LoadAdError error) {
    // Leaving null lets the activity tell a missing ad apart from one that is ready.
    activity.interstitialAd = null;
  }
}
