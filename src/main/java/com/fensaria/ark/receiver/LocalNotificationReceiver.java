/*
 * Runs when a scheduled alarm fires. It turns the broadcast's extras into a notification posted
 * under the same id, and a tap on it brings AppActivity to the front. It then deletes that id's
 * stored record, so a reboot does not schedule it again.
 */
package com.fensaria.ark.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.Cocos2dxNotification;

public class LocalNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("LocalNotificationReceiver", "Notified");
		int id = intent.getIntExtra("notification_id", 0);
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("message");
		String ticker = intent.getStringExtra("ticker");
		boolean isOngoing = intent.getBooleanExtra("isongoing", false);
		Intent intent_main = new Intent(context, AppActivity.class);
		intent_main.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Request code 0 with no extras means every notification shares one PendingIntent for
		// opening the app.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent_main, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		// Looks up a drawable named icon in the app's package at run time. The same resource
		// serves as the small icon and, once decoded, as the large icon.
		int icon_id = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
		Bitmap icon = BitmapFactory.decodeResource(context.getResources(),icon_id);
		NotificationCompat.Builder builder  = new NotificationCompat.Builder(context, Cocos2dxNotification.getChannelId(context));
		builder.setContentTitle(title);
		builder.setContentText(message);
		builder.setSmallIcon(icon_id);
		builder.setLargeIcon(icon);
		builder.setTicker(ticker);
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setOngoing(isOngoing);
		builder.setContentIntent(contentIntent);
		Notification notification = builder.build();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, notification);
		// The record is removed on every delivery, including alarms that repeat daily, so
		// BootReceiver no longer finds them after their first delivery.
		SharedPreferences pref = context.getSharedPreferences("ArkSDKPref_LocalNotification", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.remove(String.valueOf(id));
		edit.commit();
	}
}
