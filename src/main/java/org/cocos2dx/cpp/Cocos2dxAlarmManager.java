/*
 * Turns a JSON notification description into an AlarmManager alarm whose broadcast posts the
 * notification, and cancels such alarms by id. alarmNotify and cancelNotify both build their
 * PendingIntent through getPendingIntent. AlarmReceiver turns the intent extras back into a call
 * to Cocos2dxNotification.doNotify.
 */
package org.cocos2dx.cpp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schedules the notifications that AppActivity.AddNoticfy describes in JSON. The id is the
 * PendingIntent request code, so scheduling an id again replaces it and cancelNotify finds it.
 */
public class Cocos2dxAlarmManager
{
    private static final String TAG = "Cocos2dxAlarmManager";

    /**
     * Fires triggerOffset ms from now: once when the tag is "once", else every intervalAtMillis ms.
     */
    public static void alarmNotify(Context context, String json) throws JSONException
    {
        // getInt, getString and getLong throw JSONException when a key is missing, so a partial
        // description schedules nothing; tag is read with optString and may be absent.
        JSONObject notify = new JSONObject(json);
        int id = notify.getInt("id");
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("packageName", notify.getString("packageName"));
        intent.putExtra("ticker", notify.getString("ticker"));
        intent.putExtra("title", notify.getString("title"));
        intent.putExtra("text", notify.getString("text"));
        intent.putExtra("id", id);

        // Wall-clock time to match RTC_WAKEUP: a triggerOffset of 60000 fires one minute after
        // this call, and the device wakes for it.
        long triggerAt = System.currentTimeMillis() + notify.getLong("triggerOffset");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if ("once".equals(notify.optString("tag"))) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, getPendingIntent(context, id, intent));
        } else {
            // intervalAtMillis is read only here, so one-shot descriptions may omit it.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt, notify.getLong("intervalAtMillis"), getPendingIntent(context, id, intent));
        }
        Log.i(TAG, "alarmNotify id:" + id);
    }

    public static void cancelNotify(Context context, int id)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A bare intent for the same receiver still matches the scheduled one, because
        // PendingIntent matching ignores extras and the request code carries the id.
        alarmManager.cancel(getPendingIntent(context, id, new Intent(context, AlarmReceiver.class)));
        Log.i(TAG, "cancelNotify id:" + id);
    }

    private static PendingIntent getPendingIntent(Context context, int id, Intent intent)
    {
        // FLAG_UPDATE_CURRENT puts new extras into an existing PendingIntent with the same id;
        // newer Android releases require the mutability flag.
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Posts the notification when its alarm fires.
     */
    public static class AlarmReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Missing extras arrive as null, and a missing id as 0.
            Cocos2dxNotification.doNotify(context, intent.getStringExtra("packageName"), intent.getStringExtra("ticker"),
                    intent.getStringExtra("title"), intent.getStringExtra("text"), intent.getIntExtra("id", 0));
        }
    }
}
