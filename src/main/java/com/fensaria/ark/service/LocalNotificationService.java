/*
 * A started, not bound, service that takes one scheduling request per start from its intent
 * extras. It passes that request to LocalNotification.showLocalNotification on a new thread, using
 * itself as the Context. Missing extras fall back to 0, null or false.
 */
package com.fensaria.ark.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.fensaria.ark.LocalNotification;

public class LocalNotificationService extends Service{

    private static final String tag = "LocalNotificationService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(tag, "push_service onCreate");

    }

    @SuppressWarnings("deprecation")
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Log.i(tag, "push_service onStartCommand");
		int id = intent.getIntExtra("id", 0);
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("message");
		String ticker = intent.getStringExtra("ticker");
		int triggerInterval = intent.getIntExtra("triggerInterval", 0);
		long triggerTimeMillis = intent.getLongExtra("triggerTimeMillis", 0);
		boolean isongoing = intent.getBooleanExtra("isongoing", false);
		boolean isrepeat = intent.getBooleanExtra("isrepeat", false);
    	// Inside the anonymous Runnable, this would mean the Runnable, so the service is kept in a
    	// local for the call and for stopSelf.
    	Service service = this;
        // Schedule the notification on a background thread
        Thread backgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {
            	// The daily form asks for a repeating alarm through isrepeat; every other request
            	// fires once.
            	LocalNotification.showLocalNotification(id, title, message, ticker, triggerInterval, triggerTimeMillis, isongoing, isrepeat, service);
            	// The request is scheduled: the service stops unless a later one is still coming
            	service.stopSelf(startId);
            }
        });
        backgroundThread.start();
        // START_NOT_STICKY: if the process dies before the thread schedules the alarm, the system
        // does not restart the service to redeliver the request.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(tag, "push_service destroy");
    }
}
