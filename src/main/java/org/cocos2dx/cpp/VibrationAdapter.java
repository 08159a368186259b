/*
 * Vibrates the device for d milliseconds through the system vibrator service; a null application
 * is logged and nothing else happens.
 */
package org.cocos2dx.cpp;

import android.app.Application;
import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

public class VibrationAdapter {

    private static String TAG = "VibrationAdapter";
    public static void vibrate(Application app, long d ) {
        if (app == null) {
            Log.e(TAG,"app should not be null!!!!");
            return;
        }
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(d);
        Log.e(TAG,"vibrate d: " + d + " !!!!!!!!!!!!!!!!!!!!");
    }

}
