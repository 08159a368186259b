// Stand-in for the AppsFlyer SDK (com.appsflyer); not rebuilt. It keeps what it is given so that a
// test can read it, and sends nothing.
package com.appsflyer.deeplink;

public final class DeepLink {
    private final String link;

    public DeepLink(String link) {
        this.link = link;
    }

    @Override
    public String toString() {
        return "DeepLink(" + link + ")";
    }
}
