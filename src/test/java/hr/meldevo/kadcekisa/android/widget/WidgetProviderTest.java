package hr.meldevo.kadcekisa.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreen.Launcher.class)
public class WidgetProviderTest {
  private final HomeScreen home = new HomeScreen();
  private SharedPreferences prefs;

  @Before
  public void placeWidget() throws Exception {
    home.place();
    prefs = PreferenceManager.getDefaultSharedPreferences(home.context);
  }

  private WorkInfo.State periodicWork() throws Exception {
    return home.works(KadCeKisa.WORKMANAGER_WORK_ID).get(0).getState();
  }

  @Test
  public void placedWidgetShowsInitialLayoutAndSchedulesUpdates() throws Exception {
    assertEquals(Collections.singletonList("Dodirni za početak"), home.texts());
    assertEquals(WorkInfo.State.ENQUEUED, periodicWork());
    NotificationManager manager = home.context.getSystemService(NotificationManager.class);
    assertNotNull(manager.getNotificationChannel(KadCeKisa.CHANNEL_ID));
  }

  @Test
  public void updateEnqueuesWorkAgainOnlyWhenWorkManagerHasNone() throws Exception {
    WorkManager.getInstance(home.context).cancelUniqueWork(KadCeKisa.WORKMANAGER_WORK_ID);
    home.update();
    assertEquals(WorkInfo.State.CANCELLED, periodicWork());

    WorkManager.getInstance(home.context).pruneWork().getResult().get();
    home.update();
    assertEquals(WorkInfo.State.ENQUEUED, periodicWork());
  }

  @Test
  public void firstTouchShowsOptionsThenContentAfterTimeout() throws Exception {
    home.tap("widget_initial_layout");
    assertTrue(prefs.getBoolean(KadCeKisa.SHAREDPREFS_KEY_IS_WIDGET_INSTALLED, false));
    assertEquals(Arrays.asList("Postavke", "Web", "Osvježi"), home.texts());

    home.later(3);
    assertEquals(Collections.singletonList("Osvježavanje nije uspjelo"), home.texts());
    assertEquals("red", home.dot());

    home.tap("widget_single_message_layout");
    assertEquals(Arrays.asList("Postavke", "Web", "Osvježi"), home.texts());
  }

  @Test
  public void storedStatusFromYesterdayShowsLabelWithoutFeedTag() throws Exception {
    Calendar yesterday = Calendar.getInstance();
    yesterday.add(Calendar.DATE, -1);
    prefs.edit()
      .putString(KadCeKisa.SHAREDPREFS_KEY_LATEST_STATUS_TEXT, "Kiša oko podneva #kadcekisa http://t.co/x")
      .putString(KadCeKisa.SHAREDPREFS_KEY_LATEST_STATUS_TIMESTAMP,
        new SimpleDateFormat(KadCeKisa.KCK_API_TIMESTAMP_FORMAT, Locale.US).format(yesterday.getTime()))
      .putBoolean(KadCeKisa.SHAREDPREFS_KEY_LATEST_STATUS_UPDATE_SUCCESS, true)
      .commit();

    home.tap("widget_initial_layout");
    home.later(3);

    assertEquals(Collections.singletonList("[jučer] Kiša oko podneva "), home.texts());
    assertEquals("green", home.dot());
  }

  @Test
  public void settingsShowPreferencesAndChangesReachTheWidget() throws Exception {
    home.tap("widget_initial_layout");
    home.tap("option_settings");

    Intent started = shadowOf(home.context).getNextStartedActivity();
    assertEquals(ConfigurationActivity.class.getName(), started.getComponent().getClassName());
    PreferenceScreen screen = home.openSettings(started);
    assertEquals(3, screen.getPreferenceCount());
    assertEquals("Obavijesti", screen.getPreference(0).getTitle());
    assertEquals("Automatsko osvježavanje", screen.getPreference(1).getTitle());
    ListPreference transparency = (ListPreference) screen.getPreference(2);
    assertEquals("Malo prozirno", transparency.getSummary());

    transparency.setValue("3");
    home.settle();
    assertEquals("Jako prozirno", transparency.getSummary());
    assertEquals(255 - 3 * 255 / 4, ((ImageView) home.view("single_message_layout_background_image")).getImageAlpha());

    TwoStatePreference autorefresh = (TwoStatePreference) screen.getPreference(1);
    autorefresh.setChecked(false);
    home.settle();
    assertEquals(WorkInfo.State.CANCELLED, periodicWork());

    autorefresh.setChecked(true);
    home.settle();
    assertEquals(WorkInfo.State.ENQUEUED, periodicWork());
  }

  @Test
  public void mobileWebOptionOpensWebPageAndReturnsToContent() throws Exception {
    home.tap("widget_initial_layout");
    home.tap("option_mobile_web");

    Intent started = shadowOf(home.context).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals(Uri.parse("https://forecast.example/m/"), started.getData());
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    assertEquals(Collections.singletonList("Osvježavanje nije uspjelo"), home.texts());
  }

  @Test
  public void removingWidgetCancelsUpdatesAndResetsInstalledFlag() throws Exception {
    home.tap("widget_initial_layout");
    home.remove();

    assertEquals(WorkInfo.State.CANCELLED, periodicWork());
    assertFalse(prefs.getBoolean(KadCeKisa.SHAREDPREFS_KEY_IS_WIDGET_INSTALLED, true));
  }
}
