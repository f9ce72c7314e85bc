package hr.meldevo.kadcekisa.android.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The home screen's part under Robolectric, which hosts the widget here: it starts WorkManager as
 * Android does at process start, places the widget, taps the views named in the system property
 * "taps" and prints what the widget shows after each step. The tests reuse it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreen.Launcher.class)
public class HomeScreen {

  /** Robolectric's launcher lacks updateAppWidget(ComponentName, RemoteViews), which WidgetProvider calls. */
  @Implements(AppWidgetManager.class)
  public static class Launcher extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
      updateAppWidget(getAppWidgetIds(provider), views);
    }
  }

  Application context;
  private ShadowAppWidgetManager launcher;
  private int widgetId;
  private final List<Notification> shownNotifications = new ArrayList<>();

  @Test
  public void run() throws Exception {
    place();
    print("placed");
    for (String tap : System.getProperty("taps", "").split(",")) {
      if (tap.trim().isEmpty()) {
        continue;
      }
      if (view(tap.trim()) == null) {
        later(3);
        print("3 s later");
      }
      tap(tap.trim());
      print("tap " + tap.trim());
    }
    later(3);
    print("3 s later");
  }

  void place() throws Exception {
    context = RuntimeEnvironment.getApplication();
    ShadowAlarmManager.setAutoSchedule(true);
    // A new process has no WorkManager yet; Robolectric keeps the last test's in the library's statics.
    for (String field : new String[] {"sDefaultInstance", "sDelegatedInstance"}) {
      Field instance = WorkManagerImpl.class.getDeclaredField(field);
      instance.setAccessible(true);
      instance.set(null, null);
    }
    Robolectric.setupContentProvider(WorkManagerInitializer.class);
    launcher = shadowOf(AppWidgetManager.getInstance(context));
    widgetId = launcher.createWidget(WidgetProvider.class, R.layout.widget_initial_layout);
    settle();
  }

  void tap(String idName) {
    view(idName).performClick();
    ShadowLooper.idleMainLooper();
  }

  void update() {
    context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, WidgetProvider.class)
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
    ShadowLooper.idleMainLooper();
  }

  void remove() {
    context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(context, WidgetProvider.class));
    settle();
  }

  /** Lets the main looper run, and the one-time update finish, without moving the clock. */
  void settle() {
    ShadowLooper.idleMainLooper();
    try {
      for (int wait = 0; wait < 3000
        && !works(KadCeKisa.WORKMANAGER_ONE_TIME_UPDATE_ID).stream().allMatch(work -> work.getState().isFinished()); wait++) {
        ShadowLooper.idleMainLooper();
        Thread.sleep(10);
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    ShadowLooper.idleMainLooper();
  }

  /** Moves the clock, so that due alarms fire. */
  void later(int seconds) {
    settle();
    ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    settle();
  }

  List<WorkInfo> works(String name) throws Exception {
    return WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get();
  }

  View widget() {
    return launcher.getViewFor(widgetId);
  }

  View view(String idName) {
    return widget().findViewById(context.getResources().getIdentifier(idName, "id", context.getPackageName()));
  }

  List<String> texts() {
    List<String> texts = new ArrayList<>();
    collectTexts(widget(), texts);
    return texts;
  }

  private static void collectTexts(View view, List<String> texts) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collectTexts(((ViewGroup) view).getChildAt(i), texts);
      }
    }
  }

  /** "green" or "red" for a visible status dot, else null. */
  String dot() {
    ImageView dot = widget().findViewById(R.id.update_status);
    if (dot == null || dot.getVisibility() != View.VISIBLE) {
      return null;
    }
    return shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.green_status_dot ? "green" : "red";
  }

  List<Notification> notifications() {
    return shadowOf((NotificationManager) context.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
  }

  /** Starts the settings screen as Android would for the intent that the widget sent. */
  PreferenceScreen openSettings(Intent intent) {
    ConfigurationActivity activity = Robolectric.buildActivity(ConfigurationActivity.class, intent).setup().get();
    ShadowLooper.idleMainLooper();
    return ((PreferenceFragmentCompat) activity.getSupportFragmentManager()
      .findFragmentById(R.id.settings_container)).getPreferenceScreen();
  }

  private void print(String step) {
    System.out.println("== " + step);
    System.out.println("  widget: " + (dot() == null ? "" : "(" + dot() + " dot) ") + String.join(" | ", texts()));
    for (Intent intent = shadowOf(context).getNextStartedActivity(); intent != null;
         intent = shadowOf(context).getNextStartedActivity()) {
      if (intent.getComponent() == null) {
        System.out.println("  opens: " + intent.getAction() + " " + intent.getData());
        continue;
      }
      System.out.println("  opens: " + intent.getComponent().getShortClassName());
      PreferenceScreen screen = openSettings(intent);
      for (int i = 0; i < screen.getPreferenceCount(); i++) {
        CharSequence summary = screen.getPreference(i) instanceof TwoStatePreference
          ? (((TwoStatePreference) screen.getPreference(i)).isChecked() ? "on" : "off")
          : screen.getPreference(i).getSummary();
        System.out.println("    " + screen.getPreference(i).getTitle() + ": " + summary);
      }
    }
    for (Notification notification : notifications()) {
      if (!shownNotifications.contains(notification)) {
        shownNotifications.add(notification);
        System.out.println("  notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
          + ": " + notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
          + " [" + notification.actions[0].title + "]");
      }
    }
  }
}
