/*
 * Runs Robolectric tests that launch the real MainActivity through Start.launch and check the
 * shared state in Globals and shared preferences. Helpers tap bottom-navigation items and return
 * the fragment then shown, save coordinates in the app's encoding, and compare today's times with
 * adhan's own result to the minute. Because the tests share static Globals, each one sets the
 * flags it depends on before starting. Places shadows the geocoder, while WorkManager, billing and
 * the review manager are driven through their testing helpers.
 */
package com.quanetra.muslimprayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.SharedPreferences;
import android.location.*;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.*;
import androidx.work.*;
import androidx.work.testing.*;

import com.android.billingclient.api.*;
import com.batoulapps.adhan.*;
import com.batoulapps.adhan.data.DateComponents;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.android.play.core.tasks.Task;
import com.quanetra.muslimprayer.ui.home.HomeFragment;
import com.quanetra.muslimprayer.ui.settings.SettingsFragment;

import common.Globals;
import common.ReviewFlowListener;

import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.TimeUnit;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  /**
   * App.instance is already set here, because Robolectric creates the application before the test
   * object.
   */
  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.instance);
  LocationManager locations = App.instance.getSystemService(LocationManager.class);

  static Fragment tap(MainActivity activity, int item) {
    activity.findViewById(item).performClick();
    return shown(activity);
  }

  /**
   * Idling lets the queued navigation finish. The current destination is a child of the nav host
   * fragment, added under the host's own id.
   */
  static Fragment shown(MainActivity activity) {
    ShadowLooper.idleMainLooper();
    return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
        .getChildFragmentManager().findFragmentById(R.id.nav_host_fragment);
  }

  static MainActivity start() {
    return Start.launch().get();
  }

  MainActivity startAt(double lat, double lng) {
    save(lat, lng);
    return start();
  }

  /**
   * Uses the same raw-bits encoding that Globals.getCoordinates decodes. commit, unlike apply,
   * writes before returning.
   */
  void save(double lat, double lng) {
    prefs.edit().putLong("SAVED_LAT_KEY", Double.doubleToRawLongBits(lat))
        .putLong("SAVED_LNG_KEY", Double.doubleToRawLongBits(lng)).commit();
  }

  // today's fajr, asr and isha as adhan computes them, to the minute
  static void assertToday(double lat, double lng, CalculationParameters params) {
    // Builds adhan's result from the same inputs. Dividing getTime() by 60000 drops seconds and
    // milliseconds, so 04:12:05 and 04:12:50 compare equal.
    PrayerTimes expected = new PrayerTimes(new Coordinates(lat, lng), DateComponents.from(new Date()), params);
    PrayerTimes actual = Globals.prayerTimes.get(0);
    assertEquals(expected.fajr.getTime() / 60000, actual.fajr.getTime() / 60000);
    assertEquals(expected.asr.getTime() / 60000, actual.asr.getTime() / 60000);
    assertEquals(expected.isha.getTime() / 60000, actual.isha.getTime() / 60000);
  }

  @Test
  public void startShowsHomeAndSettingsTab() {
    MainActivity activity = start();
    assertTrue(shown(activity) instanceof HomeFragment);
    assertTrue(tap(activity, R.id.navigation_settings) instanceof SettingsFragment);
    // Calling onCreate again acts as a second launch: the counter read back from preferences goes
    // from 1 to 2.
    App.instance.onCreate();
    assertEquals(2, Globals.launchCount);
  }

  /**
   * The flags change between taps because each navigation decides whether to load an ad. The null
   * after the tap at launch 1 and the ad after the tap at launch 2, with premium off, show that
   * loading starts from the second launch.
   */
  @Test
  public void interstitialLoadsForFreeUsersFromSecondLaunch() {
    MainActivity activity = start();
    Globals.adsEnabled = Globals.premium = true;
    Globals.launchCount = 2;
    tap(activity, R.id.navigation_settings);
    Globals.premium = false;
    Globals.launchCount = 1;
    tap(activity, R.id.navigation_home);
    assertNull(activity.interstitialAd);
    Globals.launchCount = 2;
    tap(activity, R.id.navigation_settings);
    assertNotNull(activity.interstitialAd);
  }

  @Test
  public void remoteConfigDefaultStandsOffline() throws Exception {
    Globals.adsEnabled = false;
    Start.launch();
    // This loop waits up to 100 rounds of 100 ms, about ten seconds, idling the main looper until
    // the listener sets adsEnabled. The value must come from the default, because no fetch
    // succeeds offline.
    for (int i = 0; i < 100 && !Globals.adsEnabled; i++) {
      Thread.sleep(100);
      ShadowLooper.idleMainLooper();
    }
    assertTrue(Globals.adsEnabled);
  }

  @Test
  public void billingAnswersUnpaidAndOnlyOwnedPurchasesCount() throws Exception {
    Globals.premium = false;
    MainActivity activity = start();
    shown(activity);
    // Here billing has not connected and premium is still false.
    assertFalse(activity.billingManager.connection.connected || Globals.premium);
    BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
    // MainActivity uses the default handler from BillingListener. In the purchase JSON,
    // purchaseState 4 reads as PENDING and other values as PURCHASED, so only the second call sets
    // premium.
    activity.onPurchasesUpdated(ok, Arrays.asList(new Purchase("{\"purchaseState\":4}", "")));
    assertFalse(Globals.premium);
    activity.onPurchasesUpdated(ok, Arrays.asList(new Purchase("{\"purchaseState\":1}", "")));
    assertTrue(Globals.premium);
  }

  @Test
  public void reviewFlowLaunchesOnceGranted() {
    // The review service cannot be bound, so no real Play connection is attempted.
    shadowOf(App.instance).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");
    Globals.launchCount = 6;
    MainActivity activity = start();
    shown(activity);
    List<ReviewInfo> launched = new ArrayList<>();
    FakeReviewManager manager = new FakeReviewManager(activity) {
      @Override
      public Task<Void> launchReviewFlow(Activity a, ReviewInfo info) {
        launched.add(info);
        return null;
      }
    };
    // FakeReviewManager's request succeeds, so the listener must hand its ReviewInfo on exactly
    // once.
    new ReviewFlowListener(activity, manager).onComplete(manager.requestReviewFlow());
    assertEquals(1, launched.size());
  }

  // the device's geocoder: one address anywhere
  @Implements(Geocoder.class)
  public static class Places {
    /**
     * Every lookup returns this one address, which the app names "City, State, Country" by joining
     * locality, admin area and country.
     */
    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int max) {
      Address address = new Address(Locale.UK);
      address.setLocality("City");
      address.setAdminArea("State");
      address.setCountryName("Country");
      return Arrays.asList(address);
    }
  }

  static Location at(double lat, double lng) {
    Location location = new Location("gps");
    location.setLatitude(lat);
    location.setLongitude(lng);
    // The fix is stamped with the current elapsed realtime, so it counts as fresh.
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    return location;
  }

  @Test
  @Config(shadows = Places.class)
  public void grantedLocationIsStoredNamedAndFollowed() {
    // Both location permissions are granted up front, so the app needs no permission dialog.
    shadowOf(App.instance).grantPermissions("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
    Start.launch().pause().stop(); // no fix yet
    shadowOf(locations).simulateLocation(at(51.5, -0.13));
    ActivityController<MainActivity> controller = Start.launch();
    shown(controller.get());
    // The second launch finds the simulated fix, stores it, names it through Places and shows that
    // name in a toast.
    assertEquals(51.5, Globals.getCoordinates(App.instance).latitude, 0);
    assertEquals("City, State, Country", prefs.getString("SAVED_PLACE_NAME_KEY", null));
    assertEquals("City, State, Country", ShadowToast.getTextOfLatestToast());
    // About 119 degrees, within 1, from London toward Mecca.
    assertEquals(119, controller.get().qiblaAngle, 1);
    // updates are stored until the activity stops
    shadowOf(locations).simulateLocation(at(48.9, 2.35));
    shown(controller.get());
    controller.pause().stop();
    ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
    shadowOf(locations).simulateLocation(at(40.7, -74));
    ShadowLooper.idleMainLooper();
    // 48.9 is the last fix received before the stop; the fix at 40.7 must not have been stored.
    assertEquals(48.9, Globals.getCoordinates(App.instance).latitude, 0);
  }

  @Test
  public void providersOffAskToOpenLocationSettings() {
    // With both providers off, starting shows a dialog whose positive button should open the
    // location settings screen.
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    MainActivity activity = start();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shown(activity);
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test
  public void homeShowsTodaysTimesOnceALocationIsSaved() {
    prefs.edit().putString("SAVED_PLACE_NAME_KEY", "London").commit();
    MainActivity activity = start();
    TextView home = activity.findViewById(R.id.times);
    // Clearing the list and scheduling with no saved location must leave it empty, so home shows
    // only the saved name.
    Globals.prayerTimes.clear();
    activity.scheduleAlarms();
    assertTrue(Globals.prayerTimes.isEmpty());
    assertEquals("London", home.getText().toString());
    // Saving a location must refill the list with five entries and rewrite the home text.
    save(51.5, -0.13);
    assertEquals(5, Globals.prayerTimes.size());
    assertToday(51.5, -0.13, CalculationMethod.MUSLIM_WORLD_LEAGUE.getParameters());
    String fajr = new SimpleDateFormat("HH:mm", Locale.US).format(Globals.prayerTimes.get(0).fajr);
    // The first line after the name must be Fajr, formatted as HomeFragment formats it.
    assertTrue(home.getText().toString().startsWith("London\nFajr  " + fajr));
  }

  @Test
  public void settingsChangeTheTimesAndOpenTheAlarmScreen() {
    // 21.42, 39.83 is Mecca.
    MainActivity activity = startAt(21.42, 39.83);
    PreferenceFragmentCompat settings = (PreferenceFragmentCompat) tap(activity, R.id.navigation_settings);
    ((ListPreference) settings.findPreference("calculationMethod")).setValue("turkey");
    CalculationParameters params = CalculationMethod.OTHER.getParameters();
    params.fajrAngle = 18.0;
    params.ishaAngle = 17.0;
    params.highLatitudeRule = HighLatitudeRule.MIDDLE_OF_THE_NIGHT;
    assertToday(21.42, 39.83, params);
    // at 60 degrees north the rule decides fajr all year
    save(60.17, 24.94);
    ((ListPreference) settings.findPreference("highLatitudeRule")).setValue("oneSeventh");
    // Clicking the hanafi preference turns it on, which switches Asr to the Hanafi madhab.
    settings.findPreference("hanafi").performClick();
    params.highLatitudeRule = HighLatitudeRule.SEVENTH_OF_THE_NIGHT;
    params.madhab = Madhab.HANAFI;
    assertToday(60.17, 24.94, params);
    settings.findPreference("alarms").performClick();
    PreferenceFragmentCompat nested = (PreferenceFragmentCompat) shown(activity);
    // The alarms entry opens a nested screen, which lacks calculationMethod because
    // SettingsFragment rebuilds with that rootKey.
    assertNull(nested.findPreference("calculationMethod"));
    nested.findPreference("ishaAlarmOn").performClick();
  }

  @Test
  public void ishaAlarmsAreEnqueuedAndNotify() throws Exception {
    // The synchronous executor runs the work on the calling thread, so the results can be checked
    // without waiting.
    WorkManagerTestInitHelper.initializeTestWorkManager(App.instance,
        new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    prefs.edit().putBoolean("ishaAlarmOn", true).commit();
    startAt(51.5, -0.13).scheduleAlarms();
    List<WorkInfo> work = WorkManager.getInstance(App.instance)
        .getWorkInfosForUniqueWork("com.example.muslimprayer_notification_work").get();
    // One request is expected for each Isha still ahead; for example, if today's Isha has passed
    // and the other four lie ahead, that gives four.
    assertEquals(Globals.prayerTimes.stream().filter(t -> t.isha.after(new Date())).count(), work.size());
    assertTrue(work.stream().allMatch(info -> info.getTags().contains("ishaAlarmOn") && info.getState() == WorkInfo.State.ENQUEUED));
    // Marking the delay as met runs AlarmWorker at once, and its notification must carry the title
    // Isha.
    WorkManagerTestInitHelper.getTestDriver(App.instance).setInitialDelayMet(work.get(0).getId());
    assertEquals("Isha", shadowOf(App.instance.getSystemService(NotificationManager.class)).getAllNotifications()
        .get(0).extras.getString(Notification.EXTRA_TITLE));
  }
}
