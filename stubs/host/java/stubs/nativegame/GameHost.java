// Stand-in for the native game library (the C++ game and cocos2d-x engine); not rebuilt. A
// Robolectric shadow gives each native method: callbacks are printed and recorded in NativeGame,
// getters answer from settings (system properties game.*).
// The start: Android launches AppActivity as its launcher, inside Robolectric, and every call that
// reaches the game is printed. -Dlink=<uri> puts a deep link on the launch intent.
package stubs.nativegame;

import android.content.Intent;
import android.net.Uri;

import com.appsflyer.AppsFlyerLib;
import com.fensaria.ark.ArkUtil;
import com.google.firebase.FirebaseApp;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.media.MediaStoreStandIn;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameHost {
    @Test
    public void launch() {
        MediaStoreStandIn.register();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        String link = System.getProperty("link");
        if (link != null) {
            launcher.setData(Uri.parse(link));
        }
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, launcher).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AppActivity activity = controller.get();
        System.out.println("[host] AppActivity created: " + activity + ", view " + activity.findViewById(android.R.id.content));
        System.out.println("[host] environment " + AppActivity.getProcessEnvironment() + ", version " + AppActivity.getVersion()
                + ", plug-in context set " + (ArkUtil.getContext() == activity) + ", Firebase app " + (FirebaseApp.getDefault() != null)
                + ", AppsFlyer key " + AppsFlyerLib.getInstance().getDevKey());
        System.out.println("[host] the game received: " + NativeGame.calls);
        controller.pause().stop().destroy();
    }
}
