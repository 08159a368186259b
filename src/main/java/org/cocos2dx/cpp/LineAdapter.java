/*
 * Shares a text message by starting an ACTION_SEND intent aimed at an explicit chat-selection
 * activity inside a package named by the caller. Init must run first, because ShareMsg starts the
 * intent from the stored activity.
 */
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

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Open the chat picker of the given package directly
        shareIntent.setClassName(package_name, CLASS_NAME);

        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);

        // startActivity throws ActivityNotFoundException when that package or activity is not
        // installed, and nothing here catches it.
        m_currentActivity.startActivity(shareIntent);
    }
}
