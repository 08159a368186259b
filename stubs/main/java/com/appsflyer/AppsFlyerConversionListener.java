// Stand-in for the AppsFlyer SDK (com.appsflyer); not rebuilt. It keeps what it is given so that a
// test can read it, and sends nothing.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
