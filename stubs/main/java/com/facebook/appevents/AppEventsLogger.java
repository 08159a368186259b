// Stand-in for the Facebook SDK (com.facebook); not rebuilt. The login screen is an activity that
// Android starts; its activity result (access_token, user_id, name or error) decides the login.
// App events are kept in memory (logged) and handed on by flush() to the flushed list, where a
// test can read them.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public final class AppEventsLogger {
    public static final List<Bundle> flushed = Collections.synchronizedList(new ArrayList<>());
    private static final List<Bundle> pending = new ArrayList<>();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, double valueToSum) {
        Bundle event = new Bundle();
        event.putString("_eventName", eventName);
        event.putDouble("_valueToSum", valueToSum);
        add(event);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Bundle event = new Bundle(parameters);
        event.putString("_eventName", "fb_mobile_purchase");
        event.putDouble("_valueToSum", purchaseAmount.doubleValue());
        event.putString("fb_currency", currency.getCurrencyCode());
        add(event);
    }

    private static synchronized void add(Bundle event) {
        pending.add(event);
    }

    public void flush() {
        synchronized (AppEventsLogger.class) {
            flushed.addAll(pending);
            pending.clear();
        }
    }
}
