/*
 * Checks AppActivity's device-facing entry points and the ark helpers on a launched activity. It
 * covers permissions and the camera request, app and device facts, network state, vibration, the
 * clipboard, and intents that open other apps or screens. It also covers process restart,
 * environment selection, device ids, dialogs, order ids and CommonTimer. network and install shape
 * what ConnectivityManager and PackageManager report. answerPermissions from AppTestCase plays the
 * user's answer, and native callbacks are checked through the calls NativeGame records.
 */
package com.advxyztech.iRichPH;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;

import com.fensaria.ark.DeviceInfoUtil;
import com.fensaria.ark.DialogBox;
import com.fensaria.ark.PaymentUtil;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.CommonTimer;
import org.cocos2dx.cpp.ConfigAdapter;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.nativegame.NativeGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class DeviceTest extends AppTestCase {
    private void network(int type, boolean connected) throws Exception {
        // Both state fields follow connected; the type name is set through the private field as
        // WIFI for TYPE_WIFI and MOBILE for any other type.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, connected, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        set(NetworkInfo.class, info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package so lookups by name find it.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void folderAndCameraPermissions() throws Exception {
        set(AppActivity.class, null, "isAskFolderPermission", false); // as in a new process
        launch(null);
        assertFalse(AppActivity.IS_ASK_FOLDER_PERMISSION());
        assertFalse(AppActivity.IS_FOLDER_PERMISSION());
        // Denying the request that launch made marks the folder permission as asked.
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertTrue(AppActivity.IS_ASK_FOLDER_PERMISSION());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Folder permission follows READ_MEDIA_IMAGES.
        assertTrue(AppActivity.IS_FOLDER_PERMISSION());

        // Without CAMERA granted, the check returns false and asks for it.
        assertFalse(AppActivity.checkCameraPermission());
        ShadowActivity.PermissionsRequest camera = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, camera.requestedPermissions[0]);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertTrue(NativeGame.received("cancelCapturePic()"));
        // A denial reports cancelCapturePic and makes no new request.
        assertSame(camera, shadowOf(activity).getLastRequestedPermission());
        assertFalse(AppActivity.checkCameraPermission());
        // Granting the request from the second check opens image capture for a result.
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        AppActivity.OPEN_APP_SETTINGS();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.advxyztech.iRichPH", settings.getDataString());
    }

    @Test
    public void appAndDeviceFacts() throws Exception {
        launch(null);
        assertEquals("1.0.0", AppActivity.getVersion());
        assertEquals(1, AppActivity.getVersionCode());
        assertEquals("com.advxyztech.iRichPH", AppActivity.getPackageString());
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), AppActivity.getOSVersion());
        assertEquals(Build.MODEL, AppActivity.getDeviceModel());
        assertEquals("iRichPH", AppActivity.GetAPPName());
        assertEquals(Locale.getDefault().toString(), AppActivity.GetDeviceLocale());
        assertEquals(activity.getResources().getConfiguration().locale.getCountry(), AppActivity.GetDeviceCountryCode());
        network(ConnectivityManager.TYPE_MOBILE, true);
        // Mobile and Wi-Fi both count as connected; no active network counts as not connected.
        assertTrue(AppActivity.IsNetworkConnected());
        network(ConnectivityManager.TYPE_WIFI, true);
        assertTrue(AppActivity.IsNetworkConnected());
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(AppActivity.IsNetworkConnected());
    }

    @Test
    public void deviceActions() throws Exception {
        launch(null);
        AppActivity.vibrate(120);
        // The vibrator gets the duration in milliseconds as given.
        assertEquals(120, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
        assertTrue(AppActivity.COPY_TO_CLIPBOARD("ROOM-42"));
        // The clipboard value shows up asynchronously, so the test polls.
        waitFor(() -> "ROOM-42".equals(AppActivity.GetClipboard()));

        AppActivity.Share();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        AppActivity.CALL_PHONENUM("0917000111");
        assertEquals("tel:0917000111", shadowOf(activity).getNextStartedActivity().getDataString());
        AppActivity.CUSTOMER_SERVICE_URL("https://help.irichph.example");
        assertEquals("https://help.irichph.example", shadowOf(activity).getNextStartedActivity().getDataString());
        AppActivity.openRatings();
        assertEquals("market://details?id=com.advxyztech.iRichPH", shadowOf(activity).getNextStartedActivity().getDataString());

        // An empty URI gives false.
        assertFalse(AppActivity.LaunchAppByUri(""));
        assertTrue(AppActivity.LaunchAppByUri("irichph://table/7"));
        assertEquals("irichph://table/7", shadowOf(activity).getNextStartedActivity().getDataString());
        // checkActivities makes starting an intent that nothing resolves fail, and LaunchAppByUri
        // then reports false.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(AppActivity.LaunchAppByUri("nobody-handles://this"));
    }

    @Test
    public void otherAppsAreCheckedAndLaunched() throws Exception {
        launch(null);
        AppActivity.LaunchApp("com.example.partner", "player", "key-1");
        // An uninstalled package starts nothing and reports false.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(AppActivity.CheckAppIsInstalled("com.example.partner"));

        install("com.example.partner");
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.partner";
        launcher.activityInfo.name = "com.example.partner.Main";
        // Gives the package a launcher activity, which LaunchApp then starts with the user name
        // and check key as extras.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.partner"), launcher);
        assertTrue(AppActivity.CheckAppIsInstalled("com.example.partner"));
        AppActivity.LaunchApp("com.example.partner", "player", "key-1");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.partner.Main", started.getComponent().getClassName());
        assertEquals("player", started.getStringExtra("userName"));
        assertEquals("key-1", started.getStringExtra("checkKey"));
    }

    @Test
    public void restartRelaunchesInAClearedTaskThenEndsTheProcess() throws Exception {
        launch(null);
        SecurityManager before = System.getSecurityManager();
        // Turns System.exit into an exception carrying the status so the test JVM survives;
        // checkPermission allows everything else.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        String ended = "";
        try {
            AppActivity.RESTART_APP();
        } catch (SecurityException e) {
            ended = e.getMessage();
        } finally {
            // The previous manager is restored whether or not RESTART_APP throws.
            System.setSecurityManager(before);
        }
        assertEquals("exit 0", ended);
        // The relaunch is started before the exit.
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), relaunch.getComponent().getClassName());
        // Only the two task flags are compared; other flags may also be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, relaunch.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Test
    public void environmentTypeFollowsTheGamesNumber() throws Exception {
        try {
            // With game.environment unset the type is DEVELOPMENT; 5 gives PRODUCTION and 9 gives
            // null.
            assertEquals(ConfigAdapter.EnvironmentType.DEVELOPMENT, ConfigAdapter.GetEnvironmentType());
            System.setProperty("game.environment", "5");
            assertEquals(ConfigAdapter.EnvironmentType.PRODUCTION, ConfigAdapter.GetEnvironmentType());
            System.setProperty("game.environment", "9");
            assertNull(ConfigAdapter.GetEnvironmentType());
        } finally {
            // Cleared so later tests see the unset default.
            System.clearProperty("game.environment");
        }
    }

    @Test
    public void arkDeviceInfoAndNetworkListener() throws Exception {
        launch(null);
        assertEquals(Build.MODEL, DeviceInfoUtil.getBuild("MODEL"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), DeviceInfoUtil.getBuild("VERSION.SDK_INT"));
        // An unknown Build field name gives an empty string.
        assertEquals("", DeviceInfoUtil.getBuild("NOTHING"));
        assertEquals("1.0.0", DeviceInfoUtil.readVersionName());
        assertEquals("1", DeviceInfoUtil.readVersionCode());
        // Fixes ANDROID_ID before the identifier is read.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        String id = DeviceInfoUtil.deviceUniqueIdentifier();
        assertEquals(id, DeviceInfoUtil.deviceUniqueIdentifier());
        // A UUID string's first 18 characters are its high 64 bits, so those bits must be the
        // package name's hashCode, sign-extended to long.
        assertEquals(new UUID("com.advxyztech.iRichPH".hashCode(), 0).toString().substring(0, 18), id.substring(0, 18));

        network(ConnectivityManager.TYPE_WIFI, true);
        assertEquals("WIFI", DeviceInfoUtil.getNetWorkType());
        assertTrue(DeviceInfoUtil.readNetworkConnection());
        ((DeviceInfoUtil) DeviceInfoUtil.instance()).registerNetworkListener(true);
        network(ConnectivityManager.TYPE_WIFI, false);
        // A disconnected network reports NoNetwork.
        assertEquals("NoNetwork", DeviceInfoUtil.getNetWorkType());
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // The connectivity broadcast passes the new state on to the game as false.
        assertTrue(NativeGame.received("networkStateListener(false)"));
        ((DeviceInfoUtil) DeviceInfoUtil.instance()).registerNetworkListener(false);
    }

    @Test
    public void arkDialogsCallBackTheirButtons() throws Exception {
        launch(null);
        // Positive, negative and neutral must map to BTN1, BTN2 and BTN3.
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        DialogBox.ShowDialog("Title", "One", "OK");
        DialogBox.ShowDialog("Title", "Two", "OK", "Cancel");
        DialogBox.ShowDialog("Title", "Three", "A", "B", "C");
        idle();
        // Only the last dialog has all three buttons.
        AlertDialog three = ShadowAlertDialog.getLatestAlertDialog();
        for (int button : buttons) {
            three.getButton(button).performClick();
            idle();
        }
        // containsAll checks the three callbacks without regard to their order.
        assertTrue(NativeGame.calls.toString(), NativeGame.calls.containsAll(java.util.Arrays.asList("DialogClickBTN1()", "DialogClickBTN2()", "DialogClickBTN3()")));
    }

    @Test
    public void arkOrderIdsFollowTheirInputs() throws Exception {
        // With no context the order id is empty.
        PaymentUtil.m_context = null;
        assertEquals("", PaymentUtil.getOrderID("player", 3, "s1", "1700000000"));
        launch(null);
        String order = PaymentUtil.getOrderID("player", 3, "s1", "1700000000");
        // The same inputs give the same id; changing the third argument changes it.
        assertEquals(order, PaymentUtil.getOrderID("player", 3, "s1", "1700000000"));
        assertNotEquals(order, PaymentUtil.getOrderID("player", 3, "s2", "1700000000"));
        // For these inputs the id ends in eight zeros.
        assertTrue(order, order.endsWith("00000000"));
        // A null player also gives an empty id.
        assertEquals("", PaymentUtil.getOrderID(null, 3, "s1", "1700000000"));
    }

    @Test
    public void commonTimerCountsPausesAndTimesOut() throws Exception {
        launch(null);
        // A snapshot of live threads, so the one new thread the constructor starts can be picked
        // out.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        CommonTimer timer = new CommonTimer(activity, 0.5f, 0.1f);
        Set<Thread> ownThread = new HashSet<>(Thread.getAllStackTraces().keySet());
        // java.util.Timer names its threads Timer-N by default, which selects the timer's own
        // thread.
        ownThread.removeIf(thread -> threads.contains(thread) || !thread.getName().startsWith("Timer-"));
        assertEquals(1, ownThread.size());
        AtomicInteger timeouts = new AtomicInteger();
        timer.setOnTimerListener(timeouts::incrementAndGet);
        // A second timer whose listener must never run shows that listeners are kept per timer.
        new CommonTimer(activity, 60f, 0.1f).setOnTimerListener(() -> fail("another timer's listener was called"));
        Thread.sleep(300);
        idle();
        // Nothing accumulates before Start.
        assertEquals(0f, timer.getAccumulatedTime(), 0f);
        timer.Start();
        waitFor(() -> timer.getAccumulatedTime() >= 0.2f);
        timer.Pause();
        idle();
        float paused = timer.getAccumulatedTime();
        Thread.sleep(300);
        idle();
        // While paused, the accumulated time stays frozen.
        assertEquals(paused, timer.getAccumulatedTime(), 0f);
        timer.Start();
        // Resumed, the timer times out once and resets its count to zero.
        waitFor(() -> timeouts.get() == 1);
        assertEquals(0f, timer.getAccumulatedTime(), 0f);
        // Stopped, its thread ends; started again, it counts on a new one
        waitFor(() -> ownThread.stream().noneMatch(Thread::isAlive));
        timer.Start();
        // Starting after the timeout counts again and times out a second time.
        waitFor(() -> timeouts.get() == 2);
    }
}
