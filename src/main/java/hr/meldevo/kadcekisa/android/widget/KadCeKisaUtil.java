/*
 * Groups static helpers for the widget. Factory methods build broadcast PendingIntents that send
 * each widget action to WidgetProvider. The alarm helpers schedule or cancel a repeating tick
 * whose period depends on the local hour and on the autorefresh preference. Other helpers format
 * the time, count calendar days, build the Retrofit client for the forecast API, and create the
 * notification channel that showNotification posts on.
 */
package hr.meldevo.kadcekisa.android.widget;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import hr.meldevo.kadcekisa.android.widget.api.KadCeKisaService;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class KadCeKisaUtil {
  private static final int MILLIS_IN_MINUTE = 60 * 1000;

  /**
   * Builds the current local time as zero-padded 24-hour "HH:mm"; at 7:05 the hour 7 gets a
   * leading 0, giving "07:05".
   */
  public static String getCurrentTimeString() {
    Calendar calendar = Calendar.getInstance();
    StringBuilder sb = new StringBuilder();

    int hours = calendar.get(Calendar.HOUR_OF_DAY);
    if (hours < 10) {
      // 0 pad
      sb.append("0");
    }
    sb.append(hours);
    sb.append(":");
    int minutes = calendar.get(Calendar.MINUTE);
    if (minutes < 10) {
      // 0 pad
      sb.append("0");
    }
    sb.append(minutes);

    return sb.toString();
  }

  /**
   * These factories all use request code 0 with FLAG_UPDATE_CURRENT. They stay separate
   * PendingIntents only because their actions differ, and asking again for the same action returns
   * the same one, which is what lets cancel find the alarm intent.
   */
  private static PendingIntent getWidgetAlarmTickIntent(Context context) {
    return PendingIntent.getBroadcast(
      context, 0,
      new Intent(KadCeKisa.ACTION_WIDGET_ALARM_TICK).setClass(context, WidgetProvider.class),
      PendingIntent.FLAG_UPDATE_CURRENT);
  }

  static PendingIntent getSelectTimeoutIntent(Context context) {
    return PendingIntent.getBroadcast(
      context, 0,
      new Intent(KadCeKisa.ACTION_SELECT_TIMEOUT).setClass(context, WidgetProvider.class),
      PendingIntent.FLAG_UPDATE_CURRENT);
  }

  static PendingIntent getStatusRefreshRequestIntent(Context context) {
    return PendingIntent.getBroadcast(
      context, 0,
      new Intent(KadCeKisa.ACTION_STATUS_REFRESH_REQUEST).setClass(context, WidgetProvider.class),
      PendingIntent.FLAG_UPDATE_CURRENT);
  }

  static PendingIntent getMobileWebIntent(Context context) {
    return PendingIntent.getBroadcast(
      context, 0,
      new Intent(KadCeKisa.ACTION_OPEN_MOBILE_WEB).setClass(context, WidgetProvider.class),
      PendingIntent.FLAG_UPDATE_CURRENT);
  }

  static PendingIntent getWidgetSettingsIntent(Context context) {
    return PendingIntent.getBroadcast(
      context, 0,
      new Intent(KadCeKisa.ACTION_OPEN_SETTINGS).setClass(context, WidgetProvider.class),
      PendingIntent.FLAG_UPDATE_CURRENT);
  }

  static PendingIntent getInitialScreenTouchIntent(Context context) {
    return PendingIntent.getBroadcast(
      context, 0,
      new Intent(KadCeKisa.ACTION_INITIAL_SCREEN_TOUCH).setClass(context, WidgetProvider.class),
      PendingIntent.FLAG_UPDATE_CURRENT);
  }

  static PendingIntent getForecastClickedIntent(Context context) {
    return PendingIntent.getBroadcast(
      context, 0,
      new Intent(KadCeKisa.ACTION_WIDGET_FORECAST_CLICKED).setClass(context, WidgetProvider.class),
      PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Returns how many minutes until next refresh.
   * <p>
   * Interval:
   * - 10 minutes between 6a.m to 9a.m,
   * - the minutes left until 6a.m. between 1a.m. and 6a.m.,
   * - 30 minutes otherwise.
   */
  private static int getRefreshIntervalInMinutes() {
    Calendar calendar = Calendar.getInstance();
    int hour = calendar.get(Calendar.HOUR_OF_DAY);

    // Worked cases: 7:40 gives 10; 2:15 gives (6 - 2) * 60 - 15 = 225; hour 0 and any hour from 9
    // on give 30.
    if (hour >= 6 && hour < 9) {
      return 10;
    } else if (hour < 9 && hour >= 1) {
      return (6 - hour) * 60 - calendar.get(Calendar.MINUTE);
    } else {
      return 30;
    }
  }

  public static void setRefreshAlarmIfAllowed(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // Autorefresh is on unless the user has turned it off; an absent key counts as allowed.
    if (!prefs.getBoolean(KadCeKisa.SHAREDPREFS_KEY_AUTOREFRESH_ALLOWED, true)) {
      return;
    }

    // The interval is read once per call and used both as the first delay and as the repeat
    // period, so the period chosen at scheduling time stays until the alarm is set again.
    int millis = KadCeKisaUtil.getRefreshIntervalInMinutes() * MILLIS_IN_MINUTE;
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // Just to be sure we don't have any multiple alarms going off.
    alarmManager.cancel(getWidgetAlarmTickIntent(context));

    // ELAPSED_REALTIME counts from boot and does not wake the device; the tick is delivered when
    // the device next wakes.
    alarmManager.setRepeating(
      AlarmManager.ELAPSED_REALTIME,
      SystemClock.elapsedRealtime() + millis,
      millis,
      getWidgetAlarmTickIntent(context));
  }

  /**
   * Cancels already set refresh alarm, if any.
   */
  static void cancelRefreshAlarm(Context context) {
    // Cancels by an equal PendingIntent, so it matches the alarm set in setRefreshAlarmIfAllowed.
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarmManager.cancel(getWidgetAlarmTickIntent(context));
  }

  /**
   * Returns how many full hours there is in specified miliseconds.
   */
  static int milisToHours(int millis) {
    if (millis == 0) {
      return 0;
    }
    // Integer division truncates: 5,400,000 ms is 5400 seconds, giving 1 hour.
    return ((millis / 1000) / 3600);
  }

  static boolean isInvalidString(String string) {
    if (string == null) {
      return true;
    }

    // Only null and empty count as invalid; a string of spaces passes.
    return string.length() == 0;
  }

  /**
   * It compares only year, month and day!
   */
  static int getDayOffset(Calendar start, Calendar end) {
    // Swapping makes the result the absolute number of days regardless of argument order.
    if (start.after(end)) {
      Calendar swap = start;
      start = end;
      end = swap;
    }
    int offset = 0;
    Calendar date = Calendar.getInstance();
    // Steps a copy forward one calendar day at a time until year, month and day match end, so time
    // of day is ignored and the cost grows with the gap; 30 Jan 23:00 to 2 Feb 01:00 counts 3.
    date.setTime(start.getTime());

    // While the date does not equal the end date
    while ((date.get(Calendar.YEAR) != end.get(Calendar.YEAR))
      || (date.get(Calendar.MONTH) != end.get(Calendar.MONTH))
      || (date.get(Calendar.DAY_OF_MONTH) != end.get(Calendar.DAY_OF_MONTH))) {

      date.add(Calendar.DATE, 1);
      offset++;
    }

    return offset;
  }

  static KadCeKisaService createApiService() {
    // If Android API version greater or equal to 24,
    // KadCeKisa API is used with https protocol.
    String kadcekisaApiProtocol = Build.VERSION.SDK_INT < 24 ?
      "http://" : "https://";

    // When the system property kadcekisa.api.url is set, it replaces the default base URL;
    // Retrofit requires the base URL to end with a slash.
    Retrofit retrofit = new Retrofit.Builder()
      .baseUrl(System.getProperty("kadcekisa.api.url", kadcekisaApiProtocol + "forecast.example/api/v1/"))
      .addConverterFactory(GsonConverterFactory.create())
      .client(new OkHttpClient.Builder()
        .readTimeout(10, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .build())
      .build();

    return retrofit.create(KadCeKisaService.class);
  }

  static void createNotificationChannel(Context context) {
    // Create the NotificationChannel, but only on API 26+ because
    // the NotificationChannel class is new and not in the support library
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
      // Returning when the channel already exists makes repeated calls no-ops.
      if (notificationManager.getNotificationChannel(KadCeKisa.CHANNEL_ID) != null) {
        return;
      }

      CharSequence name = context.getString(R.string.channel_name);
      String description = context.getString(R.string.channel_description);
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel channel = new NotificationChannel(KadCeKisa.CHANNEL_ID, name, importance);
      channel.setDescription(description);
      // Register the channel with the system; you can't change the importance
      // or other notification behaviors after this
      notificationManager.createNotificationChannel(channel);
    }
  }

  static void showNotification(Context context, String text) {
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.notification_action_url)));
    intent.setData(Uri.parse(context.getString(R.string.notification_action_url)));
    // Tapping the notification and tapping its action button both fire this same PendingIntent,
    // which opens the configured URL in a viewer.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

    Notification notification = new NotificationCompat.Builder(context, KadCeKisa.CHANNEL_ID)
      .setSmallIcon(R.drawable.notification)
      .setContentTitle(context.getString(R.string.notification_title))
      .setContentText(text)
      .setContentIntent(pendingIntent)
      .addAction(R.drawable.ic_open_in_new_black_24dp, context.getString(R.string.pogledaj_na_webu), pendingIntent)
      .setAutoCancel(true)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .build();

    // Set after build, this replaces any defaults the builder put in with sound only.
    notification.defaults = Notification.DEFAULT_SOUND;

    // notificationId is a unique int for each notification that you must define
    notificationManager.notify(KadCeKisa.USER_NOTIFICATION_ID, notification);
  }
}
