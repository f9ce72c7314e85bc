/*
 * Drives the home-screen widget across its layouts: an initial screen until first touched, a
 * selection menu with settings, mobile web and refresh, and the status content or a single
 * message. Clicks arrive as custom broadcast actions handled in onReceive, and a timeout alarm
 * returns the menu to the content view. Refreshing runs UpdateWorker through WorkManager,
 * periodically under one unique id when auto-refresh is allowed and once per explicit request, and
 * the worker's refresh-done broadcast triggers the redraw. The installed flag, status text,
 * timestamp, success flag and transparency level all live in default shared preferences.
 */
package hr.meldevo.kadcekisa.android.widget;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.AlarmManagerCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class WidgetProvider extends AppWidgetProvider
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// super.onReceive dispatches the standard widget broadcasts to onUpdate, onEnabled and
		// onDisabled before the custom actions are checked.
		super.onReceive(context, intent);

		String action = intent.getAction();

		if(action == null)
			return;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// The touch on the initial screen is the one action honoured before the installed flag is
		// set, and it is what sets that flag.
		if(action.equals(KadCeKisa.ACTION_INITIAL_SCREEN_TOUCH))
		{
			prefs.edit().putBoolean(KadCeKisa.SHAREDPREFS_KEY_IS_WIDGET_INSTALLED, true).apply();
			showSelectionLayout(context);
			return;
		}

		// Until the flag is set, every other action, refresh-done included, only redraws the
		// initial layout.
		if(!prefs.getBoolean(KadCeKisa.SHAREDPREFS_KEY_IS_WIDGET_INSTALLED, false))
		{
			showInitialLayout(context);
			return;
		}

		if(action.equals(KadCeKisa.ACTION_WIDGET_FORECAST_CLICKED))
		{
			showSelectionLayout(context);
			return;
		}

		if(action.equals(KadCeKisa.ACTION_REFRESH_DONE))
		{
			// Any pending select timeout is cancelled first; the branch below may re-arm the same
			// intent as a short delay instead.
			cancelTimeoutAlarm(context);

			// delaying user feedback feels weird if happens too close to each other ...
			// so, the minimum period between the explicit refresh and process completion is 1 second ...
			long timeDifference = System.currentTimeMillis() - prefs.getLong(KadCeKisa.SHAREDPREFS_KEY_EXPLICIT_REFRESH_TIMESTAMP, 0);

			// Example: a refresh that ends 300 ms after the tap redraws 700 ms later through the
			// select_timeout alarm, which itself calls updateContent.
			// With no explicit refresh stored the timestamp is 0, so the difference is huge and
			// content updates at once.
			if(timeDifference < KadCeKisa.UPDATE_MESSAGE_DURATION)
			{
				long delay = SystemClock.elapsedRealtime() + KadCeKisa.UPDATE_MESSAGE_DURATION - timeDifference;
				AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

				AlarmManagerCompat.setExact(manager, AlarmManager.ELAPSED_REALTIME, delay,
					KadCeKisaUtil.getSelectTimeoutIntent(context));
				return;
			}

			updateContent(context);
			return;
		}

		if(action.equals(KadCeKisa.ACTION_SELECT_TIMEOUT))
		{
			updateContent(context);
			return;
		}

		if(action.equals(KadCeKisa.ACTION_OPEN_SETTINGS))
		{
			// Cancelling the menu timeout and redrawing content at once leaves the widget showing
			// the status behind the opened activity rather than the menu.
			cancelTimeoutAlarm(context);

			Intent preferenceActivity = new Intent(context, ConfigurationActivity.class);
			preferenceActivity.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
				Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(preferenceActivity);

			updateContent(context);
			return;
		}

		if(action.equals(KadCeKisa.ACTION_OPEN_MOBILE_WEB))
		{
			cancelTimeoutAlarm(context);

			openMobileWebSite(context);
			updateContent(context);
			return;
		}

		if(action.equals(KadCeKisa.ACTION_STATUS_REFRESH_REQUEST))
		{
			// The tap time is stored so the refresh-done branch can keep the ongoing message
			// visible for at least UPDATE_MESSAGE_DURATION.
			prefs.edit().putLong(KadCeKisa.SHAREDPREFS_KEY_EXPLICIT_REFRESH_TIMESTAMP, System.currentTimeMillis()).apply();
			oneTimeUpdate(context);
			return;
		}

		if(action.equals(KadCeKisa.ACTION_SETTINGS_UPDATED))
		{
			updateContent(context);

			// Turning auto-refresh off cancels the periodic unique work; turning it on enqueues it
			// with KEEP, so an existing schedule is left as it is.
			if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KadCeKisa.SHAREDPREFS_KEY_AUTOREFRESH_ALLOWED, true))
				startUpdateService();
			else
				stopUpdateService();

			return;
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		// Runs before the installed check, so periodic refreshing is arranged even while the
		// widget still shows its initial screen.
		startUpdateServiceIfNeeded(context);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if(!prefs.getBoolean(KadCeKisa.SHAREDPREFS_KEY_IS_WIDGET_INSTALLED, false))
		{
			showInitialLayout(context);
			return;
		}
		updateContent(context);
	}

	private void startUpdateServiceIfNeeded(Context context)
	{
		WorkManager manager = WorkManager.getInstance();
		ListenableFuture<List<WorkInfo>> statuses =
			manager.getWorkInfosForUniqueWork(KadCeKisa.WORKMANAGER_WORK_ID);

		try
		{
			// get() blocks until WorkManager answers; any work info recorded under the unique id,
			// whatever its state, skips scheduling, and a failed or interrupted query skips it as
			// well.
			if(statuses.get().size() > 0)
				return;
		} catch(ExecutionException | InterruptedException e)
		{
			return;
		}

		if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KadCeKisa.SHAREDPREFS_KEY_AUTOREFRESH_ALLOWED, true))
			startUpdateService();
	}

	@Override
	public void onEnabled(Context context)
	{
		// Called for the first widget instance; the notification channel is created here as well
		// as before each notification the worker posts.
		if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KadCeKisa.SHAREDPREFS_KEY_AUTOREFRESH_ALLOWED, true))
			startUpdateService();
		KadCeKisaUtil.createNotificationChannel(context);
	}

	private void startUpdateService()
	{
		// The request uses WorkManager's minimum periodic interval, the shortest period it
		// accepts.
		PeriodicWorkRequest updateWorkRequest = new PeriodicWorkRequest.Builder(UpdateWorker.class,
			PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS).build();

		WorkManager.getInstance().enqueueUniquePeriodicWork(KadCeKisa.WORKMANAGER_WORK_ID,
			ExistingPeriodicWorkPolicy.KEEP, updateWorkRequest);
	}

	private void stopUpdateService()
	{
		WorkManager.getInstance().cancelUniqueWork(KadCeKisa.WORKMANAGER_WORK_ID);
	}

	private void oneTimeUpdate(Context context)
	{
		showOngoingUpdateMessage(context);
		OneTimeWorkRequest oneTimeRequest = new OneTimeWorkRequest.Builder(UpdateWorker.class).build();
		// With KEEP, a refresh requested while the previous one-time update is still pending or
		// running adds no second request.
		WorkManager.getInstance().enqueueUniqueWork(KadCeKisa.WORKMANAGER_ONE_TIME_UPDATE_ID,
			ExistingWorkPolicy.KEEP, oneTimeRequest);
	}

	private void showInitialLayout(Context context)
	{
		RemoteViews mainViews = new RemoteViews(context.getPackageName(), R.layout.widget_initial_layout);

		setBackgroundTransparency(context, mainViews, R.id.initial_layout_background_image);

		PendingIntent touchIntent = KadCeKisaUtil.getInitialScreenTouchIntent(context);
		// A tap anywhere on the initial layout sends the touch action that marks the widget
		// installed.
		mainViews.setOnClickPendingIntent(R.id.widget_initial_layout, touchIntent);

		ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
		AppWidgetManager.getInstance(context).updateAppWidget(thisWidget, mainViews);
	}

	private void showSelectionLayout(Context context)
	{
		RemoteViews mainViews = new RemoteViews(context.getPackageName(), R.layout.widget_selection_layout);

		setBackgroundTransparency(context, mainViews, R.id.selection_layout_background_image);

		PendingIntent settingsIntent = KadCeKisaUtil.getWidgetSettingsIntent(context);
		mainViews.setOnClickPendingIntent(R.id.option_settings, settingsIntent);

		PendingIntent webIntent = KadCeKisaUtil.getMobileWebIntent(context);
		mainViews.setOnClickPendingIntent(R.id.option_mobile_web, webIntent);

		PendingIntent refreshIntent = KadCeKisaUtil.getStatusRefreshRequestIntent(context);
		mainViews.setOnClickPendingIntent(R.id.option_widget_refresh, refreshIntent);

		ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
		AppWidgetManager.getInstance(context).updateAppWidget(thisWidget, mainViews);

		// set a timeout for the above content
		long triggerAtTime = SystemClock.elapsedRealtime() + KadCeKisa.SELECT_TIMEOUT;
		AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		AlarmManagerCompat.setExact(manager, AlarmManager.ELAPSED_REALTIME, triggerAtTime,
			KadCeKisaUtil.getSelectTimeoutIntent(context));
	}

	private static void cancelTimeoutAlarm(Context context)
	{
		AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// The same helper builds the PendingIntent for both showSelectionLayout and the
		// refresh-done delay, so this cancel removes whichever of those alarms is pending.
		manager.cancel(KadCeKisaUtil.getSelectTimeoutIntent(context));
	}

	private void openMobileWebSite(Context context)
	{
		String kckMobileUriText = context.getResources().getString(R.string.kck_mobile_web_uri);
		Uri uri = Uri.parse(kckMobileUriText);

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private void updateContent(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		String text = prefs.getString(KadCeKisa.SHAREDPREFS_KEY_LATEST_STATUS_TEXT, "");

		// When isInvalidString rejects the saved text, the failure message replaces the content
		// view.
		if(KadCeKisaUtil.isInvalidString(text))
		{
			showFailedToUpdateMessage(context);
			return;
		}

		// A missing success flag reads as false, which shows the red dot.
		boolean status = prefs.getBoolean(KadCeKisa.SHAREDPREFS_KEY_LATEST_STATUS_UPDATE_SUCCESS, false);
		String timestamp = prefs.getString(KadCeKisa.SHAREDPREFS_KEY_LATEST_STATUS_TIMESTAMP, "");

		setWidgetContent(context, text, timestamp, status);
	}

	private void showOngoingUpdateMessage(Context context)
	{
		String message = context.getString(R.string.widget_ongoing_update);
		showSingleMessage(context, message, false, false, false);
	}

	private void showFailedToUpdateMessage(Context context)
	{
		String message = context.getString(R.string.widget_failed_to_update);
		showSingleMessage(context, message, true, false, true);
	}

	private void showSingleMessage(Context context, String message, boolean notifyStatus, boolean statusOk,
		boolean userRefreshAllowed)
	{
		// Each updateAppWidget call replaces the whole view, so the ongoing message, having no
		// click handler and a hidden dot, ignores taps until the refresh finishes, while the
		// failure message shows a red dot and a tap reopens the selection menu.
		RemoteViews mainViews = new RemoteViews(context.getPackageName(), R.layout.widget_singlemessage_layout);

		setBackgroundTransparency(context, mainViews, R.id.single_message_layout_background_image);

		mainViews.setTextViewText(R.id.singlemessage, message);

		if(userRefreshAllowed)
		{
			PendingIntent refreshIntent = KadCeKisaUtil.getForecastClickedIntent(context);
			mainViews.setOnClickPendingIntent(R.id.widget_single_message_layout, refreshIntent);
		}

		int visibility = notifyStatus ? View.VISIBLE : View.INVISIBLE;
		mainViews.setViewVisibility(R.id.update_status, visibility);

		int statusDrawable = statusOk ? R.drawable.green_status_dot : R.drawable.red_status_dot;
		mainViews.setImageViewResource(R.id.update_status, statusDrawable);

		ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
		AppWidgetManager.getInstance(context).updateAppWidget(thisWidget, mainViews);
	}

	private void setBackgroundTransparency(Context context, RemoteViews mainViews, int backgroundId)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String value = prefs.getString(KadCeKisa.SHAREDPREFS_KEY_BACKGROUND_TRANSPARENCY, "1"); // 1 - 4

		// The stored level 1 to 4 maps to alpha 255 - level*255/4 with integer division: 1 gives
		// 192, 2 gives 128, 3 gives 64 and 4 gives 0, fully transparent; a null value falls back
		// to level 1.
		int level4Transparency = value != null ? Integer.parseInt(value) : 1;

		// transform to MIN_TRANSPARENCY to MAX_TRANSPARENCY bounds
		int numericValue = MIN_TRANSPARENCY - (level4Transparency * (MIN_TRANSPARENCY - MAX_TRANSPARENCY)) / 4;

		mainViews.setInt(backgroundId, "setImageAlpha", numericValue);
	}

	private void setWidgetContent(Context context, String text, String timestamp, boolean updateStatus)
	{
		RemoteViews mainViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

		setBackgroundTransparency(context, mainViews, R.id.widget_background_image);

		PendingIntent forecastIntent = KadCeKisaUtil.getForecastClickedIntent(context);
		// A tap on the content opens the selection menu through the forecast-clicked action.
		mainViews.setOnClickPendingIntent(R.id.widgetlayout, forecastIntent);
		mainViews.setTextViewText(R.id.textContent, buildWidgetTextContent(context, text, timestamp));
		mainViews.setViewVisibility(R.id.update_status, View.VISIBLE);

		int statusIconId = updateStatus ? R.drawable.green_status_dot : R.drawable.red_status_dot;
		mainViews.setImageViewResource(R.id.update_status, statusIconId);

		ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
		AppWidgetManager.getInstance(context).updateAppWidget(thisWidget, mainViews);
	}

	private SpannableString buildWidgetTextContent(Context context, String text, String timestamp)
	{
		// cut off the text from the last occurrence of the Twitter tag
		String prohibitedChunk = context.getResources().getString(R.string.twitter_tag);

		// lastIndexOf drops only the last occurrence of the tag and everything after it, keeping
		// any earlier occurrences in the text.
		int prohibitedStart = text.lastIndexOf(prohibitedChunk);

		if(prohibitedStart > -1)
			text = text.substring(0, prohibitedStart);

		Calendar nowCalendar = Calendar.getInstance();

		int dayDiff = 0;
		try
		{
			// The timestamp is in UTC; the calendars then compare local dates.
			SimpleDateFormat formatter = new SimpleDateFormat(KadCeKisa.KCK_API_TIMESTAMP_FORMAT, Locale.US);
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date tweetDate = formatter.parse(timestamp);

			Calendar tweetCalendar = Calendar.getInstance();
			tweetCalendar.setTime(tweetDate);

			// A day offset of 1 shows the one-day label, larger values the older label, and 0 or
			// anything lower falls through to the clock time.
			dayDiff = KadCeKisaUtil.getDayOffset(tweetCalendar, nowCalendar);
		} catch(ParseException pe)
		{
			// unparsable timestamp - treated as today
		}

		// set the time or flag a day difference
		StringBuilder builder = new StringBuilder();
		builder.append("[");

		if(dayDiff == 1) // yesterday
			builder.append(context.getResources().getString(R.string.status_one_day_old));
		else if(dayDiff > 1)
			builder.append(context.getResources().getString(R.string.status_more_then_one_day_old));
		else // today
		{
			int hour, min;
			try
			{
				// Hour and minute are sliced from fixed positions 11-12 and 14-15 of the raw
				// string, independent of the parse above, so a timestamp that failed to parse
				// still gets a time if it is long enough.
				hour = Integer.parseInt(timestamp.substring(11, 13));

				// shift the stored hour by the local zone and daylight saving offsets
				hour += KadCeKisaUtil.milisToHours(nowCalendar.get(Calendar.ZONE_OFFSET));
				hour += KadCeKisaUtil.milisToHours(nowCalendar.get(Calendar.DST_OFFSET));
				// wrap into 0-23 in both directions
				hour = (hour + 24) % 24;

				min = Integer.parseInt(timestamp.substring(14, 16));
			} catch(IndexOutOfBoundsException exception)
			{
				// A timestamp too short for these slices leaves both at -1, so nothing is written
				// between the brackets and the prefix is just "[] ".
				hour = -1;
				min = -1;
			}

			if(hour > -1 && min > -1)
			{
				// Single-digit values get a leading zero, giving HH:mm such as 09:05.
				if(hour < 10)
					builder.append("0");
				builder.append(hour);
				builder.append(":");

				if(min < 10)
					builder.append("0");
				builder.append(min);
			}
		}
		builder.append("] ");

		// tsLength covers the bracketed prefix including its trailing space, so the gray span ends
		// exactly where the status text begins.
		int tsLength = builder.toString().length();
		builder.append(text);

		int messageLength = builder.toString().length();
		SpannableString spannedContent = new SpannableString(builder.toString());

		spannedContent.setSpan(new ForegroundColorSpan(CUSTOM_GRAY), 0, tsLength,
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannedContent.setSpan(new ForegroundColorSpan(Color.WHITE), tsLength, messageLength,
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannedContent;
	}

	@Override
	public void onDisabled(Context context)
	{
		// Runs when the last widget instance is removed: periodic work stops, the status
		// notification goes away, and clearing the installed flag makes the next added widget
		// start at the initial layout.
		stopUpdateService();
		clearStatusNotification(context);
		resetWidgetState(context);
	}

	private void clearStatusNotification(Context context)
	{
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(KadCeKisa.USER_NOTIFICATION_ID);
	}

	private void resetWidgetState(Context context)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putBoolean(KadCeKisa.SHAREDPREFS_KEY_IS_WIDGET_INSTALLED, false).apply();
	}

	// in line with the "setImageAlpha" method doc
	private static final int MAX_TRANSPARENCY = 0x00;
	private static final int MIN_TRANSPARENCY = 0xFF;

	// custom gray
	private static final int CUSTOM_GRAY = 0xFFaaaaaa;
}
