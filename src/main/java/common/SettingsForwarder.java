/*
 * Handles permissions that PermissionX forwards to settings. It shows PermissionX's dialog with
 * the location explanation, offering a button to open settings or to cancel.
 */
package common;

import android.app.Activity;

import com.permissionx.guolindev.callback.ForwardToSettingsCallback;
import com.permissionx.guolindev.request.ForwardScope;
import com.quanetra.muslimprayer.R;

import java.util.List;

public class SettingsForwarder implements ForwardToSettingsCallback {
  private final Activity activity;

  public SettingsForwarder(Activity activity) {
    this.activity = activity;
  }

  @Override
  public void onForwardToSettings(ForwardScope scope, List<String> deniedList) {
    // The positive button is labelled with open_settings_title, and the negative button uses the
    // platform's cancel text.
    scope.showForwardToSettingsDialog(deniedList, activity.getString(R.string.permissionLocationText),
        activity.getString(R.string.open_settings_title), activity.getString(android.R.string.cancel));
  }
}
