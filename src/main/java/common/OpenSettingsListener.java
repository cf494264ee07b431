/*
 * Handles a dialog button click by opening the system location settings screen from the given
 * activity. It ignores which button was pressed.
 */
package common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

public class OpenSettingsListener implements DialogInterface.OnClickListener {
  private final Activity activity;

  public OpenSettingsListener(Activity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
  }
}
