// Stand-in for the native game library (the C++ game and cocos2d-x engine); not rebuilt. A
// Robolectric shadow gives each native method: callbacks are printed and recorded in NativeGame,
// getters answer from settings (system properties game.*).
// The plug-in classes' callbacks: PlayAssetDeliveryMgr, SettingManager, FacebookAdapter, and the
// ArkSDK's DialogBox and DeviceInfoUtil.
package stubs.nativegame;

import com.fensaria.ark.DeviceInfoUtil;
import com.fensaria.ark.DialogBox;

import org.cocos2dx.cpp.FacebookAdapter;
import org.cocos2dx.cpp.PlayAssetDeliveryMgr;
import org.cocos2dx.cpp.SettingManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class ShadowPlugins {
    private ShadowPlugins() {
    }

    @Implements(PlayAssetDeliveryMgr.class)
    public static class ShadowPlayAssetDeliveryMgr {
        @Implementation
        protected static void onPadDownloadComplete(boolean result) {
            NativeGame.record("onPadDownloadComplete", result);
        }
    }

    @Implements(SettingManager.class)
    public static class ShadowSettingManager {
        @Implementation
        protected static String GetDomainStr() {
            return System.getProperty("game.domain", "irichph.example");
        }
    }

    @Implements(FacebookAdapter.class)
    public static class ShadowFacebookAdapter {
        @Implementation
        protected static void OnFBLoginResult(boolean isSuccess, String event, String errCode) {
            NativeGame.record("OnFBLoginResult", isSuccess, event, errCode);
        }
    }

    @Implements(DialogBox.class)
    public static class ShadowDialogBox {
        @Implementation
        protected static void DialogClickBTN1() {
            NativeGame.record("DialogClickBTN1");
        }

        @Implementation
        protected static void DialogClickBTN2() {
            NativeGame.record("DialogClickBTN2");
        }

        @Implementation
        protected static void DialogClickBTN3() {
            NativeGame.record("DialogClickBTN3");
        }
    }

    @Implements(DeviceInfoUtil.class)
    public static class ShadowDeviceInfoUtil {
        @Implementation
        protected static void networkStateListener(boolean status) {
            NativeGame.record("networkStateListener", status);
        }
    }
}
