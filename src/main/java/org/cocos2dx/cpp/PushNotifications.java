/*
 * Registers a device for push notifications with an HTTP server and reports opened notifications,
 * using the Apache HTTP client on a new thread for each call. Both requests post URL-encoded form
 * fields to a base URL that Register stores in m_urlAPN and report reuses. Registration IDs are
 * kept in private shared preferences together with the app version code, and a stored ID counts as
 * missing once that version changes. curActivity must be set before any of this runs, since the
 * package name, version and preferences all come from it.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class PushNotifications {
    public static String senderId;
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String EXTRA_MESSAGE = "message";
    private static String regId = "";
    private static String m_urlAPN = "";
    private static final String TAG = "GCM";
    private static Activity curActivity;

    public static void Register(int accountId, String nickname, String urlPush) {
        // With no registration ID there is nothing to send, so the call returns before any thread
        // starts.
        if (regId.equals(""))
            return;

        Thread thread = new Thread(new Runnable() {
            public void run() {
                // The base URL is joined directly to the endpoint name, so it must end with its
                // own separator; for example, a base of X/ gives X/AddRegistration.
                m_urlAPN = urlPush;
                String url = m_urlAPN + "AddRegistration";
                HttpPost post = new HttpPost(url);

                List nameValuePairs = new ArrayList();
                nameValuePairs.add(new BasicNameValuePair("bundleId", curActivity.getPackageName()));
                nameValuePairs.add(new BasicNameValuePair("registrationId", regId));
                nameValuePairs.add(new BasicNameValuePair("phoneType", android.os.Build.MODEL));
                nameValuePairs.add(new BasicNameValuePair("androidVersion", android.os.Build.VERSION.SDK));
                nameValuePairs.add(new BasicNameValuePair("accountId", accountId + ""));
                nameValuePairs.add(new BasicNameValuePair("nickname", nickname));
                try {
                    post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    HttpClient client = new DefaultHttpClient();
                    HttpResponse response = client.execute(post);
                    // Only a 200 status is logged. Other statuses and the response body are
                    // ignored, and network errors are only printed.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        Log.e("PushNotifications", "Register Success");
                    }
                } catch (ClientProtocolException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Posts only the package name and relies on Register having stored m_urlAPN first; otherwise
     * the URL is just OpenPushNotification.
     */
    private static void report() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Log.e("PushNotifications", "Ready to report. m_urlAPN = " + m_urlAPN);
                String url = m_urlAPN + "OpenPushNotification";
                HttpPost post = new HttpPost(url);

                List nameValuePairs = new ArrayList();
                nameValuePairs.add(new BasicNameValuePair("bundleId", curActivity.getPackageName()));
                try {
                    post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    HttpClient client = new DefaultHttpClient();
                    HttpResponse response = client.execute(post);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        Log.e("PushNotifications", "Report Success");
                    }
                } catch (ClientProtocolException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public static void register(Activity activity, String id) {
    }

    private static void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return "";
            }
        }.execute(null, null, null);
    }

    private static String getRegistrationId() {
        final SharedPreferences prefs = getGcmPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.length() == 0) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Integer.MIN_VALUE as the default makes an ID saved without a version count as stale. For
        // example, an ID saved at version 5 comes back as an empty string once the app reports
        // version 6.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    private static int getAppVersion() {
        try {
            // Reads the versionCode of this app's own package. That lookup is not expected to
            // fail, so a failure is turned into an unchecked exception.
            PackageInfo packageInfo = curActivity.getPackageManager().getPackageInfo(curActivity.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private static SharedPreferences getGcmPreferences() {
        // All push data lives in one private preferences file named PushNotifications.
        return curActivity.getSharedPreferences("PushNotifications", Context.MODE_PRIVATE);
    }

    private static void storeRegistrationId(String registrationId) {
        final SharedPreferences prefs = getGcmPreferences();
        int appVersion = getAppVersion();
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        // The ID and the version are written together in one synchronous commit, so
        // getRegistrationId reads them as a pair.
        editor.putString(PROPERTY_REG_ID, registrationId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
}
