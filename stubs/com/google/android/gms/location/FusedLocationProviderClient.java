// Stand-in for play-services-location's fused client: hands on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
  /**
   * Only the GPS and network providers are asked here, unlike Google's fused provider, which
   * blends more signals into its fix.
   */
  private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
  private final LocationManager manager;

  FusedLocationProviderClient(Context context) {
    manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  // the newest last known fix, or null
  public Task<Location> getLastLocation() {
    Location last = null;
    for (String provider : PROVIDERS) {
      Location fix = manager.getLastKnownLocation(provider);
      if (fix != null && (last == null || fix.getTime() > last.getTime())) {
        last = fix;
      }
    }
    return Tasks.forResult(last);
  }

  public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
    for (String provider : PROVIDERS) {
      manager.requestLocationUpdates(provider, request.interval, 0, callback, looper);
    }
    return Tasks.forResult(null);
  }

  public Task<Void> removeLocationUpdates(LocationCallback callback) {
    manager.removeUpdates(callback);
    return Tasks.forResult(null);
  }
}
