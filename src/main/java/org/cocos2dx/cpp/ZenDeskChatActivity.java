/*
 * Static chat entry points called with a host activity and contact details; initZenDeskChat has an
 * empty body, and openZenDeskChat only logs "Open".
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.util.Log;

public class ZenDeskChatActivity {
    static Activity appActivity = null;
    static String TAG = "ZenDeskChat";
    private static final int REQUEST_FOR_RESULT_CODE = 10002;

    public static void initZenDeskChat(Activity activity)
    {
    }

    public static void openZenDeskChat(String mRoomAccountKey, String mName, String mEmail, String mPhone, String mSubject)
    {
        Log.i(TAG, "Open");
    }
}
