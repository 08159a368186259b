/*
 * Schedules local notifications with AlarmManager and keeps one JSON record per pending id in the
 * ArkSDKPref_LocalNotification preferences, which BootReceiver reads after a reboot. The
 * setNotificationService forms hand a request to LocalNotificationService, which calls
 * showLocalNotification on its own thread, while setNotification calls it directly.
 * showLocalNotification saves the record and sets an alarm whose broadcast reaches
 * LocalNotificationReceiver. cancelLocalNotification cancels that alarm and deletes the record.
 * The static m_context must be set before any of these run.
 */
package com.fensaria.ark;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.fensaria.ark.receiver.LocalNotificationReceiver;
import com.fensaria.ark.service.LocalNotificationService;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotification {
	private static final String tag = "LocalNotification";
	public static LocalNotification _instance = null;
	public static Context m_context = null;
	/**
	 * Creates the shared object on the first call and returns that same object on every later
	 * call.
	 */
	public static Object instance() {
		Log.v(tag, "Getting plugin Instance");
		if (_instance == null) {
			_instance = new LocalNotification();
		}
		return _instance;
	}

	/**
	 * Daily form: hour 9, min 30 and sec 0 give a first alarm at 09:30:00 local time on the given
	 * day, repeated every AlarmManager.INTERVAL_DAY (86,400,000 ms, which fits the int cast). No
	 * isongoing extra is sent, so the service reads false.
	 */
	public void setNotificationService(int id, String title, String message, String ticker, int year, int month, int day, int hour, int min, int sec) {
		 Calendar calendar = Calendar.getInstance();
		 // The first day of the daily alarm; month counts from 1 for January
		 calendar.set(year, month - 1, day);
		 calendar.set(Calendar.HOUR_OF_DAY, hour);
		 calendar.set(Calendar.MINUTE, min);
		 calendar.set(Calendar.SECOND, sec);
		 Intent i = new Intent(m_context, LocalNotificationService.class);
		 i.putExtra("id", id);
		 i.putExtra("title", title);
		 i.putExtra("message", message);
		 i.putExtra("ticker", ticker);
	 	 i.putExtra("triggerInterval", (int) AlarmManager.INTERVAL_DAY);
	 	 i.putExtra("triggerTimeMillis", calendar.getTimeInMillis());
	 	 i.putExtra("isrepeat", true);
		 m_context.startService(i);

	}	 

	/**
	 * One-shot form: sec 60 sets the alarm at the current time plus 60,000 ms. sec is also passed
	 * as triggerInterval, which a non-repeating alarm only stores in the record.
	 */
	public void setNotificationService(int id, String title, String message, String ticker, int sec, boolean isOngoing) {
		 Calendar calendar = Calendar.getInstance();
	    calendar.setTimeInMillis(System.currentTimeMillis());
	    calendar.add(Calendar.SECOND, sec);
		 Intent i = new Intent(m_context, LocalNotificationService.class);
		 i.putExtra("id", id);
		 i.putExtra("title", title);
		 i.putExtra("message", message);
		 i.putExtra("ticker", ticker);
	 	 i.putExtra("triggerInterval", sec);
	 	 i.putExtra("triggerTimeMillis", calendar.getTimeInMillis());
	 	 i.putExtra("isongoing", isOngoing);
		 m_context.startService(i);

	}	 
	/**
	 * Same timing as the one-shot service form, but the preference write and the alarm setup run
	 * on the calling thread.
	 */
	public void setNotification(int id, String title, String message, String ticker, int sec, boolean isOngoing) {
		 Calendar calendar = Calendar.getInstance();
	    calendar.setTimeInMillis(System.currentTimeMillis());
	    calendar.add(Calendar.SECOND, sec);
	    showLocalNotification(id, title, message, ticker, sec, calendar.getTimeInMillis(), isOngoing, false,  m_context);	
	}	
	public void cancelNotification(int id) {
		cancelLocalNotification(id);
	}

	/**
	 * The decimal id is the key, so saving the same id again overwrites the earlier record.
	 */
	private static void savePreference(final int id, final String title, final String message, final String ticker, final int triggerInterval, final long triggerTimeMillis, final boolean isOngoing, final Context _context) {
		SharedPreferences pref = _context.getSharedPreferences("ArkSDKPref_LocalNotification", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		JSONObject nObj = new JSONObject();
		try {
			nObj.put("title", title);
			nObj.put("message", message);
			nObj.put("ticker", ticker);
			nObj.put("triggerInterval", triggerInterval);
			nObj.put("triggerTimeMillis", triggerTimeMillis);
			nObj.put("isongoing", isOngoing);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		edit.putString(String.valueOf(id), nObj.toString());
		edit.commit();		
	}

	public static void showLocalNotification(final int id, final String title, final String message, final String ticker, final int triggerInterval, final long triggerTimeMillis, final boolean isOngoing, final boolean isRepeat, final Context _context)
	{
		Log.v(tag, "showLocalNotification");
	    // AlarmManager replaces an alarm set with an equal PendingIntent, so scheduling an id
	    // again moves its alarm instead of adding a second one.
	    PendingIntent pendingIntent = getPendingIntent(id, title, message, ticker, isOngoing, _context);
		savePreference(id, title, message, ticker, triggerInterval, triggerTimeMillis, isOngoing, _context);
	    AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
	    if(isRepeat) {
	    	alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTimeMillis, triggerInterval, pendingIntent);
	    } else {
	    	alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTimeMillis, pendingIntent);
	    }
	}

	public static void cancelLocalNotification(int id)
	{
		Log.v(tag, "cancelLocalNotification");
		// Null extras still match the scheduled PendingIntent. PendingIntent matching ignores
		// extras and compares the receiver and the request code, which are the same here.
		PendingIntent pendingIntent = getPendingIntent(id, null, null, null, false, m_context);
		AlarmManager alarmManager = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		SharedPreferences pref = m_context.getSharedPreferences("ArkSDKPref_LocalNotification", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.remove(String.valueOf(id));
		edit.commit();
	}

	private static PendingIntent getPendingIntent(int id, String title, String message, String ticker, boolean isOngoing, Context _context)
	{
		Log.v(tag, "getPendingIntent");
		Intent intent = new Intent(_context, LocalNotificationReceiver.class);
		intent.putExtra("notification_id", id);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		intent.putExtra("ticker", ticker);
		intent.putExtra("isongoing", isOngoing);
		// Using the id as the request code keeps each id's PendingIntent distinct.
		// FLAG_UPDATE_CURRENT writes the new extras into an existing one.
		return PendingIntent.getBroadcast(_context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
