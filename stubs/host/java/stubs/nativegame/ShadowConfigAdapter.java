// Stand-in for the native game library (the C++ game and cocos2d-x engine); not rebuilt. A
// Robolectric shadow gives each native method: callbacks are printed and recorded in NativeGame,
// getters answer from settings (system properties game.*).
package stubs.nativegame;

import org.cocos2dx.cpp.ConfigAdapter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ConfigAdapter.class)
public class ShadowConfigAdapter {
    /** game.environment: 0 program, 1 development, 2 testing, 3 cloud testing, 4 iOS testing, 5 production. */
    @Implementation
    protected static int GetSystemEnvironment() {
        return Integer.parseInt(System.getProperty("game.environment", "1"));
    }

    @Implementation
    protected static boolean GetBoolByKey(String key) {
        return Boolean.getBoolean("game." + key);
    }

    @Implementation
    protected static String GetAccountId() {
        return System.getProperty("game.accountId", "1001");
    }

    @Implementation
    protected static String GetNickname() {
        return System.getProperty("game.nickname", "player");
    }

    @Implementation
    protected static String GetFacebookApplicationId() {
        return System.getProperty("game.facebookApplicationId", "0");
    }

    @Implementation
    protected static String GetFacebookRegisterUrl() {
        return NativeGame.url("FacebookRegisterUrl");
    }

    /** Filled with the package name, then the registration id. */
    @Implementation
    protected static String GetAPNUrl() {
        return NativeGame.url("APNUrl") + "?bundleId=%s&registrationId=%s";
    }

    @Implementation
    protected static String GetFacebookRegisterCountUrl() {
        return NativeGame.url("FacebookRegisterCountUrl");
    }

    @Implementation
    protected static String GetPayDataUrl() {
        return NativeGame.url("PayDataUrl");
    }

    @Implementation
    protected static String GetFacebookAuthUrl() {
        return NativeGame.url("FacebookAuthUrl");
    }

    @Implementation
    protected static String GetDownloadAppUrl() {
        return NativeGame.url("DownloadAppUrl");
    }

    @Implementation
    protected static String GetPurchaseTraceUrl() {
        return NativeGame.url("PurchaseTraceUrl");
    }
}
