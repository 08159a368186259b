/*
 * After a device boot, re-submits each notification record that LocalNotification stored in the
 * ArkSDKPref_LocalNotification preferences. Each record is parsed from its JSON string and takes
 * its id from the key. Its fields then go to LocalNotificationService, which schedules the alarm
 * again.
 */
package com.fensaria.ark.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fensaria.ark.service.LocalNotificationService;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
       String action = intent.getAction();
       System.out.println("Boot Completed");
       if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
    	   System.out.println("Loading Prefs");
    		SharedPreferences pref = context.getSharedPreferences("ArkSDKPref_LocalNotification", Context.MODE_PRIVATE);
    		Map<String,?> keys = pref.getAll();
    		int id = 0;
    		String title = "";
    		String message = "";
    		String ticker = "";
    		int triggerInterval = 0;
    		long triggerTimeMillis = 0;
    		boolean isongoing = false;
    		// The variables live outside the loop. An entry that fails to parse is skipped.
    		for(Map.Entry<String, ?> entry : keys.entrySet()){
    			try {
    				JSONObject nObj = new JSONObject(entry.getValue().toString());
    				// savePreference writes keys as String.valueOf(id), so the key parses back to
    				// the original id.
    				id = Integer.parseInt(entry.getKey());
    				title = nObj.getString("title");
    				message = nObj.getString("message");
    				ticker = nObj.getString("ticker");
    				triggerInterval = nObj.getInt("triggerInterval");
    				triggerTimeMillis = nObj.getLong("triggerTimeMillis");
    				isongoing = nObj.getBoolean("isongoing");
    			} catch (JSONException e) {
    				e.printStackTrace();
    				continue;
    			}
    			
				// isrepeat is not sent, so the service schedules a single alarm at the stored
				// time. A stored time already in the past fires at once, as AlarmManager does for
				// past trigger times.
				Intent i = new Intent(context, LocalNotificationService.class);
				 i.putExtra("id", id);
				 i.putExtra("title", title);
				 i.putExtra("message", message);
				 i.putExtra("ticker", ticker);
			 	 i.putExtra("triggerInterval", triggerInterval);
			 	 i.putExtra("triggerTimeMillis", triggerTimeMillis);
			 	 i.putExtra("isongoing", isongoing);
				 context.startService(i);
				 System.out.println("Service Started");
    		}
       }
    }
}
