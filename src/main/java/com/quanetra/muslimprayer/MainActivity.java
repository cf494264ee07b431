/*
 * Main screen that hosts the bottom-navigation fragments and ties location, prayer-time
 * calculation, alarm scheduling, interstitial ads, billing, remote config and review prompts
 * together. Location flows in through fetchLocation, which hands a fix to storeLocation; that
 * saves latitude and longitude in default preferences, calls scheduleAlarms, geocodes a place name
 * and computes qiblaAngle. scheduleAlarms reads coordinates back through Globals, builds five days
 * of PrayerTimes into the shared Globals.prayerTimes, queues notification work through App, then
 * asks the visible HomeFragment to redraw. Between onStart and onStop, any preference change
 * reloads Globals and reruns scheduleAlarms.
 */
package com.quanetra.muslimprayer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.NavigationUI;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkManager;

import base.BaseActivity;

import billing.BillingConnection;
import billing.BillingListener;
import billing.BillingManager;

import com.quanetra.muslimprayer.ui.home.HomeFragment;
import com.android.billingclient.api.BillingClient;
import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.HighLatitudeRule;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.permissionx.guolindev.PermissionX;

import common.AdContentListener;
import common.AdLoadListener;
import common.Globals;
import common.LocationUpdatesListener;
import common.OpenSettingsListener;
import common.PermissionListener;
import common.RemoteConfigListener;
import common.ReviewFlowListener;
import common.SettingsForwarder;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

public class MainActivity extends BaseActivity implements LocationListener, PreferenceFragmentCompat.OnPreferenceStartFragmentCallback, SharedPreferences.OnSharedPreferenceChangeListener, BillingListener {
  /**
   * Passed as the target request code when a preference opens a nested settings fragment.
   */
  public static final int REQUEST_CODE = 0;
  /**
   * Bearing toward the Kaaba in degrees clockwise from true north, roughly -180 to 180, written
   * only by storeLocation.
   */
  public double qiblaAngle;
  public FusedLocationProviderClient fusedLocationClient;
  public FirebaseRemoteConfig remoteConfig;
  public FirebaseAnalytics analytics;
  /**
   * onStop removes fused updates only when both this and fusedLocationClient are non-null.
   */
  public LocationRequest locationRequest;
  public InterstitialAd interstitialAd;
  public LocationCallback locationCallback;
  /**
   * Stays null until onCreate runs, which is why onDestroy checks it before ending the billing
   * connection.
   */
  public BillingManager billingManager = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    // Locks the screen to whatever orientation it has at this point.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    BottomNavigationView navView = findViewById(R.id.nav_view);
    NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
    NavigationUI.setupWithNavController(navView, navController);
    navController.addOnDestinationChangedListener(new NavController.OnDestinationChangedListener() {
      @Override
      public void onDestinationChanged(NavController controller, NavDestination destination, Bundle arguments) {
        // show the loaded interstitial now and then, otherwise load a new one
        int chance = ThreadLocalRandom.current().nextInt(0, 3);
        // Ads are skipped entirely unless enabled, the user is not premium and launchCount is at
        // least 2.
        if (Globals.adsEnabled && !Globals.premium && Globals.launchCount >= 2) {
          MainActivity activity = MainActivity.this;
          InterstitialAd ad = activity.interstitialAd;
          if (ad != null && chance == 1) {
            ad.show(activity);
          } else {
            AdContentListener contentListener = new AdContentListener(activity);
            // AdLoadListener receives the load result, with contentListener handling full-screen
            // content callbacks.
            InterstitialAd.load(activity, "ca-app-pub-0000000000000000/0000000000",
                new AdRequest.Builder().build(), new AdLoadListener(activity, contentListener));
          }
        }
      }
    });

    this.analytics = FirebaseAnalytics.getInstance(getApplicationContext());

    this.remoteConfig = FirebaseRemoteConfig.getInstance();
    // 7200 seconds is two hours, so fetches within that window are served from cache instead of
    // the network.
    FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
        .setMinimumFetchIntervalInSeconds(7200)
        .build();
    this.remoteConfig.setConfigSettingsAsync(settings);
    // The XML defaults apply until fetched values are activated; RemoteConfigListener receives the
    // fetch-and-activate result.
    this.remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
    this.remoteConfig.fetchAndActivate().addOnCompleteListener(new RemoteConfigListener(this));

    fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    billingManager = new BillingManager();
    billingManager.init(this);

    // The in-app review flow is requested only once launchCount exceeds 5; ReviewFlowListener gets
    // the ReviewInfo task and the manager it needs to launch the flow.
    if (Globals.launchCount > 5) {
      // Falls back to the activity itself if no application context is available.
      final Context context = getApplicationContext() == null ? this : getApplicationContext();
      final ReviewManager reviewManager = ReviewManagerFactory.create(context);
      final com.google.android.play.core.tasks.Task<ReviewInfo> info = reviewManager.requestReviewFlow();
      info.addOnCompleteListener(new ReviewFlowListener(this, reviewManager));
    }
  }

  @Override
  public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
    // Builds the target fragment from the class name in pref.getFragment(), passes the preference
    // extras as its arguments and points it back at the caller.
    Bundle args = pref.getExtras();
    // The caller's manager, the nav host's: a target fragment must share it.
    FragmentManager fragmentManager = caller.getParentFragmentManager();
    Fragment fragment = fragmentManager.getFragmentFactory().instantiate(this.getClassLoader(), pref.getFragment());
    fragment.setArguments(args);
    fragment.setTargetFragment(caller, REQUEST_CODE);
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    transaction.replace(R.id.nav_host_fragment, fragment);
    // The back stack entry lets Back return to the calling settings screen; returning true tells
    // the preference framework the navigation is handled.
    transaction.addToBackStack(null);
    transaction.commit();
    return true;
  }

  @Override
  public void onDestroy() {
    // Ends the billing connection only when its client is ready, then drops the client and
    // listener references so the connection no longer holds this activity; if the client is not
    // ready, those fields are left as they are.
    if (this.billingManager != null) {
      BillingConnection connection = this.billingManager.connection;
      if (connection != null) {
        BillingClient billingClient = connection.billingClient;
        if (billingClient != null && billingClient.isReady()) {
          billingClient.endConnection();
          connection.connected = false;
          connection.billingClient = null;
          connection.listener = null;
        }
      }
    }
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();

    // Runs on every resume, so the settings dialog or permission request comes back each time the
    // user returns while the condition still holds.
    final LocationManager locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
    boolean gps_enabled = false;
    boolean network_enabled = false;

    // a provider that cannot be queried counts as disabled
    try {gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);} catch(Exception ex) {}
    try {network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);} catch(Exception ex) {}

    if (!gps_enabled && !network_enabled) {
      // ask user to enable
      final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
      dialog.setTitle(getString(R.string.permission_rationale));
      dialog.setMessage(getString(R.string.permissionLocationText));
      dialog.setPositiveButton(getString(R.string.open_settings_title), new OpenSettingsListener(this));
      dialog.create().show();
    }
    else {
      // Requests coarse and fine location together, showing an explanation first;
      // PermissionListener instances with 0 and 1 handle the explanation and the final result, and
      // SettingsForwarder handles permissions that must be granted in system settings.
      PermissionX.init(this)
          .permissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
          .explainReasonBeforeRequest()
          .onExplainRequestReason(new PermissionListener(this, 0))
          .onForwardToSettings(new SettingsForwarder(this))
          .request(new PermissionListener(this, 1));
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Paired with the unregister in onStop, so preference changes only reach this activity while
    // it is started.
    PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    // stop location updates
    if (this.fusedLocationClient != null && this.locationRequest != null) {
      // The activity-scoped completion listener is dropped automatically when the activity stops.
      this.fusedLocationClient.removeLocationUpdates(this.locationCallback)
          .addOnCompleteListener(this, LocationUpdatesListener.INSTANCE);
    }
  }

  /**
   * Takes a fix, saves it, reschedules alarms, stores a readable place name and updates
   * qiblaAngle; showPlaceName only controls whether a toast appears.
   */
  public final void storeLocation(Location location, boolean showPlaceName) {
    // we have a new location
    final double lat = location.getLatitude();
    final double lng = location.getLongitude();

    // save it to preferences
    Context context = this.getBaseContext();
    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    // SharedPreferences has no double type, so the exact bit pattern is stored as a long; readers
    // must use Double.longBitsToDouble to get the same value back.
    editor.putLong("SAVED_LAT_KEY", Double.doubleToRawLongBits(lat));
    editor.putLong("SAVED_LNG_KEY", Double.doubleToRawLongBits(lng));
    editor.apply();
    editor.commit();

    // update screen
    scheduleAlarms();

    // geocoding, we want current place name
    Geocoder gcd = new Geocoder(getBaseContext(), Locale.getDefault());
    List<Address> addresses;
    try {
      // Geocoder lookups block the calling thread and ask for at most one address.
      addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
      if (addresses.size() > 0) {
        final String city = addresses.get(0).getLocality();
        final String state = addresses.get(0).getAdminArea();
        final String country = addresses.get(0).getCountryName();
        // Parts are joined with commas and null parts skipped, e.g. city Cairo, no state and
        // country Egypt give "Cairo, Egypt"; if all three are null, an empty name is still saved.
        String placeName = "";
        if (city != null) {placeName += city;}
        if (state != null) {placeName += ", " + state;}
        if (country != null) {placeName += ", " + country;}

        if (showPlaceName) {
          // show place name
          Toast.makeText(getBaseContext(), placeName, Toast.LENGTH_SHORT).show();
        }
        // Only reached when the geocoder returned an address, so an empty result leaves the
        // earlier saved name in place too.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("SAVED_PLACE_NAME_KEY", placeName).apply();
      }
    }
    catch (IOException e) {
      // keep the previously saved place name
    }

    // where to qibla ? (bearing from this location to the Kaaba)
    {
      // Initial great-circle bearing, atan2(sin Δλ, cos φ tan φK − sin φ cos Δλ), where φK and λK
      // are the Kaaba's latitude and longitude. Δλ is taken as location minus Kaaba, the reverse
      // of the usual order, which flips the sign of y; the negation below restores east-positive
      // bearings. E.g. a point due north on the same meridian gives y = 0 and x < 0, so the result
      // is ±180, due south.
      final double long2 = location.getLongitude() - 39.8262066;
      final double a = Math.toRadians(location.getLatitude());
      final double b = Math.toRadians(21.4224698);
      final double c = Math.toRadians(long2);
      final double y = Math.sin(c);
      final double x = Math.cos(a) * Math.tan(b) - Math.sin(a) * Math.cos(c);
      this.qiblaAngle = -Math.toDegrees(Math.atan2(y, x));
    }

  }

  /**
   * Rebuilds the shared prayer-time list and all notification work from the current Globals
   * settings, then refreshes the home screen if it is showing.
   */
  public final void scheduleAlarms() {
    // recalculate prayer times
    final Coordinates coordinates = Globals.getCoordinates(App.instance.getApplicationContext());
    // When either saved coordinate is exactly zero, nothing is cleared or rescheduled, but the
    // home-screen refresh at the end still runs.
    if (coordinates.latitude != 0.0 && coordinates.longitude != 0.0) {
      // Old times, pending requests and every WorkManager job of the app are cleared first, so a
      // prayer alarm switched off does not survive the rebuild.
      Globals.prayerTimes.clear();
      App.workRequests.clear();
      WorkManager.getInstance(App.instance.getApplicationContext()).cancelAllWork();
      // we need today and the next four days
      Calendar calendar = Calendar.getInstance();
      Date todayDate = new Date();
      // i only counts iterations: five passes cover today and the four following days.
      for (int i = 1;i <= 5;i++) {
        calendar.setTime(todayDate);
        // Calendar.MONTH is zero-based while DateComponents expects 1 to 12, hence the +1.
        final DateComponents date = new DateComponents(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
        // This value is replaced in every branch except "turkey", which keeps these OTHER
        // parameters and only sets its two angles.
        CalculationParameters params = CalculationMethod.OTHER.getParameters();
        switch (Globals.calculationMethod) {
          case "mwl": {
            params = CalculationMethod.MUSLIM_WORLD_LEAGUE.getParameters();
            break;
          }
          case "isna": {
            params = CalculationMethod.NORTH_AMERICA.getParameters();
            break;
          }
          case "karachi": {
            params = CalculationMethod.KARACHI.getParameters();
            break;
          }
          // Muslim World League parameters with a 16° Fajr angle and a 14° Isha angle.
          case "jafari": {
            params = CalculationMethod.MUSLIM_WORLD_LEAGUE.getParameters();
            params.fajrAngle = 16.0;
            params.ishaAngle = 14.0;
            break;
          }
          case "qatar": {
            params = CalculationMethod.QATAR.getParameters();
            break;
          }
          case "turkey": {
            params.fajrAngle = 18.0;
            params.ishaAngle = 17.0;
            break;
          }
          case "tehran": {
            params = CalculationMethod.OTHER.getParameters();
            params.fajrAngle = 17.7;
            params.ishaAngle = 14.0;
            break;
          }
          case "egypt": {
            params = CalculationMethod.EGYPTIAN.getParameters();
            break;
          }
          case "moonsightingCommittee": {
            params = CalculationMethod.MOON_SIGHTING_COMMITTEE.getParameters();
            break;
          }
          case "uoif": {
            params = CalculationMethod.OTHER.getParameters();
            params.fajrAngle = 18.5;
            params.ishaAngle = 19.0;
            break;
          }
          case "rus": {
            params = CalculationMethod.OTHER.getParameters();
            params.fajrAngle = 16.0;
            params.ishaAngle = 15.0;
            break;
          }
          case "makkah": {
            params = CalculationMethod.UMM_AL_QURA.getParameters();
            break;
          }
          case "dubai": {
            params = CalculationMethod.DUBAI.getParameters();
            break;
          }
          case "singapore": {
            params = CalculationMethod.SINGAPORE.getParameters();
            break;
          }
          default: {
            params = CalculationMethod.MUSLIM_WORLD_LEAGUE.getParameters();
            break;
          }
        }
        // Matching ignores case; a value that matches none of the three leaves the rule already in
        // params.
        if (Globals.highLatitudeRule.equalsIgnoreCase("midNight")) {
          params.highLatitudeRule = HighLatitudeRule.MIDDLE_OF_THE_NIGHT;
        } else if (Globals.highLatitudeRule.equalsIgnoreCase("oneSeventh")) {
          params.highLatitudeRule = HighLatitudeRule.SEVENTH_OF_THE_NIGHT;
        } else if (Globals.highLatitudeRule.equalsIgnoreCase("angleBased")) {
          params.highLatitudeRule = HighLatitudeRule.TWILIGHT_ANGLE;
        }
        // The Hanafi madhab gives a later Asr time than Shafi.
        params.madhab = Globals.hanafi ? Madhab.HANAFI : Madhab.SHAFI;
        final PrayerTimes times = new PrayerTimes(coordinates, date, params);
        Globals.prayerTimes.add(times);
        // increase day for next iteration
        calendar.add(Calendar.DATE, 1);
        // setTime at the top of the next pass reads this, so each pass starts exactly one day
        // later.
        todayDate = calendar.getTime();
      }
      // let's add some new alarms

      int alarm_id_seed = 0;

      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.instance.getApplicationContext());
      for (final PrayerTimes entry : Globals.prayerTimes) {
        // Each switch defaults to false, so a prayer with no stored setting gets no alarm;
        // App.scheduleAlarm receives the key, the localized prayer name, the time and the id.
        if (settings.getBoolean("fajrAlarmOn", false)) {App.scheduleAlarm("fajrAlarmOn", App.instance.getApplicationContext().getResources().getString(R.string.fajr), entry.fajr, alarm_id_seed++);}
        if (settings.getBoolean("sunriseAlarmOn", false)) {App.scheduleAlarm("sunriseAlarmOn", App.instance.getApplicationContext().getResources().getString(R.string.sunrise), entry.sunrise, alarm_id_seed++);}
        if (settings.getBoolean("dhuhrAlarmOn", false)) {App.scheduleAlarm("dhuhrAlarmOn", App.instance.getApplicationContext().getResources().getString(R.string.dhuhr), entry.dhuhr, alarm_id_seed++);}
        if (settings.getBoolean("asrAlarmOn", false)) {App.scheduleAlarm("asrAlarmOn", App.instance.getApplicationContext().getResources().getString(R.string.asr), entry.asr, alarm_id_seed++);}
        if (settings.getBoolean("maghribAlarmOn", false)) {App.scheduleAlarm("maghribAlarmOn", App.instance.getApplicationContext().getResources().getString(R.string.maghrib), entry.maghrib, alarm_id_seed++);}
        if (settings.getBoolean("ishaAlarmOn", false)) {App.scheduleAlarm("ishaAlarmOn", App.instance.getApplicationContext().getResources().getString(R.string.isha), entry.isha, alarm_id_seed++);}
      }

      // Skipped when no alarm is enabled; REPLACE under one fixed unique name makes this sequence
      // supersede any earlier pending one.
      if (App.workRequests.size() > 0) {
        WorkManager.getInstance(App.instance.getApplicationContext())
            .beginUniqueWork("com.example.muslimprayer_notification_work", ExistingWorkPolicy.REPLACE, App.workRequests)
            .enqueue();
      }
    }

    // refresh the home screen to reflect changes
    final Fragment fragment = ((NavHostFragment) this.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment))
        .getChildFragmentManager().getFragments().get(0);
    // Only the first child of the nav host is checked, and times are redrawn only when that child
    // is the home screen.
    if (fragment instanceof HomeFragment) {
      ((HomeFragment) fragment).updateTimes();
    }
  }

  @Override
  public void onProviderEnabled(String provider) {}

  /**
   * Only decides whether to stop listening; the fix itself is not stored here.
   */
  @Override
  public void onLocationChanged(Location location) {
    // Updates stop once a fix less than a day old arrives.
    if (System.currentTimeMillis() - location.getTime() < DateUtils.DAY_IN_MILLIS) {
      ((LocationManager) this.getSystemService(LOCATION_SERVICE)).removeUpdates(this);
    }
  }

  @Override
  public void onPause() {
    ((LocationManager) this.getSystemService(LOCATION_SERVICE)).removeUpdates(this);
    super.onPause();
  }

  @Override
  public void onProviderDisabled(String provider) {}

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only forwards to the superclass so the result reaches fragments and helpers that use the
    // superclass dispatch.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /**
   * The permission check happens elsewhere, hence the suppressed lint warning.
   */
  @SuppressLint("MissingPermission")
  public void fetchLocation(final boolean showPlaceName) {
    // getLastLocation can yield null when no recent fix is cached, and then nothing is stored; the
    // success listener is tied to this activity's lifecycle.
    this.fusedLocationClient.getLastLocation().addOnSuccessListener(
        this,
        location -> {if (location != null) {this.storeLocation(location, showPlaceName);}}
    );
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Any key change reloads every global setting and reschedules everything. A write made by
    // storeLocation while the listener is registered also arrives here, so scheduleAlarms can run
    // again right after its direct call there.
    Globals.load(sharedPreferences);
    scheduleAlarms();
  }
}
