// Stand-in for the AppsFlyer SDK (com.appsflyer); not rebuilt. It keeps what it is given so that a
// test can read it, and sends nothing.
package com.appsflyer.deeplink;

public interface DeepLinkListener {
    void onDeepLinking(DeepLinkResult deepLinkResult);
}
