/*
 * Shows the widget preferences from an XML resource and reacts to edits. While resumed, it listens
 * on the shared preferences and keeps the transparency preference's summary in step with the
 * stored choice. When a setting the widget depends on changes, it tells WidgetProvider by
 * broadcast.
 */
package hr.meldevo.kadcekisa.android.widget;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class ConfigurationFragment extends PreferenceFragmentCompat
  implements SharedPreferences.OnSharedPreferenceChangeListener {

  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    setPreferencesFromResource(R.xml.widget_settings, rootKey);
    updateTransparencySummary();
  }

  public void onResume() {
    super.onResume();
    // Listening starts here and stops in onPause, so changes are handled only while the fragment
    // is in the foreground.
    getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(
    SharedPreferences sharedPreferences,
    String key) {

    updateTransparencySummary();

    // The fragment may already be detached, leaving no context to send the broadcast with.
    if (getContext() == null) {
      return;
    }

    if (key.equals(KadCeKisa.SHAREDPREFS_KEY_USER_NOTIFICATIONS)
      || key.equals(KadCeKisa.SHAREDPREFS_KEY_AUTOREFRESH_ALLOWED)
      || key.equals(KadCeKisa.SHAREDPREFS_KEY_BACKGROUND_TRANSPARENCY)) {
      Intent updateRequestIntent = new Intent(KadCeKisa.ACTION_SETTINGS_UPDATED).setClass(getContext(), WidgetProvider.class);
      getContext().sendBroadcast(updateRequestIntent);
    }
  }

  private void updateTransparencySummary() {
    // The choice is stored as a string index that defaults to "1"; "2", for example, selects the
    // third entry of transparency_entries, so the stored value must be a numeric index inside that
    // array.
    String transparency = getPreferenceManager().getSharedPreferences().getString(KadCeKisa.SHAREDPREFS_KEY_BACKGROUND_TRANSPARENCY, "1");
    int transparencyNumber = transparency != null ? Integer.parseInt(transparency) : 1;
    Preference transparencyPreference = findPreference(KadCeKisa.SHAREDPREFS_KEY_BACKGROUND_TRANSPARENCY);

    if (transparencyPreference != null) {
      String[] choices = getResources().getStringArray(R.array.transparency_entries);
      transparencyPreference.setSummary(choices[transparencyNumber]);
    }
  }
}
