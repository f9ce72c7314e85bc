/*
 * Holds the widget's shared constants: preference keys, broadcast action names, notification and
 * WorkManager identifiers, a timestamp pattern and timing values, all implicitly public static
 * final.
 */
package hr.meldevo.kadcekisa.android.widget;

interface KadCeKisa {
  String L = "kadcekisa";
  /**
   * Date pattern with a literal T separator, 24-hour hours and no time zone part.
   */
  String KCK_API_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
  int UPDATE_MESSAGE_DURATION = 1000;
  int SELECT_TIMEOUT = 3000;
  String CHANNEL_ID = "hr.meldevo.kadcekisa.notification_channel_id";
  /**
   * Fixed ID passed to notify, so each new user notification replaces the previous one.
   */
  int USER_NOTIFICATION_ID = 3984579;
  String WORKMANAGER_WORK_ID = "hr.meldevo.kadcekisa.updater_work_id";
  String WORKMANAGER_ONE_TIME_UPDATE_ID = "hr.meldevo.kadcekisa.one_time_update_id";

  // Shared preferences keys
  String SHAREDPREFS_KEY_USER_NOTIFICATIONS = "user.notifications";
  String SHAREDPREFS_KEY_AUTOREFRESH_ALLOWED = "autorefresh.allowed";
  /**
   * Holds a string index into the transparency entries array, not a number.
   */
  String SHAREDPREFS_KEY_BACKGROUND_TRANSPARENCY = "pref.widget_background_transparency";
  String SHAREDPREFS_KEY_LATEST_STATUSID = "latest.status.id";
  String SHAREDPREFS_KEY_LATEST_STATUS_TEXT = "latest.status.text";
  String SHAREDPREFS_KEY_LATEST_STATUS_TIMESTAMP = "latest.status.timestamp";
  String SHAREDPREFS_KEY_LATEST_STATUS_UPDATE_SUCCESS = "latest.status.update.success";
  String SHAREDPREFS_KEY_EXPLICIT_REFRESH_TIMESTAMP = "state.explicit_refresh_timestamp";
  String SHAREDPREFS_KEY_IS_WIDGET_INSTALLED = "is.widget.installed";

  // Actions
  String ACTION_REFRESH_DONE = "hr.meldevo.kadcekisa.refresh_done";
  /**
   * Each action from here on is set on an explicit intent addressed to WidgetProvider; the
   * distinct action strings also keep the PendingIntents built with request code 0 separate.
   */
  String ACTION_SELECT_TIMEOUT = "hr.meldevo.kadcekisa.select_timeout";
  String ACTION_WIDGET_ALARM_TICK = "hr.meldevo.kadcekisa.alarm_tick";
  String ACTION_STATUS_REFRESH_REQUEST = "hr.meldevo.kadcekisa.status_refresh_request";
  String ACTION_SETTINGS_UPDATED = "hr.meldevo.kadcekisa.settings_updated";
  String ACTION_OPEN_MOBILE_WEB = "hr.meldevo.kadcekisa.open_mobile_web";
  String ACTION_OPEN_SETTINGS = "hr.meldevo.kadcekisa.open_settings";
  String ACTION_INITIAL_SCREEN_TOUCH = "hr.meldevo.kadcekisa.initial_screen_touch";
  String ACTION_WIDGET_FORECAST_CLICKED = "hr.meldevo.kadcekisa.forecast_clicked";
}
