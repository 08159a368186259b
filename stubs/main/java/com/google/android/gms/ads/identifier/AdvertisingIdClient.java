// Stand-in for Google's advertising id client (com.google.android.gms.ads.identifier); not rebuilt.
// The project only names the Info type.
package com.google.android.gms.ads.identifier;

public final class AdvertisingIdClient {
    public static final class Info {
    }
}
