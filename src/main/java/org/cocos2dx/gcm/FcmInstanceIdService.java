/*
 * Receives each new Firebase messaging token and forwards it to the static listener held on
 * FcmRegister. A non-empty token goes to onSuccess. An empty or null token goes to onError with an
 * empty code. When no listener is set, the token or error is only logged and then dropped.
 */
package org.cocos2dx.gcm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class FcmInstanceIdService extends FirebaseMessagingService
{
    /**
     * Log tag for token events; the subclass declares its own TAG that hides this field, but
     * inherited onNewToken still logs here because it names FcmInstanceIdService.TAG explicitly.
     */
    public static final String TAG = "FcmInstanceIdService";

    /**
     * 取得新的 FCM token 時回傳給 FcmRegister 的 listener
     */
    @Override
    public void onNewToken( String strNewToken )
    {
        super.onNewToken( strNewToken );

        Log.d( FcmInstanceIdService.TAG , "pushNotification Token = " + strNewToken );

        // 推播 Token 取得成功
        if ( !FcmRegister.isNullOrEmpty(strNewToken) )
        {
            // The listener is read from a static field at callback time, so it must be assigned
            // before Firebase delivers a token or that token is lost.
            if ( FcmRegister.m_csListener != null )
            {
                FcmRegister.m_csListener.onSuccess( strNewToken );
            }
            else
            {
                // 無法回傳只能直接忽略
                Log.w( FcmInstanceIdService.TAG , "[PushNotificationInstanceIdService] m_csListener 為空所以無法回傳 ");
            }
        }
        // 推播 Token 為空
        else
        {
            if ( FcmRegister.m_csListener != null )
            {
                Log.w(FcmInstanceIdService.TAG , "[PushNotificationInstanceIdService] 從 Firebase 取得的推播 Token 為空");
                FcmRegister.m_csListener.onError("", "[PushNotificationInstanceIdService] 從 Firebase 取得的推播 Token 為空" );
            }
            else
            {
                // 無法回傳只能直接忽略
                Log.w(FcmInstanceIdService.TAG , "[PushNotificationInstanceIdService] 從 Firebase 取得的推播 Token 為空且 m_csListener 為空所以無法回傳");
            }
        }
    } // >>> end onNewToken
}
