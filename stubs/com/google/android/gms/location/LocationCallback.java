// Stand-in for play-services-location: told of each new location.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationListener;

public abstract class LocationCallback implements LocationListener {
  public void onLocationResult(LocationResult result) {}

  @Override
  public void onLocationChanged(Location location) {
    onLocationResult(new LocationResult(location));
  }
}
