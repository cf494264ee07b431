package com.quanetra.muslimprayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PermissionGroupInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// Starts the app as its host does and prints what the home screen shows.
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() {
    MainActivity activity = launch().get();
    System.out.println("Home screen:\n" + ((TextView) activity.findViewById(R.id.times)).getText());
  }

  // the host's part: the device's location permission group; MainActivity launched, up to resumed
  static ActivityController<MainActivity> launch() {
    PermissionGroupInfo group = new PermissionGroupInfo();
    group.name = "android.permission-group.LOCATION";
    group.labelRes = App.instance.getResources().getIdentifier("permgrouplab_location", "string", "android");
    shadowOf(App.instance.getPackageManager()).addPermissionGroupInfo(group);
    return Robolectric.buildActivity(MainActivity.class,
        App.instance.getPackageManager().getLaunchIntentForPackage(App.instance.getPackageName())).setup();
  }
}
