/*
 * Holds process-wide static state shared by the app's screens and listeners: the launch count, the
 * ad and premium flags, the calculation settings from shared preferences and the computed prayer
 * times. load copies three settings, each with a default, and getCoordinates decodes the saved
 * location.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.PrayerTimes;

import java.util.ArrayList;
import java.util.List;

public class Globals {
  public static int launchCount;
  public static boolean adsEnabled;
  public static boolean premium;
  public static String calculationMethod;
  public static String highLatitudeRule;
  public static boolean hanafi;
  /**
   * The list is final, so it is cleared and refilled in place. HomeFragment reads index 0 as
   * today.
   */
  public static final List<PrayerTimes> prayerTimes = new ArrayList<>();

  public static void load(SharedPreferences prefs) {
    calculationMethod = prefs.getString("calculationMethod", "mwl");
    highLatitudeRule = prefs.getString("highLatitudeRule", "midNight");
    hanafi = prefs.getBoolean("hanafi", false);
  }

  // The saved location; 0, 0 when none is saved.
  public static Coordinates getCoordinates(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // Each coordinate is stored as the raw bits of a double in a long, so a value such as 51.5
    // round-trips exactly and the 0L default decodes to 0.0.
    return new Coordinates(Double.longBitsToDouble(prefs.getLong("SAVED_LAT_KEY", 0)),
        Double.longBitsToDouble(prefs.getLong("SAVED_LNG_KEY", 0)));
  }
}
