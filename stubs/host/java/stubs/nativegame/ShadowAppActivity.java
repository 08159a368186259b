// Stand-in for the native game library (the C++ game and cocos2d-x engine); not rebuilt. A
// Robolectric shadow gives each native method: callbacks are printed and recorded in NativeGame,
// getters answer from settings (system properties game.*).
package stubs.nativegame;

import org.cocos2dx.cpp.AppActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {
    @Implementation
    protected static void onUUIDResponse(int eventID, String content, int status) {
        NativeGame.record("onUUIDResponse", eventID, content, status);
    }

    @Implementation
    protected static void OnLowMemery() {
        NativeGame.record("OnLowMemery");
    }

    @Implementation
    protected static void nativeSetWindowSize(int deviceWidth, int deviceHeight) {
        NativeGame.record("nativeSetWindowSize", deviceWidth, deviceHeight);
    }

    @Implementation
    protected static void setAppLinkUrl(String deepLinkUrl) {
        NativeGame.record("setAppLinkUrl", deepLinkUrl);
    }

    @Implementation
    protected static void OnGoogleLoginResult(boolean result, String type, String responseMsg) {
        NativeGame.record("OnGoogleLoginResult", result, type, responseMsg);
    }

    @Implementation
    protected static void OnRequestMail(String str) {
        NativeGame.record("OnRequestMail", str);
    }

    @Implementation
    protected static void DownloadApkProgress(int progress) {
        NativeGame.record("DownloadApkProgress", progress);
    }

    @Implementation
    protected static void ApkInstallCancel() {
        NativeGame.record("ApkInstallCancel");
    }
}
