/*
 * Runs when WorkManager's delay ends. It makes sure the high-importance "alarms" channel exists,
 * then posts a notification titled with the prayer name from its input data and returns success.
 */
package com.quanetra.muslimprayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

// Posts the notification of a prayer's alarm.
public class AlarmWorker extends Worker {
  public AlarmWorker(Context context, WorkerParameters params) {
    super(context, params);
  }

  @Override
  public Result doWork() {
    Context context = getApplicationContext();
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Creating a channel that already exists only refreshes its name, so this can run on every
    // alarm.
    manager.createNotificationChannel(new NotificationChannel("alarms", context.getString(R.string.alarms),
        NotificationManager.IMPORTANCE_HIGH));
    // The input id becomes the notification id. A missing id falls back to 0, so such alarms
    // replace one another.
    manager.notify(getInputData().getInt("id", 0), new NotificationCompat.Builder(context, "alarms")
        .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
        .setContentTitle(getInputData().getString("name"))
        .build());
    return Result.success();
  }
}
