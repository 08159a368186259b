// Stand-in for the AppsFlyer SDK (com.appsflyer); not rebuilt. It keeps what it is given so that a
// test can read it, and sends nothing.
package com.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class AppsFlyerLib {
    /** Each logged event: its name under "eventName", then its values. */
    public static final List<Map<String, Object>> loggedEvents = Collections.synchronizedList(new ArrayList<>());
    private static AppsFlyerLib instance;

    private String devKey;
    private String customerUserId;
    private boolean started;
    private DeepLinkListener deepLinkListener;
    private AppsFlyerConversionListener conversionListener;

    private AppsFlyerLib() {
    }

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    public void setDebugLog(boolean debug) {
    }

    public void setCollectAndroidID(boolean collect) {
    }

    public void setMinTimeBetweenSessions(int seconds) {
    }

    public void subscribeForDeepLink(DeepLinkListener listener) {
        deepLinkListener = listener;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        conversionListener = listener;
        return this;
    }

    public String getDevKey() {
        return devKey;
    }

    /**
     * A launch that carries a link is reported to the deep-link listener, and its attribution (the
     * link's query parameters and the link itself under "link") to the conversion listener.
     */
    public void start(Context context) {
        started = true;
        Uri link = context instanceof Activity ? ((Activity) context).getIntent().getData() : null;
        if (conversionListener != null && link != null) {
            Map<String, String> attribution = new HashMap<>();
            for (String name : link.isHierarchical() ? link.getQueryParameterNames() : Collections.<String>emptySet()) {
                attribution.put(name, link.getQueryParameter(name));
            }
            attribution.put("link", link.toString());
            conversionListener.onAppOpenAttribution(attribution);
        }
        if (deepLinkListener != null && context instanceof Activity) {
            deepLinkListener.onDeepLinking(link != null
                    ? new DeepLinkResult(new DeepLink(link.toString()), DeepLinkResult.Status.FOUND, null)
                    : new DeepLinkResult(null, DeepLinkResult.Status.NOT_FOUND, null));
        }
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (!started) {
            return;
        }
        Map<String, Object> event = new HashMap<>(eventValues);
        event.put("eventName", eventName);
        loggedEvents.add(event);
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public String getCustomerUserId() {
        return customerUserId;
    }

    /** Made once an install and kept in the app's preferences. */
    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(new Random().nextLong());
            prefs.edit().putString("uid", uid).commit();
        }
        return uid;
    }
}
