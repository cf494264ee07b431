/*
 * Runs when a remote config fetch completes and copies ads_enabled from MainActivity's
 * remoteConfig into Globals.adsEnabled.
 */
package common;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.quanetra.muslimprayer.MainActivity;

// Puts the active remote values into Globals, fetched or not.
public class RemoteConfigListener implements OnCompleteListener<Boolean> {
  private final MainActivity activity;

  public RemoteConfigListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onComplete(Task<Boolean> task) {
    // The task's outcome is not checked, so after a failed fetch getBoolean still gives the active
    // or default value.
    Globals.adsEnabled = activity.remoteConfig.getBoolean("ads_enabled");
  }
}
