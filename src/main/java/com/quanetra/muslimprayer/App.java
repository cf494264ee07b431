/*
 * Starts the application. On creation it publishes itself through instance, starts Firebase,
 * counts this launch in shared preferences and loads the saved calculation settings into Globals.
 * scheduleAlarm turns a future prayer time into a delayed one-time AlarmWorker request and only
 * collects it in the shared workRequests list.
 */
package com.quanetra.muslimprayer;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;

import com.google.firebase.FirebaseApp;

import common.Globals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class App extends Application implements Configuration.Provider {
  public static App instance;
  public static final List<OneTimeWorkRequest> workRequests = new ArrayList<>();

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    FirebaseApp.initializeApp(this);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // For example, a stored 4 gives a launchCount of 5, which is written back at once so the next
    // start reads 5.
    Globals.launchCount = prefs.getInt("launchCount", 0) + 1;
    prefs.edit().putInt("launchCount", Globals.launchCount).apply();
    Globals.load(prefs);
  }

  @Override
  public Configuration getWorkManagerConfiguration() {
    return new Configuration.Builder().build();
  }

  // Adds an alarm naming the prayer at its time; a time already past is skipped.
  public static void scheduleAlarm(String key, String name, Date time, int id) {
    // The delay is in milliseconds. For example, a time 90000 ms ahead gives a 90-second initial
    // delay, while zero or a negative delay adds nothing.
    long delay = time.getTime() - System.currentTimeMillis();
    if (delay > 0) {
      workRequests.add(new OneTimeWorkRequest.Builder(AlarmWorker.class)
          .setInitialDelay(delay, TimeUnit.MILLISECONDS)
          .setInputData(new Data.Builder().putString("name", name).putInt("id", id).build())
          .addTag(key)
          .build());
    }
  }
}
