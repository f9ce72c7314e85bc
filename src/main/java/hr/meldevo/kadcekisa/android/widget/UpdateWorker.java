/*
 * Runs one background fetch of the latest status, checks it, and records the outcome in default
 * shared preferences for the widget to draw. doWork takes the first item of the API response,
 * decodes HTML entities in its text, and requires text, id and date to pass isInvalidString. Each
 * return path broadcasts the refresh-done action to WidgetProvider, which then reads the saved
 * keys back. Only a status whose id differs from the stored one raises a notification and
 * overwrites the saved id, text and timestamp.
 */
package hr.meldevo.kadcekisa.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import hr.meldevo.kadcekisa.android.widget.api.Tweet;
import hr.meldevo.kadcekisa.android.widget.api.TweetsResponse;

import java.io.IOException;
import java.net.HttpURLConnection;

import retrofit2.Response;

public class UpdateWorker extends Worker
{
	private final Context m_context;

	public UpdateWorker(Context context, WorkerParameters params)
	{
		super(context, params);
		m_context = context;
	}

	@NonNull
	@Override
	public Result doWork()
	{
		Response<TweetsResponse> response = null;

		try
		{
			// execute() runs the call synchronously on the worker's thread; a network failure
			// lands in the catch, while HTTP errors come back as a response checked below.
			response = KadCeKisaUtil.createApiService().getTweets().execute();
		} catch(IOException e)
		{
			setLatestStatus(false);
			notifyRefreshDone();
			return Result.failure();
		}

		if(response.code() != HttpURLConnection.HTTP_OK)
		{
			setLatestStatus(false);
			notifyRefreshDone();
			return Result.failure();
		}

		if(response.body() == null || response.body().objects == null || response.body().objects.size() == 0)
		{
			setLatestStatus(false);
			notifyRefreshDone();
			return Result.failure();
		}

		Tweet status = response.body().objects.get(0);

		if(status == null)
		{
			setLatestStatus(false);
			notifyRefreshDone();
			return Result.failure();
		}

		// "Html.fromHtml" just filters already escaped characters - "&amp;" to "&" ...
		String text = status.text == null ? null : Html.fromHtml(status.text).toString();

		// if any of the three is missing, probably a malformed info update
		if(!KadCeKisaUtil.isInvalidString(text) &&
			!KadCeKisaUtil.isInvalidString(status.id) &&
			!KadCeKisaUtil.isInvalidString(status.date))
		{
			// The success flag is set before the newness check, so a refresh that returns the same
			// status as before still marks the update as successful.
			setLatestStatus(true);
		}
		else
		{
			setLatestStatus(false);
			notifyRefreshDone();
			return Result.failure();
		}

		if(!isTwitterStatusNew(status.id))
		{
			notifyRefreshDone();
			return Result.success();
		}

		showNotificationIfAllowed(text);
		// Saving after the notification is what makes the next run treat this id as old and stay
		// silent.
		saveStatusData(status.id, text, status.date);
		notifyRefreshDone();
		return Result.success();
	}


	@SuppressLint("ApplySharedPref")
	private void setLatestStatus(boolean status)
	{
		// commit() writes synchronously, which is acceptable here because doWork already runs off
		// the main thread, and the write is done before notifyRefreshDone broadcasts.
		getSharedPrefs().edit().putBoolean(KadCeKisa.SHAREDPREFS_KEY_LATEST_STATUS_UPDATE_SUCCESS, status).commit();
	}

	private SharedPreferences getSharedPrefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(m_context);
	}

	private boolean isTwitterStatusNew(String latestTwitterId)
	{
		String previousTwitterId = getSharedPrefs().getString(KadCeKisa.SHAREDPREFS_KEY_LATEST_STATUSID, null);
		// With no stored id the lookup yields null, which no fetched id equals, so the first
		// successful fetch always counts as new.
		return !latestTwitterId.equals(previousTwitterId);
	}

	private void notifyRefreshDone()
	{
		Intent intent = new Intent(KadCeKisa.ACTION_REFRESH_DONE).setClass(m_context, WidgetProvider.class);
		m_context.sendBroadcast(intent);
	}

	private void showNotificationIfAllowed(String text)
	{
		// Notifications default to on when the user has never changed the setting.
		if(!getSharedPrefs().getBoolean(KadCeKisa.SHAREDPREFS_KEY_USER_NOTIFICATIONS, true))
			return;

		KadCeKisaUtil.createNotificationChannel(m_context);
		KadCeKisaUtil.showNotification(m_context, text);
	}

	@SuppressLint("ApplySharedPref")
	private void saveStatusData(String id, String text, String timestamp)
	{
		SharedPreferences.Editor prefs = getSharedPrefs().edit();
		prefs.putString(KadCeKisa.SHAREDPREFS_KEY_LATEST_STATUSID, id);
		prefs.putString(KadCeKisa.SHAREDPREFS_KEY_LATEST_STATUS_TEXT, text);
		prefs.putString(KadCeKisa.SHAREDPREFS_KEY_LATEST_STATUS_TIMESTAMP, timestamp);
		prefs.commit();
	}
}
