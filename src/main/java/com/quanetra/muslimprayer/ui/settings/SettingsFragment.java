package com.quanetra.muslimprayer.ui.settings;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.quanetra.muslimprayer.R;

// The settings screen, or the nested screen that rootKey names.
public class SettingsFragment extends PreferenceFragmentCompat {
  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    setPreferencesFromResource(R.xml.settings, rootKey);
  }
}
