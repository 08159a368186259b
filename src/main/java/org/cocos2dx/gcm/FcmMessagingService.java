/*
 * Turns incoming Firebase messages that carry a notification payload into a single system
 * notification that opens AppActivity when tapped. onMessageReceived picks a title and body, using
 * the app name when the title is empty, and reads an optional background image URL from the data
 * map. It then calls one of four builders: plain big-text, custom layout with a downloaded
 * background, big-picture, or both combined. Each builder makes a one-shot PendingIntent, builds
 * on the channel from Cocos2dxNotification.getChannelId, applies icons through setNotificationIcon
 * and posts under one fixed ID. Token handling is inherited from FcmInstanceIdService.
 */
package org.cocos2dx.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.text.Html;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.advxyztech.iRichPH.R;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.Cocos2dxNotification;

public class FcmMessagingService extends FcmInstanceIdService
{
    public static final String TAG = "PushNotificationMessagingService";
    /**
     * Every notify call here uses this ID, so a new push replaces the notification already shown
     * instead of stacking beside it.
     */
    private static final int NOTIFICATION_ID = 0;

    @Override
    public void onMessageReceived( RemoteMessage remoteMessage )
    {
        // The ternary keeps the log from dereferencing a null notification payload for data-only
        // messages.
        Log.d(
                FcmMessagingService.TAG ,
                "onMessageReceived" + remoteMessage.getFrom()
                        + ( remoteMessage.getNotification() != null
                                ? remoteMessage.getNotification().getTitle() + remoteMessage.getNotification().getBody()
                                : "" ) );

        Log.d(
                FcmMessagingService.TAG ,
                "onMessageReceived - remoteMessage.getData() = " + remoteMessage.getData() + remoteMessage.getData().size() );

        // remoteMessage.getData() 的 key 為自訂
        if ( remoteMessage.getNotification() != null )
        {
            // 取得推播訊息內容
            Map<String, String> data = remoteMessage.getData();

            // Title and body come only from the notification payload; the data map supplies the
            // optional image URLs, and its keys are defined by the sender.
            String strTitle   = remoteMessage.getNotification().getTitle();
            String strContent = remoteMessage.getNotification().getBody();
            String strBigUrl  = null;
            // Value of the "background" data key, used as the download URL for the custom layout's
            // background image; a missing key yields null, which the empty checks below treat as
            // absent.
            String strBgurl   = data.get("background");

            // 若內容為空則設定預設值
            if ( FcmRegister.isNullOrEmpty(strTitle) ) strTitle   = getString( R.string.app_name );
            // An empty body becomes "", so every builder below receives a string for the body even
            // when the payload had none.
            if ( FcmRegister.isNullOrEmpty(strContent) ) strContent = "";
            // A non-empty big-picture URL selects BigPictureStyle, combined with the custom
            // background layout when a background URL is also present.
            if ( !FcmRegister.isNullOrEmpty(strBigUrl) )
            {
                sendNotificationByBigPictureStyle( strTitle , strContent , strBigUrl );

                if ( !FcmRegister.isNullOrEmpty(strBgurl) )
                {
                    sendNotificationByBigPictureAndBackground( strTitle , strContent , strBigUrl , strBgurl );
                }
                else
                {
                    sendNotificationByBigPictureStyle( strTitle , strContent , strBigUrl );
                }
            }
            else
            {
                // Without a big picture, a background URL selects the custom layout; otherwise the
                // plain big-text notification is posted.
                if ( !FcmRegister.isNullOrEmpty(strBgurl) )
                {
                    sendNotificationByCustom( strTitle , strContent , strBgurl );
                }
                else
                {
                    sendNotification( strTitle , strContent );
                }
            }
        }
        else
        {
            // Reached whenever the message has no notification payload, whatever the data map
            // holds; nothing is shown to the user.
            Log.d( FcmMessagingService.TAG , "remoteMessage.getData() is Empty" );
        }
    } //>>>>> end onMessageReceived

    /**
     * 跳出通知
     */
    private void sendNotification( String strTitle , String strbody )
    {
        Log.d( FcmMessagingService.TAG , "onMessageReceived - sendNotification" );

        NotificationManager notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

        Log.d( FcmMessagingService.TAG , "onMessageReceived - sendNotification1" );

        // Android 12 and later require a mutability flag on PendingIntents; FLAG_ONE_SHOT lets the
        // intent be sent only once. The extra carries the sender-id string resource.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent( this , AppActivity.class ).putExtra( "IGSPushNotifications" , getString( R.string.gcm_senderId ) ),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Log.d( FcmMessagingService.TAG , "onMessageReceived - sendNotification2" );

        // BigTextStyle lets a long body expand instead of being cut to one line. On Android 8 and
        // later the channel's own settings govern sound and vibration, so setSound and setDefaults
        // only take effect on older versions.
        NotificationCompat.Builder bld =
                new NotificationCompat.Builder( this , Cocos2dxNotification.getChannelId( this ) )
                        .setContentTitle( strTitle )
                        .setContentText( strbody )
                        .setTicker( strbody )
                        .setStyle( new NotificationCompat.BigTextStyle().bigText( strbody ) )
                        .setAutoCancel( true )
                        .setSound( RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION ) )
                        //for vibrate
                        .setDefaults( Notification.DEFAULT_VIBRATE )
                        .setContentIntent( pendingIntent );

        Log.d( FcmMessagingService.TAG , "onMessageReceived - sendNotification3" );

        // Icons are applied last through the shared helper, which changes and returns the same
        // builder.
        bld = setNotificationIcon( bld );

        Log.d( FcmMessagingService.TAG , "onMessageReceived - sendNotification4" );

        notificationManager.notify( NOTIFICATION_ID , bld.build() );
    }

    private void sendNotificationByCustom( String strTitle , String strContent , String strBgUrl )
    {
        Log.d( FcmMessagingService.TAG , "onMessageReceived - sendNotificationByCustom" );

        NotificationManager notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent( this , AppActivity.class ).putExtra(
                        "IGSPUshNotifications" ,
                        getString( R.string.gcm_senderId )
                ) ,
                PendingIntent.FLAG_ONE_SHOT  | PendingIntent.FLAG_IMMUTABLE ) ;

        // The custom_notification layout must contain the background, image, title and text view
        // IDs set below.
        RemoteViews contentView = new RemoteViews(getPackageName() , R.layout.custom_notification); //引用自定義通知ui layout

        // The background image is downloaded synchronously before the notification is built; a
        // failed download passes null as the bitmap.
        contentView.setImageViewBitmap( R.id.background , getBitmapFromURL( strBgUrl ) ); //自定義通知背景圖
        contentView.setImageViewResource(R.id.image, R.drawable.icon );
        // The custom layout's title always shows the app name in black, not strTitle; strTitle
        // appears only through setContentTitle.
        contentView.setTextViewText( R.id.title , Html.fromHtml( "<font color = '#000000' >" + getString( R.string.app_name ) + "</font>" ) );
        // The body is parsed as HTML, so markup sent in the push body is rendered in the
        // notification.
        contentView.setTextViewText( R.id.text , Html.fromHtml( strContent ) );

        // setContent replaces the standard collapsed view with the custom layout; the plain title
        // and text still serve places that do not draw the custom view.
        NotificationCompat.Builder bld =
                new NotificationCompat.Builder( this , Cocos2dxNotification.getChannelId( this ) )
                        .setContentTitle( strTitle )
                        .setContentText( Html.fromHtml( strContent ) )
                        .setTicker( Html.fromHtml( strContent ) )
                        .setContent( contentView )
                        .setAutoCancel( true )
                        .setSound( RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION ) )
                        //for vibrate
                        .setDefaults( Notification.DEFAULT_VIBRATE)
                        .setContentIntent( pendingIntent );

        bld = setNotificationIcon( bld );

        // 顯示通知
        notificationManager.notify( NOTIFICATION_ID , bld.build() );
    }

    /**
     * Custom background layout and BigPictureStyle together; two images are downloaded one after
     * the other, the background first and then the big picture inside the builder chain.
     */
    private void sendNotificationByBigPictureAndBackground( String strTitle , String strContent , String strBigUrl , String strBgUrl )
    {
        Log.d( FcmMessagingService.TAG , "onMessageReceived - sendNotificationByBigPictureAndBackground" );

        NotificationManager notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent( this , AppActivity.class ).putExtra( "IGSPUshNotifications" , getString( R.string.gcm_senderId ) ),
                PendingIntent.FLAG_ONE_SHOT  | PendingIntent.FLAG_IMMUTABLE  );

        RemoteViews  contentView = new RemoteViews( getPackageName() , R.layout.custom_notification ); //引用

        contentView.setImageViewBitmap( R.id.background  , getBitmapFromURL( strBgUrl ) ); //背景圖片設定
        contentView.setImageViewResource(R.id.image , R.drawable.icon );
        contentView.setTextViewText( R.id.title , Html.fromHtml( "<font color = '#000000' >" + getString( R.string.app_name ) + "</font>" ) );
        contentView.setTextViewText( R.id.text , Html.fromHtml( strContent ) );

        NotificationCompat.Builder bld =
                new NotificationCompat.Builder( this , Cocos2dxNotification.getChannelId( this ) )
                        .setContentTitle( strTitle )
                        .setContentText( Html.fromHtml( strContent ) )
                        .setTicker( Html.fromHtml( strContent ) )
                        .setContent( contentView )
                        .setStyle( new NotificationCompat.BigPictureStyle()
                                .bigPicture( getBitmapFromURL( strBigUrl ) )
                                .setSummaryText( Html.fromHtml( strContent ) ) )
                        .setAutoCancel( true )
                        .setSound( RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION ) )
                        //for vibrate
                        .setDefaults( Notification.DEFAULT_VIBRATE)
                        .setContentIntent( pendingIntent );

        bld = setNotificationIcon( bld );

        // 顯示通知
        notificationManager.notify( NOTIFICATION_ID , bld.build() );
    }

    /**
     * Big picture without the custom layout; when expanded, the HTML body appears as the summary
     * text under the image.
     */
    private void sendNotificationByBigPictureStyle( String strTitle , String strContent , String strUrl )
    {
        Log.d(FcmMessagingService.TAG , "onMessageReceived - sendNotificationByBigPictureStyle" );

        // 取得 NotificationManager
        NotificationManager notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

        // 呼叫 PendingIntent 呼叫 activity
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent( this , AppActivity.class ).putExtra( "IGSPUshNotifications" , getString( R.string.gcm_senderId ) ),
                PendingIntent.FLAG_ONE_SHOT  | PendingIntent.FLAG_IMMUTABLE );

        NotificationCompat.Builder bld =
                new NotificationCompat.Builder( this , Cocos2dxNotification.getChannelId( this ) )
                        .setContentTitle( strTitle )
                        .setContentText( Html.fromHtml( strContent ) )
                        .setTicker( Html.fromHtml( strContent ) )
                        .setStyle( new NotificationCompat.BigPictureStyle()
                                .bigPicture( getBitmapFromURL( strUrl ) )
                                .setSummaryText( Html.fromHtml(strContent) ) )
                        .setAutoCancel( true )
                        .setSound ( RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) )
                        //for vibrate
                        .setDefaults( Notification.DEFAULT_VIBRATE )
                        .setContentIntent( pendingIntent );

        bld = setNotificationIcon( bld );

        // 顯示通知
        notificationManager.notify( NOTIFICATION_ID , bld.build() );
    }

    /**
     * 從URL取得bitmap，失敗時回傳 null
     */
    private Bitmap getBitmapFromURL( String strUrl )
    {
        // MalformedURLException is an IOException, so a bad URL, a failed connect or a failed read
        // all end in the catch block and return null.
        try
        {
            URL url = new URL( strUrl );

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setDoInput( true );
            // connect is explicit here, though getInputStream would also open the connection on
            // its own.
            connection.connect();

            InputStream input = connection.getInputStream();

            // decodeStream returns null when the bytes are not a decodable image, so the caller
            // can get null even without an exception.
            Bitmap bitmap = BitmapFactory.decodeStream( input );
            input.close();
            connection.disconnect();
            return bitmap;
        }
        catch (IOException ex)
        {
            ex.printStackTrace();

            return null;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="-- 以下 Util method">

    /**
     * 設定通知的大圖示與小圖示
     */
    private NotificationCompat.Builder setNotificationIcon( NotificationCompat.Builder builder )
    {
        // The large icon is decoded from resources on every call. A small icon is required for
        // Android to post the notification, so every builder must pass through this helper.
        builder.setLargeIcon( BitmapFactory.decodeResource( getResources() , R.drawable.pushnotification_largeicon ) );
        builder.setSmallIcon( R.drawable.pushnotification_smallicon );
        return builder;
    }

    /**
     * Looks up a resource ID by name and type in the app's package through getIdentifier, which
     * returns 0 when no such resource exists.
     */
    public static int getResourceId( Context context ,String pVariableName , String pResourcename)
    {
        return context.getResources().getIdentifier( pVariableName, pResourcename , context.getPackageName());
    }

    // </editor-fold>

}
