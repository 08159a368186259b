/*
 * Posts a local notification that reopens a named activity when tapped. doNotify first ensures the
 * channel through getChannelId and builds the notification with the given texts and bundled icons.
 * It then attaches a one-shot PendingIntent for the class named by className and posts the
 * notification under notifyID.
 */
package org.cocos2dx.cpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.advxyztech.iRichPH.R;

public class Cocos2dxNotification
{
    private static final String CHANNEL_ID = "game";

    /**
     * Makes sure the channel that the game's notifications are posted on exists; Android 8 and
     * later show no notification without one.
     */
    public static String getChannelId(Context context)
    {
        // Runs on every doNotify; creating a channel whose id already exists adds no second
        // channel, and the app name is its visible label.
        NotificationManagerCompat.from(context).createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID,
                NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(context.getString(R.string.app_name)).build());
        return CHANNEL_ID;
    }

    public static void doNotify(Context context, String className, String tickerText, String contentTitle, String contentText, int notifyID)
    {
        Log.v("MyService", "Cocos2dxNotification 1");
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder myNotification = new NotificationCompat.Builder(context, getChannelId(context));
        myNotification.setTicker(tickerText);
        myNotification.setContentTitle(contentTitle);
        myNotification.setContentText(contentText);
        // Auto-cancel removes the notification once the user taps it.
        myNotification.setAutoCancel(true);
        
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.pushnotification_largeicon);
        myNotification.setLargeIcon(largeIcon);
        myNotification.setSmallIcon(R.drawable.pushnotification_smallicon);

        Log.v("MyService", "Cocos2dxNotification 2");

        try
        {
            Log.v("MyService", "Cocos2dxNotification 3 " + className);

            Log.v("MyService", "Cocos2dxNotification 4 " + Class.forName(className).toString());
            // className must be a fully qualified name such as org.cocos2dx.cpp.AppActivity; if it
            // cannot be loaded, the catch below prints the trace and nothing is posted.
            Intent notifyIntent = new Intent(context,Class.forName(className));

            // Recent Android versions reject a PendingIntent with no mutability flag; ONE_SHOT
            // lets it fire once.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);

            myNotification.setContentIntent(pendingIntent);

            Notification notification = myNotification.build();
            // The sound, vibration and lights defaults are OR-ed into one bit mask.
            notification.defaults = Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_LIGHTS;

            // Posting again with the same notifyID replaces the earlier notification.
            notificationManager.notify(notifyID, notification);
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
    }
}
