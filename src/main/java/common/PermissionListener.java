/*
 * Provides both PermissionX callbacks for the location request. A denial shows the reason dialog
 * with the location text. A full grant fetches the location once, then subscribes MainActivity to
 * updates on the main looper, storing each new fix. It writes the activity's locationRequest and
 * locationCallback and reads its fusedLocationClient, which must be set before a grant arrives.
 */
package common;

import android.os.Looper;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.permissionx.guolindev.callback.ExplainReasonCallback;
import com.permissionx.guolindev.callback.RequestCallback;
import com.permissionx.guolindev.request.ExplainScope;
import com.quanetra.muslimprayer.MainActivity;
import com.quanetra.muslimprayer.R;

import java.util.List;

// PermissionX's callbacks: 0 explains the request, 1 takes the result.
public class PermissionListener implements ExplainReasonCallback, RequestCallback {
  private final MainActivity activity;

  public PermissionListener(MainActivity activity, int which) {
    this.activity = activity;
  }

  @Override
  public void onExplainReason(ExplainScope scope, List<String> deniedList) {
    scope.showRequestReasonDialog(deniedList, activity.getString(R.string.permissionLocationText),
        activity.getString(android.R.string.ok), activity.getString(android.R.string.cancel));
  }

  @Override
  public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
    // A partial grant does nothing; for example, coarse granted but fine denied ends here.
    if (!allGranted) {
      return;
    }
    activity.fetchLocation(true);
    // 600000 ms is ten minutes between requested updates.
    activity.locationRequest = LocationRequest.create().setInterval(600000);
    // The callback is kept on the activity because removing the updates needs the same callback
    // object.
    activity.locationCallback = new LocationCallback() {
      @Override
      public void onLocationResult(LocationResult result) {
        activity.storeLocation(result.getLastLocation(), false);
      }
    };
    // Using the main looper makes each fix arrive on the main thread.
    activity.fusedLocationClient.requestLocationUpdates(activity.locationRequest, activity.locationCallback,
        Looper.getMainLooper());
  }
}
