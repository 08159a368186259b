/*
 * Bridges the game to the AppsFlyer SDK through static methods. Initialize must run first: it
 * stores the activity and configures the SDK. It also registers a deep link listener that only
 * logs, and a conversion listener that keeps the latest app-open attribution map. It then starts
 * tracking with the key from string resources. SendEvent and SendUserId do nothing, and
 * getAppsFlyerUID returns an empty string, until Initialize sets isInit; getDataInfo hands the
 * stored attribution back as nested arrays.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.util.Log;

import com.advxyztech.iRichPH.R;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AppsFlyerManager
{
    static String TAG = "AppsFlyerManager";
    static Activity appActivity;
    static boolean isInit;

    static String userId;
    /**
     * Filled only by onAppOpenAttribution; null until that callback fires, which getDataInfo
     * treats as no data.
     */
    static Map<String, String> appsFlyerInfo;

    /**
     * An empty string means not fetched yet; getAppsFlyerUID fills it on the first call after
     * Initialize.
     */
    static String appsFlyerUID = "";

    public static void Initialize(Activity activity)
    {
        Log.i(TAG, "AppsFlyer sdk Init");

        isInit = true;
        appActivity = activity;

        AppsFlyerLib instance = AppsFlyerLib.getInstance();
        instance.setDebugLog(true);
        instance.setCollectAndroidID(true);
        instance.setMinTimeBetweenSessions(0);

        AppsFlyerLib.getInstance().subscribeForDeepLink(new DeepLinkListener(){
            @Override
            public void onDeepLinking(DeepLinkResult deepLinkResult) {
                DeepLinkResult.Status dlStatus = deepLinkResult.getStatus();
                // Only a FOUND result reaches the logging below; not-found and error results
                // return early.
                if (dlStatus == DeepLinkResult.Status.FOUND) {
                    Log.i(TAG,"onDeepLinking Deep link found");
                } else if (dlStatus == DeepLinkResult.Status.NOT_FOUND) {
                    Log.i(TAG,"onDeepLinking Deep link not found");
                    return;
                } else {
                    DeepLinkResult.Error dlError = deepLinkResult.getError();
                    Log.i(TAG, "onDeepLinking There was an error getting Deep Link data: " + dlError.toString());
                    return;
                }

                // Deep link object
                DeepLink deepLinkObj = deepLinkResult.getDeepLink();

                // toString on a null deep link object throws, so any exception here is reported as
                // missing data.
                try {
                    Log.i(TAG, "onDeepLinking The DeepLink data is: " + deepLinkResult.toString() +  deepLinkObj.toString());
                } catch (Exception e) {
                    Log.i(TAG,"onDeepLinking DeepLink data came back null");
                    return;
                }
            }
        });

        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
                @Override
                public void onConversionDataSuccess(Map<String, Object> conversionData) {
                    Log.i(TAG,"AppsFlyer listener: onConversionDataSuccess" + conversionData.toString());
                }

                @Override
                public void onConversionDataFail(String errorMessage) {
                    Log.i(TAG,"AppsFlyer listener: onConversionDataFail" + errorMessage);
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> attributionData) {
                    Log.i(TAG,"AppsFlyer listener: onAppOpenAttribution" + attributionData.toString());
                    // Replaces any earlier map, so getDataInfo reports the most recent app-open
                    // attribution.
                    appsFlyerInfo = attributionData;
                }

                @Override
                public void onAttributionFailure(String errorMessage) {
                    Log.i(TAG,"AppsFlyer listener: onAttributionFailure" + errorMessage);
                }
            };

        // init comes before start; both use the activity stored above and its application.
        AppsFlyerLib.getInstance().init(appActivity.getString(R.string.appsflyerkey), conversionListener, appActivity.getApplication());
        AppsFlyerLib.getInstance().start(appActivity);
    }

    public static void SetCurrencyCode(String value)
    {
        // Only logs the value; nothing is passed to the SDK.
        Log.i(TAG, "SetCurrencyCode: " + value);
    }

    public static void SendEvent(final String eventName, final String eventValue)
    {
        if(!isInit)return;

        Log.i(TAG,"AppsFlyer SendEvent eventName:" + eventName + " eventValue: " + eventValue);
        Map<String, Object> eventValueMap =  new HashMap<String, Object>();
        // The event value is a JSON object whose values are logged beside the date
        Gson g = new Gson();

        Type type = new TypeToken<Map<String, Object>>(){}.getType();
        // Gson returns null for an empty string, which leaves only the Date entry, and malformed
        // JSON throws out of this method. Example: {"level":3} gives {level=3.0, Date=now}, since
        // Gson reads JSON numbers into an Object map as Double.
        Map<String, Object> values = g.fromJson(eventValue, type);
        if (values != null) eventValueMap.putAll(values);
        // Put after the parsed values, so a "Date" key from the JSON is overwritten.
        eventValueMap.put("Date", new Date());
        AppsFlyerLib.getInstance().logEvent(appActivity, eventName, eventValueMap);
    }

    public static void SendUserId(String value)
    {
        if(!isInit)return;

        AppsFlyerLib.getInstance().setCustomerUserId(value);
    }

    /**
     * Each attribution entry becomes a two-element Object[] {key, value}, so {media_source=x}
     * yields [[media_source, x]]. An empty array comes back when no attribution has arrived yet.
     */
    public static Object[] getDataInfo()
    {
        Log.i(TAG, "get appsFlyerInfo ");

        ArrayList<Object> infoList = new ArrayList<Object>();

        if(appsFlyerInfo == null)
        {
            return infoList.toArray();
        }
		
        for(String key : appsFlyerInfo.keySet())
        {
            ArrayList<Object> pair = new ArrayList<Object>();
            pair.add(key);
            pair.add(appsFlyerInfo.get(key));

            infoList.add(pair.toArray());
        }
        
        return infoList.toArray();
    }

    public static String getAppsFlyerUID()
    {
        if(!isInit)return "";

        // The lookup is repeated on later calls while the SDK still returns an empty id.
        if( appsFlyerUID.equals("") )
        {
            appsFlyerUID = AppsFlyerLib.getInstance().getAppsFlyerUID(appActivity);
        }

        return appsFlyerUID;
    }
}
