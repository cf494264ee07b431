/*
 * Handles full-screen content events by clearing MainActivity's interstitialAd field both when a
 * shown ad is dismissed and when it fails to show.
 */
package common;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.quanetra.muslimprayer.MainActivity;

// Forgets a shown interstitial, so that a new one is loaded.
public class AdContentListener extends FullScreenContentCallback {
  private final MainActivity activity;

  public AdContentListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onAdDismissedFullScreenContent() {
    activity.interstitialAd = null;
  }

  @Override
  public void onAdFailedToShowFullScreenContent(AdError error) {
    // A failed show is treated like a dismissal, so the failed ad is dropped rather than retried.
    activity.interstitialAd = null;
  }
}
