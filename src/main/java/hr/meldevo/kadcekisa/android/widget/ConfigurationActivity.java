/*
 * Hosts the widget settings screen: it inflates a layout and puts a ConfigurationFragment into its
 * settings container.
 */
package hr.meldevo.kadcekisa.android.widget;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Main configuration page.
 */
public class ConfigurationActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.configuration_activity);

    // Load configuration fragment
    getSupportFragmentManager()
      .beginTransaction()
      .replace(R.id.settings_container, new ConfigurationFragment())
      .commit();
  }

  @Override
  public void onBackPressed() {
    // Ends the activity directly rather than using the default back handling.
    finish();
  }
}
