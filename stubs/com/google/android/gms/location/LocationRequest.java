// Stand-in for play-services-location: how often updates are wanted.
package com.google.android.gms.location;

public class LocationRequest {
  long interval;

  public static LocationRequest create() {
    return new LocationRequest();
  }

  public LocationRequest setInterval(long millis) {
    interval = millis;
    return this;
  }
}
