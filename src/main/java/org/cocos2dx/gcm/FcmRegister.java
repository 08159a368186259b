/*
 * Obtains a Firebase Cloud Messaging registration token and reports it to a server over HTTP. It
 * keeps the last ID the server accepted in the activity's private preferences. A single shared
 * instance is set up by Init, which stores the activity, installs the listener that caches tokens
 * in m_regId, opens the preferences and then checks for a stored ID. When no ID is stored,
 * Firebase is started from google-services.json in the assets folder or, if an app already exists,
 * a token is requested. SendRegIdToServer posts only after OnConnected has been called, and saves
 * the ID only on an HTTP 200 reply.
 */
package org.cocos2dx.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.CommonResult;
import org.cocos2dx.cpp.ConfigAdapter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that callers reach through GetInstance; call Init before any other instance method,
 * since the activity and preferences fields stay null until then.
 */
public class FcmRegister
{
    /**
     * Callback for the token request; Init installs the only implementation shown, which stores
     * the ID on success and only logs on error.
     */
    public interface OnGetPushNotificationIDListener
    {
        /**
         * 成功取得 Cloud Messaging 推播的ID。
         *
         * @param p_csPushNotificationID Cloud Messaging 推播的 ID。
         */
        void onSuccess(final String p_csPushNotificationID);

        /**
         * 在取得 Cloud Messaging 推播 ID 的過程中發生錯誤。
         *
         * @param p_csLocalErrorCode   本地回傳的錯誤代碼。
         * @param p_csLocalErrorString 本地回傳的錯誤訊息。
         */
        void onError(final String p_csLocalErrorCode, final String p_csLocalErrorString);
    }

    /**
     * Static and replaced on every Init call; InitialFirebaseApp reports all its failures through
     * it, so it must be set before that method runs.
     */
    protected static OnGetPushNotificationIDListener m_csListener = null;

    /**
     * Set by Init; the background upload returns null and stops if it is still null.
     */
    private Activity m_activity = null;
    /**
     * Gate for SendRegIdToServer, changed only by OnConnected and OnDisconnected.
     */
    private boolean m_connected = false;

    private final static String strTAG = "FcmRegister";

    /**
     * Preference key holding the last ID the server answered with HTTP 200; an empty value makes
     * CheckRegistId look for a token again.
     */
    private final static String KEY_REG_ID = "KEY_REG_ID";

    /**
     * Preference key set to "true" after a successful upload while IsInMarketToNormalProcess is
     * true.
     */
    private static final String KEY_MARKET_TO_NORMAL_ID = "KEY_MARKET_TO_NORMAL_ID";

    /**
     * Assigned in Init and read by CheckRegistId and SendRegIdToServer, so both need Init to run
     * first.
     */
    private SharedPreferences m_sharedPref = null;
    /**
     * Cached token: loaded from preferences by CheckRegistId, overwritten by the listener's
     * onSuccess and filled on demand by getRegID.
     */
    private String m_regId = null;

    private static FcmRegister s_instance = null;

    /**
     * When true, a successful upload also writes KEY_MARKET_TO_NORMAL_ID.
     */
    private static boolean IsInMarketToNormalProcess = false;

    /**
     * Asset file name that InitialFirebaseApp reads to build the Firebase options.
     */
    private static final String GOOGLE_SERVICE_TABLE_NAME = "google-services.json";

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each creating one.
     */
    public static FcmRegister GetInstance()
    {
        if(s_instance==null)
        {
            synchronized (FcmRegister.class)
            {
                if(s_instance == null)
                {
                    s_instance = new FcmRegister();
                }
            }
        }
        return s_instance;
    }

    /**
     * Order matters here: the listener and m_sharedPref must be set before CheckRegistId, which
     * reads the preferences and may call InitialFirebaseApp, which reports through the listener.
     */
    public void Init(Activity p_activity)
    {
        {
            Log.d(strTAG, "in FcmRegister init");
            this.m_activity = p_activity;

            // The token arrives asynchronously and is only logged here, once a Firebase app
            // exists (CheckRegistId below makes one); this callback does not write m_regId.
            if (!FirebaseApp.getApps(p_activity.getApplicationContext()).isEmpty())
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                if (!task.isSuccessful()) {
                                    Log.w(strTAG, "Fetching FCM registration token failed", task.getException());
                                    return;
                                }

                                // Get new FCM registration token
                                String token = task.getResult();

                                // Log
                                String msg = "MY Token = " + token;
                                Log.i(strTAG, msg);
                            }
                        });


            // The token requests in CheckRegistId and InitialFirebaseApp send their result here,
            // so a success updates m_regId; errors are only logged and leave m_regId unchanged.
            m_csListener = new OnGetPushNotificationIDListener()
            {
                @Override
                public void onSuccess(String p_csPushNotificationID)
                {
                    Log.d(strTAG, "Get pushNotification Token = " + p_csPushNotificationID);
                    m_regId = p_csPushNotificationID;
                }

                @Override
                public void onError(String p_csLocalErrorCode, String p_csLocalErrorString)
                {
                    Log.d(strTAG, "firebase OnGetPushNotificationIDListener onError");
                }
            };

            // Preferences are private to this activity, so the stored ID is scoped to it; this
            // must be assigned before CheckRegistId below reads it.
            m_sharedPref = m_activity.getPreferences(Context.MODE_PRIVATE);

            // check registid
            CheckRegistId();
        }
    }

    /**
     * Must be called before SendRegIdToServer has any effect; calls made while disconnected are
     * dropped, not queued.
     */
    public void OnConnected()
    {
        m_connected = true;
    }

    public void OnDisconnected()
    {
        m_connected = false;
    }

    /**
     * Reads google-services.json and takes the API key, app ID, database URL, sender ID and
     * storage bucket from it. It then initializes the default FirebaseApp when none exists.
     * Failures go to m_csListener.onError with an empty code, except a missing asset, which passes
     * the loader's code.
     */
    private void InitialFirebaseApp()
    {
        Log.d(strTAG, "InitialFirebaseApp");

        String csLocalErrorCode = "";

        CommonResult<byte[]> csAssetsFileDataResult = new CommonResult<byte[]>();

        JSONObject csGoogleServiceJsonObject = new JSONObject();

        // On failure the object stays the empty JSONObject created above, so after the error
        // reported below the length-0 branch further down reports as well.
        if (loadAssetsDesignationFile(m_activity.getApplicationContext(), GOOGLE_SERVICE_TABLE_NAME, csAssetsFileDataResult))
        {
            try
            {
                String csGoogleServicesDataString = new String(csAssetsFileDataResult.tResult, "UTF8");
                // stringToJson returns null for an empty file or invalid JSON, which the null test
                // further down sends to the length-0 error branch.
                csGoogleServiceJsonObject = stringToJson(csGoogleServicesDataString);
            }
            catch (UnsupportedEncodingException e)
            {
                // The stack trace is turned into text and appended to the message handed to the
                // listener.
                StringWriter csStringWriter = new StringWriter();
                e.printStackTrace(new PrintWriter(csStringWriter));
                String csAddData = csStringWriter.toString();

                String csLocalErrorString = "[VigorPushNotification - InitialFirebaseApp] 在讀取 google-services.json 時發生 UnsupportedEncodingException，額外訊息:" + csAddData;

                m_csListener.onError(csLocalErrorCode, csLocalErrorString);
            }
            catch (Exception e)
            {
                StringWriter csStringWriter = new StringWriter();
                e.printStackTrace(new PrintWriter(csStringWriter));
                String csAddData = csStringWriter.toString();

                String csLocalErrorString = "[VigorPushNotification - InitialFirebaseApp] 在讀取 google-services.json 時發生未知的 Exception，額外訊息:" + csAddData;

                m_csListener.onError(csLocalErrorCode, csLocalErrorString);
            }
        }
        else
        {
            String csLocalErrorString = "[VigorPushNotification]請確認 google-services.json是否存在於 assets 資料夾。\n額外訊息:" + csAssetsFileDataResult.ErrorMessage;

            m_csListener.onError(csAssetsFileDataResult.ErrorCode, csLocalErrorString);
        }

        // Continues only with a parsed, non-empty object; for example, a file holding just {} has
        // length 0 and ends in the error branch below.
        if (csGoogleServiceJsonObject != null && csGoogleServiceJsonObject.length() != 0)
        {
            JSONObject csProjectInfo;
            try
            {
                csProjectInfo = csGoogleServiceJsonObject.getJSONObject("project_info");
                // Only the first entry of the client array is used; any missing key or array makes
                // the get calls throw JSONException, which is handled below.
                JSONObject csClient = csGoogleServiceJsonObject.getJSONArray("client").getJSONObject(0);
                // Initial Firebase;
                final String csApiKey = csClient.getJSONArray("api_key").getJSONObject(0).getString("current_key");
                final String csFirebaseAppId = csClient.getJSONObject("client_info").getString("mobilesdk_app_id");
                final String csDatabaseUrl = csProjectInfo.getString("firebase_url");
                final String csGcmSenderId = csProjectInfo.getString("project_number");
                final String csStorageBucket = csProjectInfo.getString("storage_bucket");

                Log.d(strTAG, "準備 Initial FirebaseApp 的參數");
                Log.d(strTAG, "ApiKey = " + csApiKey);
                Log.d(strTAG, "ApplicationId = " + csFirebaseAppId);
                Log.d(strTAG, "DatabaseUrl = " + csDatabaseUrl);
                Log.d(strTAG, "GcmSenderId = " + csGcmSenderId);
                Log.d(strTAG, "StorageBucket = " + csStorageBucket);

                // Initializes only when no app exists for this context; this branch requests no
                // token, so m_regId stays empty until another token request fills it.
                if (FirebaseApp.getApps(m_activity.getApplicationContext()).isEmpty())
                {

                    FirebaseOptions.Builder optionsBuilder = new FirebaseOptions.Builder();

                    optionsBuilder.setApiKey(csApiKey);                  //API Key
                    optionsBuilder.setApplicationId(csFirebaseAppId);             //Mobile SDK App Id
                    optionsBuilder.setDatabaseUrl(csDatabaseUrl);                 //Firebase URL
                    optionsBuilder.setGcmSenderId(csGcmSenderId);                 //Project Number
                    optionsBuilder.setStorageBucket(csStorageBucket);           //Storage Bucket
                    //initializeApp

                    FirebaseOptions csOptions = optionsBuilder.build();

                    // Registers the default app with options built from the asset, so later
                    // FirebaseMessaging.getInstance calls use it.
                    FirebaseApp.initializeApp(m_activity.getApplicationContext(), csOptions);

                }
                else
                {
                    // An app already exists, so the token is requested directly and the listener
                    // caches it.
                    FirebaseMessaging.getInstance().getToken().addOnSuccessListener(m_csListener::onSuccess);
                }
            }
            catch (JSONException e)
            {
                StringWriter csStringWriter = new StringWriter();
                e.printStackTrace(new PrintWriter(csStringWriter));
                String csAddData = csStringWriter.toString();

                String csLocalErrorString = "[VigorPushNotification - InitialFirebaseApp] 在準備設定 FirebaseApp 初始化的時候發生 JSONException，額外訊息:" + csAddData;

                m_csListener.onError(csLocalErrorCode, csLocalErrorString);
            }
            catch (Exception e)
            {
                // 如果 FirebaseApp 初始化過程發生未知的例外，就回傳此方法。
                StringWriter csStringWriter = new StringWriter();
                e.printStackTrace(new PrintWriter(csStringWriter));
                String csAddData = csStringWriter.toString();

                String csLocalErrorString = "[VigorPushNotification - InitialFirebaseApp] 在準備設定 FirebaseApp 初始化的時候發生未知的 Exception，額外訊息:" + csAddData;

                m_csListener.onError(csLocalErrorCode, csLocalErrorString);
            }
        }
        else
        {
            // 如果沒有成功讀取 google-services.json 而沒有可用的 JSONObject，就回傳此方法。
            String csLocalErrorString = "[VigorPushNotification - InitialFirebaseApp] csGoogleServicesData 的 length 為 0 因此無法初始化 FirebaseApp";
            m_csListener.onError(csLocalErrorCode, csLocalErrorString);
        }
    }

    /**
     * Uses the stored ID when one is present; otherwise it starts Firebase or, if an app already
     * exists, requests a token that the listener writes to m_regId.
     */
    private void CheckRegistId()
    {
        // The default "" keeps m_regId non-null, so the isEmpty test below cannot throw.
        m_regId = m_sharedPref.getString(KEY_REG_ID, "");
        Log.i(strTAG, "CheckRegistId m_regId: " + m_regId);

        if(m_regId.isEmpty())
        {
            Log.i(strTAG, "CheckRegistId getApplicationContext:" + m_activity.getApplicationContext());
            if(FirebaseApp.getApps(m_activity.getApplicationContext()).isEmpty())
            {
                InitialFirebaseApp();
            }
            else
            {
                FirebaseMessaging.getInstance().getToken().addOnSuccessListener(m_csListener::onSuccess);
                Log.i(strTAG, "get token in appactivity");
            }
        }
    }

    /**
     * Posts the ID to the server on a background thread and, on HTTP 200, stores it under
     * KEY_REG_ID. Null or empty IDs, and calls made before OnConnected, return at once without
     * sending.
     */
    public void SendRegIdToServer(final String strId, String oldId, final int channel)
    {
        if(strId==null)
        {
            Log.e(strTAG, "SendRegIdToServer strId is null!");
            return;
        }

        if(strId.isEmpty())
        {
            Log.e(strTAG, "SendRegIdToServer strId is empty!");
            return;
        }

        // 確認是否登入,未登入就等待登入
        if(!m_connected)
        {
            // Not connected: the call is dropped, so the caller has to call again after
            // OnConnected.
            Log.w(strTAG, "SendRegIdToServer wait login!");
            return;
        }

        String savedRegId = m_sharedPref.getString(KEY_REG_ID, "");

        String dontSendMarketToNormal = m_sharedPref.getString(KEY_MARKET_TO_NORMAL_ID, "");

        // AsyncTask runs the network call off the main thread and hands a two-item list of status
        // and ID to onPostExecute on the UI thread.
        new AsyncTask<Void, String, List<String>>(){
            @Override
            protected List<String> doInBackground(Void... params)
            {
                String code = "";

                // Returning null here makes onPostExecute skip the preferences update.
                if(m_activity == null)
                    return null;

                // 將推播 ID 送給伺服器記錄
                try
                {
                    // The URL pattern from ConfigAdapter is filled with the package name and then
                    // the ID, in that order; the same values also go in the form body.
                    String url = String.format(ConfigAdapter.GetAPNUrl(), m_activity.getPackageName(), strId);
                    Log.i(strTAG, "SendRegIdToServer url:" + url);
                    HttpPost request = new HttpPost(url);
                    List<NameValuePair> valuePair = new ArrayList<NameValuePair>();
                    valuePair.add(new BasicNameValuePair("bundleId",m_activity.getPackageName()));
                    valuePair.add(new BasicNameValuePair("registrationId",strId));
                    valuePair.add(new BasicNameValuePair("phoneType",android.os.Build.MODEL));
                    valuePair.add(new BasicNameValuePair("androidVersion",android.os.Build.VERSION.SDK_INT+""));
                    valuePair.add(new BasicNameValuePair("accountId",ConfigAdapter.GetAccountId()+""));
                    valuePair.add(new BasicNameValuePair("nickname",ConfigAdapter.GetNickname()));
                    valuePair.add(new BasicNameValuePair("channel",channel + ""));
                    // appVersion is optional: if the package lookup fails it is left out and the
                    // request is still sent.
                    try
                    {
                        PackageManager manager = AppActivity.s_instance.getApplicationContext().getPackageManager();
                        PackageInfo info = manager.getPackageInfo(
                                AppActivity.s_instance.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
                        valuePair.add(new BasicNameValuePair("appVersion",info.versionName));
                    }
                    catch (PackageManager.NameNotFoundException e)
                    {
                        Log.e(strTAG,"could not found package info");
                    }

                    // The body is form-encoded as UTF-8 so nicknames with non-ASCII characters
                    // survive.
                    request.setEntity(new UrlEncodedFormEntity(valuePair, "UTF-8"));
                    DefaultHttpClient httpClient = new DefaultHttpClient();//宣告http客戶端
                    org.apache.http.HttpResponse response =
                            httpClient.execute(request);//執行
                    // The status is kept as text; if execute throws, code stays "" and the ID is
                    // not saved.
                    code = String.valueOf(response.getStatusLine().getStatusCode());
                    httpClient.getConnectionManager().shutdown();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                }catch (IOException e) {
                    e.printStackTrace();
                }

                // Fixed layout read by onPostExecute: index 0 is the status text and index 1 is
                // the ID that was sent.
                ArrayList<String> strs = new ArrayList<String>();
                strs.add(code);
                strs.add(strId);

                return strs;
            }

            @Override
            protected void onPostExecute(List<String> strings)
            {
                // null comes only from the missing-activity case in doInBackground.
                if(strings==null)
                    return;

                String strhttpCode = strings.get(0);
                String strSendId = strings.get(1);
                Log.i(strTAG, "sendRegIdToServer: " + strhttpCode);

                //判斷是否成功紀錄到伺服器
                if(strhttpCode.equalsIgnoreCase("200"))
                {
                    // The ID is saved only on exactly 200. A 500 gives "500" and nothing is
                    // written, so on a first run the key stays empty and the next CheckRegistId
                    // requests a token again.
                    SharedPreferences.Editor editor = m_sharedPref.edit();
                    editor.putString(KEY_REG_ID, strSendId);
                    editor.commit();

                    // 記錄if 是否是市場版本->正式版本
                    if(IsInMarketToNormalProcess)
                    {
                        // Written after the ID's commit, so the flag is set only alongside a saved
                        // ID.
                        editor.putString(KEY_MARKET_TO_NORMAL_ID, "true");
                        editor.commit();
                    }
                }
            }

        }.execute(null,null,null);
    }


    /**
     * Returns the cached token. If none is cached it asks Firebase, but uses the result only when
     * the returned task has already completed successfully at that moment; otherwise it caches and
     * returns "".
     */
    public String getRegID()
    {
        if(isNullOrEmpty(m_regId))
        {
            Task<String> token = FirebaseMessaging.getInstance().getToken();
            m_regId = token.isSuccessful() ? token.getResult() : "";
        }
        Log.i(strTAG, "getRegID() firebase token = " + m_regId);
        return m_regId;
    }

    /**
     * Reads a whole asset into csAssetsFileDataResult.tResult and returns true. On failure it
     * returns false, sets ErrorCode to "" and fills ErrorMessage, leaving tResult untouched.
     */
    public static boolean loadAssetsDesignationFile(Context context, String designationFileName, CommonResult<byte[]> csAssetsFileDataResult)
    {
        Log.d(strTAG, "loadAssetsDesignationFile");

        boolean bResult;
        InputStream is = null;
        byte[] designationFileData = null;

        AssetManager am = context.getAssets();

        try
        {

            is = am.open(designationFileName, AssetManager.ACCESS_BUFFER);

            // The buffer size comes from available() on an ACCESS_BUFFER stream, and a single read
            // fills it.
            designationFileData = new byte[is.available()];
            is.read(designationFileData);

            bResult = true;
        }
        catch (FileNotFoundException e)
        {
            bResult = false;
            csAssetsFileDataResult.ErrorCode = "";
            csAssetsFileDataResult.ErrorMessage = "讀取 assets 資料夾裡面的" + designationFileName + "發生找不到檔案的異常。";

        }
        catch (IOException e)
        {
            bResult = false;
            csAssetsFileDataResult.ErrorCode = "";
            csAssetsFileDataResult.ErrorMessage = "讀取 assets 資料夾裡面的" + designationFileName + "發生IO的異常。" + "額外訊息:" + e.toString();
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    // A close failure turns an earlier successful read into false, so no data is
                    // handed back.
                    bResult = false;
                    csAssetsFileDataResult.ErrorCode = "";
                    csAssetsFileDataResult.ErrorMessage = "在關閉 assets 資料夾裡面的" + designationFileName + "輸入流時發生IO的異常。";
                }
            }
        }

        // tResult is assigned only here, after the stream is closed, so a caller sees data only
        // with a true result.
        if (bResult)
        {
            csAssetsFileDataResult.tResult = designationFileData;
        }

        return bResult;
    }

    /**
     * 將指定的 String 轉為 JSONObject 的資料
     *
     * @param csJsonString 用以轉換為 JSONObject 的 String。
     * @return 回傳從輸入的 csJsonString 轉換為 JSONObject 的資料。
     */
    public static JSONObject stringToJson(String csJsonString)
    {
        // Returns null without parsing for null or "", and returns null when the text is not a
        // JSON object.
        JSONObject csJsonObject = null;

        if (!isNullOrEmpty(csJsonString))
        {
            try
            {
                csJsonObject = new JSONObject(csJsonString);
            }
            catch (JSONException e)
            {
                csJsonObject = null;
                e.printStackTrace();
            }
        }

        return csJsonObject;
    }

    /**
     * True for null or a zero-length string; whitespace such as " " counts as non-empty.
     */
    public static boolean isNullOrEmpty(String p_string)
    {
        return null == p_string || 0 == p_string.length();
    }
}
