/*
 * Drives notification scheduling and push handling against Robolectric's alarm and notification
 * shadows. Game calls and plugin calls put alarms in place, sometimes only after the queued
 * LocalNotificationService starts are run by hand. Firing an alarm's PendingIntent must post a
 * notification, and cancelling must remove the alarm. The push tests check how the services file
 * is loaded and when the token is sent to a local server. They also start the manifest's messaging
 * service with hand-built FCM intents and check the posted notifications.
 */
package com.advxyztech.iRichPH;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.fensaria.ark.LocalNotification;
import com.fensaria.ark.receiver.BootReceiver;
import com.fensaria.ark.service.LocalNotificationService;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.CommonResult;
import org.cocos2dx.gcm.FcmRegister;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends AppTestCase {
    /**
     * All system services and shadows are read from this application, not from the activity.
     */
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    /** The title of a notification posted on a channel that exists, as Android 8 and later need. */
    private String title(Notification notification) {
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    /** Runs each service start the way Android would, and waits for its scheduling thread. */
    private void runStartedServices(int alarmsExpected) throws InterruptedException {
        Intent start;
        // Each queued start is run in turn until the queue is empty. The alarms then appear on
        // another thread, so the count is polled instead of checked at once.
        while ((start = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(LocalNotificationService.class, start).create().startCommand(0, 1);
        }
        waitFor(() -> alarms().getScheduledAlarms().size() == alarmsExpected);
    }

    @Test
    public void gameNotificationIsScheduledFiredAndCancelled() throws Exception {
        launch(null);
        AppActivity.AddNoticfy("Daily bonus", "Come back for coins", 60000, 7, 0);
        AppActivity.AddNoticfy("Tournament", "Starts soon", 1000, 8, 3600000);
        // The two alarms are not in call order. The repeating one belongs to the id-8 call,
        // because the last argument is the repeat interval. The one-shot belongs to id 7, because
        // firing it posts notification 7.
        ShadowAlarmManager.ScheduledAlarm repeating = alarms().getScheduledAlarms().get(0);
        ShadowAlarmManager.ScheduledAlarm once = alarms().getScheduledAlarms().get(1);
        assertEquals(3600000, repeating.getIntervalMs());
        assertEquals(0, once.getIntervalMs());

        // Sending the PendingIntent fires the one-shot as the alarm would. idle lets the resulting
        // broadcast run before the notification is read.
        once.operation.send();
        idle();
        Notification posted = notifications().getNotification(7);
        assertEquals("Daily bonus", title(posted));
        assertEquals("Come back for coins", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Come back for coins", posted.tickerText.toString());
        // Tapping the notification must open AppActivity.
        assertEquals(AppActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

        AppActivity.CancelNotify(8);
        // Only the id-8 alarm goes. The fired one-shot stays listed in the shadow, which leaves
        // one.
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void localNotificationsAreScheduledPostedForgottenAndRestoredAfterBoot() throws Exception {
        launch(null);
        LocalNotification plugin = (LocalNotification) LocalNotification.instance();
        // The daily one from 20 January at 10:15, asked in the afternoon of a zone where it is now 15:00
        ZoneOffset zone = ZoneOffset.ofHours(15 - ZonedDateTime.now(ZoneOffset.UTC).getHour());
        TimeZone before = TimeZone.getDefault();
        // The default zone is swapped only around this call, so the date is read as local time
        // there. finally restores it for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        try {
            plugin.setNotificationService(1, "Daily", "Spin again", "tick", 2027, 1, 20, 10, 15, 0);
        } finally {
            TimeZone.setDefault(before);
        }
        // With false this alarm gets no repeat interval, and the later filter on interval 0 relies
        // on that.
        plugin.setNotificationService(2, "Soon", "In ten seconds", "tick", 10, false);
        // Both set calls only queue service starts, so neither alarm exists until those starts
        // run.
        runStartedServices(2);
        ShadowAlarmManager.ScheduledAlarm daily = alarms().getScheduledAlarms().stream().filter(a -> a.getIntervalMs() != 0).findFirst().get();
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
        // Read back in the same zone, the trigger must be the requested wall-clock time.
        // withNano(0) drops only the nanoseconds, so the seconds must already be zero.
        assertEquals(LocalDateTime.of(2027, 1, 20, 10, 15), Instant.ofEpochMilli(daily.getTriggerAtMs()).atZone(zone).toLocalDateTime().withNano(0));

        // Unlike setNotificationService, this schedules at once, with no service run in between.
        plugin.setNotification(3, "Direct", "Scheduled directly", "tick", 5, true);
        assertEquals(3, alarms().getScheduledAlarms().size());
        plugin.cancelNotification(3);
        assertEquals(2, alarms().getScheduledAlarms().size());

        ShadowAlarmManager.ScheduledAlarm soon = alarms().getScheduledAlarms().stream().filter(a -> a.getIntervalMs() == 0).findFirst().get();
        soon.operation.send();
        idle();
        assertEquals("Soon", title(notifications().getNotification(2)));
        // Once the one-shot has been posted and id 3 cancelled, just one saved entry is left in
        // the plugin's preferences.
        assertEquals(1, app.getSharedPreferences("ArkSDKPref_LocalNotification", Context.MODE_PRIVATE).getAll().size());

        // Clearing every alarm leaves nothing scheduled, so the one alarm that comes back after
        // boot must be rebuilt from the saved entries.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            app.getSystemService(AlarmManager.class).cancel(alarm.operation);
        }
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        runStartedServices(1);
    }

    @Test
    public void pushRegistrationReadsServicesFileAndSendsTokenOnceConnected() throws Exception {
        serve(200, "");
        // The registration URL points at the local server through the proxy port, so the sent
        // request can be read from requests.
        System.setProperty("game.APNUrl", "http://127.0.0.1:" + System.getProperty("http.proxyPort") + "/apn");
        try {
            launch(null);
            // The default Firebase app is built at launch from the services file, and its
            // application id must be the one that file holds.
            assertEquals("1:000000000000:android:0000000000000000", FirebaseApp.getDefault().getOptions().getApplicationId());

            // The token arrives, but no send may reach the server yet. SendPushNotification before
            // OnConnected is ignored, and SendRegIdToServer with an empty id is ignored both
            // before and after. The sleep gives any stray background send time to show up.
            deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "token-1"));
            AppActivity.SendPushNotification("1001", 2);
            FcmRegister.GetInstance().SendRegIdToServer("", "1001", 2);
            AppActivity.OnConnected();
            FcmRegister.GetInstance().SendRegIdToServer("", "1001", 2);
            Thread.sleep(300);
            assertTrue(requests.isEmpty());

            AppActivity.SendPushNotification("1001", 2);
            // The id is stored under KEY_REG_ID only after sending, and the send runs in the
            // background, so the stored value is polled.
            waitFor(() -> "token-1".equals(activity.getPreferences(Context.MODE_PRIVATE).getString("KEY_REG_ID", "")));
            String sent = requests.get(0);
            // The bundle id and registration id lead the query. The account and channel only need
            // to appear somewhere in the request.
            assertTrue(sent, sent.startsWith("POST /apn?bundleId=com.advxyztech.iRichPH&registrationId=token-1 "));
            assertTrue(sent, sent.contains("registrationId=token-1") && sent.contains("accountId=1001") && sent.contains("channel=2"));
        } finally {
            System.clearProperty("game.APNUrl");
        }
    }

    @Test
    public void regIdIsTheTokenItself() throws Exception {
        set(FirebaseApp.class, null, "defaultApp", null); // as in a new process
        // Two launches in a row must still leave FcmRegister holding exactly the token Firebase
        // returns.
        launch(null);
        controller.pause().stop().destroy();
        launch(null);
        idle();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, FcmRegister.GetInstance().getRegID());
    }

    @Test
    public void missingOrBrokenServicesFileIsReported() throws Exception {
        CommonResult<byte[]> result = new CommonResult<>();
        // A missing asset gives false, and the error message must name the file.
        assertFalse(FcmRegister.loadAssetsDesignationFile(app, "missing-services.json", result));
        assertTrue(result.ErrorMessage.contains("missing-services.json"));
        // Truncated JSON gives null instead of throwing.
        assertNull(FcmRegister.stringToJson("{\"project_info\":"));
    }

    /** Starts the service that the manifest gives MESSAGING_EVENT with the event, as Android does. */
    private void deliver(Intent event) throws Exception {
        // The class is taken from whichever service the manifest declares for MESSAGING_EVENT, so
        // the event goes wherever the app routes it.
        ServiceInfo service = app.getPackageManager().resolveService(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0).serviceInfo;
        Robolectric.buildService(Class.forName(service.name).asSubclass(Service.class), event).create().startCommand(0, 1);
    }

    /**
     * A null title leaves out both title and body, and background is added only when given. The
     * sender is always set.
     */
    private Intent message(String title, String body, String background) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "000000000000");
        if (title != null) {
            bundle.putString("gcm.notification.title", title);
            bundle.putString("gcm.notification.body", body);
        }
        if (background != null) {
            bundle.putString("background", background);
        }
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(bundle);
    }

    @Test
    public void pushMessagesArePostedPlainOrWithTheBackgroundLayout() throws Exception {
        // With neither a title nor a body, nothing is posted.
        deliver(message(null, null, null));
        assertEquals(0, notifications().size());

        // An empty title falls back to the app name, and the plain message uses the big-text
        // style. It is posted with id 0.
        deliver(message("", "Jackpot is live", null));
        Notification plain = notifications().getNotification(0);
        assertEquals(app.getString(R.string.app_name), title(plain));
        assertEquals("android.app.Notification$BigTextStyle", plain.extras.getString(Notification.EXTRA_TEMPLATE));

        // A background URL makes the service fetch the image by GET and use the custom layout. It
        // is posted again as id 0, replacing the plain one.
        serve(200, "png");
        deliver(message("Event", "Double coins", "http://127.0.0.1:" + System.getProperty("http.proxyPort") + "/bg.png"));
        Notification custom = notifications().getNotification(0);
        assertEquals("Event", title(custom));
        assertEquals(R.layout.custom_notification, custom.contentView.getLayoutId());
        assertTrue(requests.get(0), requests.get(0).startsWith("GET /bg.png"));
    }
}
