// Stand-in for the native game library (the C++ game and cocos2d-x engine); not rebuilt. A
// Robolectric shadow gives each native method: callbacks are printed and recorded in NativeGame,
// getters answer from settings (system properties game.*).
// The start: Android launches AppActivity as its launcher, inside Robolectric, and every call that
// reaches the game is printed. -Dlink=<uri> opens that link instead, as Android resolves it.
package stubs.nativegame;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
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
    /** The launcher's intent, or for a link the VIEW intent with the activity that the manifest resolves for it. */
    public static Intent startIntent(String link) {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        if (link == null) {
            return packages.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        }
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityInfo target = packages.resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        return view.setClassName(target.packageName, target.name);
    }

    @Test
    public void launch() {
        MediaStoreStandIn.register();
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, startIntent(System.getProperty("link"))).setup();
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
