/*
 * Builds the home screen's only text view. updateTimes runs each time the view is created and can
 * be called again to refresh the text from Globals.
 */
package com.quanetra.muslimprayer.ui.home;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.batoulapps.adhan.PrayerTimes;
import com.quanetra.muslimprayer.R;

import common.Globals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// The saved place name, then today's prayer times.
public class HomeFragment extends Fragment {
  public HomeFragment() {
    super(R.layout.fragment_home);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    updateTimes();
  }

  public void updateTimes() {
    // An empty saved name leaves the text empty, so any prayer lines would then begin with a
    // newline.
    StringBuilder text = new StringBuilder(PreferenceManager.getDefaultSharedPreferences(requireContext())
        .getString("SAVED_PLACE_NAME_KEY", ""));
    if (!Globals.prayerTimes.isEmpty()) {
      // Entry 0 is read as today.
      PrayerTimes today = Globals.prayerTimes.get(0);
      // names and times are parallel arrays, so index i pairs a label with its time; for example,
      // index 3 is Asr.
      int[] names = {R.string.fajr, R.string.sunrise, R.string.dhuhr, R.string.asr, R.string.maghrib, R.string.isha};
      Date[] times = {today.fajr, today.sunrise, today.dhuhr, today.asr, today.maghrib, today.isha};
      // Locale.US keeps ASCII digits in any device language, and HH is the 24-hour clock, so 7:05
      // pm shows as 19:05.
      SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
      for (int i = 0; i < names.length; i++) {
        // Two spaces separate the label from the time, for example "Fajr  04:12".
        text.append('\n').append(getString(names[i])).append("  ").append(sdf.format(times[i]));
      }
    }
    ((TextView) requireView().findViewById(R.id.times)).setText(text);
  }
}
