package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class LineAdapter {

    private static String TAG = "LineAdapter";
    public static final String PACKAGE_NAME = "jp.naver.line.android";
    public static final String CLASS_NAME = "jp.naver.line.android.activity.selectchat.SelectChatActivity";

    private static Activity m_currentActivity = null;

    public static void Init(Activity activity) {

        m_currentActivity = activity;
    }

    public static void ShareMsg(String package_name, String message) {

        Log.e(TAG, " LineAdapter sdk ShareMsg: " + package_name + " msg: " + message);

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // Open the chat picker of the given package directly
        emailIntent.setClassName(package_name, CLASS_NAME);

        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);

        m_currentActivity.startActivity(emailIntent);
    }
}
