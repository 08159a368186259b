/*
 * Drives AppActivity's static entry points against local servers and checks what leaves the app.
 * It covers configuration by environment, the production domain read from a list over https,
 * device-id requests and their callbacks, and custom and Firebase events. It also covers device-id
 * storage, the apk download and install flow, old-resource clean-up, and the ark Download task.
 * Plain http reaches AppTestCase's loopback server through the proxy port, and answerHttps adds a
 * TLS endpoint on the https proxy port for a single address. Native callbacks are checked through
 * the calls NativeGame records, and set() changes private environment and domain fields between
 * steps.
 */
package com.advxyztech.iRichPH;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.fensaria.ark.Download;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.SettingManager;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import stubs.nativegame.NativeGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountServerTest extends AppTestCase {
    /**
     * The development value of guestBindIDUrl; request checks append the game id to it or compare
     * whole lines with it.
     */
    private static final String BIND_URL = "http://dev-account.defaultsite/api/devices/guest-bind-id/";

    @Test
    public void settingsComeFromTheEnvironmentFile() throws Exception {
        launch(null);
        assertEquals("development", AppActivity.getProcessEnvironment());
        assertEquals(BIND_URL, SettingManager.getConfigValue("guestBindIDUrl"));
        // An unknown tag gives an empty string, not null.
        assertEquals("", SettingManager.getConfigValue("noSuchTag"));
        set(AppActivity.class, activity, "mEnvironment", "staging");
        // Lookups read mEnvironment on each call, so once the environment is staging this tag has
        // no value.
        assertEquals("", SettingManager.getConfigValue("guestBindIDUrl"));
    }

    /**
     * Answers https through the JVM's proxy setting for one host alone: the tunnel, then TLS with a
     * certificate for that address that the https client trusts, then the body.
     */
    private ServerSocket answerHttps(String address, String body) throws Exception {
        // keytool makes a self-signed RSA key pair whose common name and IP subject alternative
        // name are the address, so hostname checks for an https URL on that IP pass.
        File store = new File(Files.createTempDirectory("tls").toFile(), "key.p12");
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(), "-storepass", "secret",
                "-keyalg", "RSA", "-dname", "CN=" + address, "-ext", "san=ip:" + address).inheritIO().start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(store), "secret".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store is both key material and trust store, so the server presents the
        // certificate and the client trusts exactly that certificate.
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // Replaces the process-wide default that every later HttpsURLConnection uses; the caller
        // must restore it.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Listens on loopback at the port named by the JVM's https proxy setting, so the CONNECT
        // requests of https clients arrive here.
        ServerSocket proxy = new ServerSocket(Integer.getInteger("https.proxyPort"), 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Runs until the caller closes the socket: accept then throws, the catch swallows the
            // error, and the loop test ends the thread.
            while (!proxy.isClosed()) {
                try (Socket tunnel = proxy.accept()) {
                    BufferedReader connect = new BufferedReader(new InputStreamReader(tunnel.getInputStream(), StandardCharsets.US_ASCII));
                    // The client's first line is CONNECT host:port; only tunnels to the address
                    // get 200, others get 502 and the try block closes their socket.
                    boolean ours = connect.readLine().startsWith("CONNECT " + address + ":");
                    // Skips the remaining proxy headers up to the blank line.
                    while (!connect.readLine().isEmpty()) {
                    }
                    tunnel.getOutputStream().write((ours ? "HTTP/1.1 200 Connection established\r\n\r\n" : "HTTP/1.1 502 Bad Gateway\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    if (!ours) {
                        continue;
                    }
                    // Layers server-side TLS over the tunnel; false keeps the TLS socket from
                    // closing the tunnel, which the try-with-resources closes.
                    SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(tunnel, address, tunnel.getPort(), false);
                    secure.setUseClientMode(false);
                    BufferedReader request = new BufferedReader(new InputStreamReader(secure.getInputStream(), StandardCharsets.US_ASCII));
                    // Only the request line is recorded, prefixed with https so tests can tell it
                    // from plain-http entries.
                    requests.add("https " + request.readLine());
                    while (!request.readLine().isEmpty()) {
                    }
                    // Content-Length counts characters, which equals bytes here because the bodies
                    // given are ASCII.
                    secure.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.US_ASCII));
                    secure.close();
                } catch (IOException e) {
                    // the next connection
                }
            }
        }).start();
        return proxy;
    }

    @Test
    public void productionDomainComesFromTheChannelSwitchList() throws Exception {
        // A failing answer first, so the domain list cannot be read on the first lookup.
        serve(500, "");
        launch(null);
        set(AppActivity.class, activity, "mEnvironment", "production");
        set(SettingManager.class, null, "hasInitializedDomain", false);
        // Saved because answerHttps replaces the default factory.
        SSLSocketFactory sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        ServerSocket proxy = null;
        try {
            // No list answers: the default domain, and the list is asked again next time
            assertEquals("https://event.defaultsite/api/events", SettingManager.getConfigValue("U2S_EVENT_URL_KYE"));
            // The last address of the list answers over TLS only; plain http would get another domain
            serve(200, "{\"settingXml_domain_PH\":\"elsewhere.example\"}");
            proxy = answerHttps("203.0.113.10", "{\"settingXml_domain_PH\":\"irichph.example\"}");
            // The earlier failure left hasInitializedDomain false, so this lookup fetches the list
            // again and builds the event URL on the domain from the https answer.
            assertEquals("https://event.irichph.example/api/events", SettingManager.getConfigValue("U2S_EVENT_URL_KYE"));
            assertTrue(requests.toString(), requests.contains("https GET /Game/PSMD/VersionControl/channelSwitch.txt HTTP/1.1"));
        } finally {
            // Restores static state so later tests get the default SSL factory and the default
            // domain.
            HttpsURLConnection.setDefaultSSLSocketFactory(sockets);
            if (proxy != null) {
                proxy.close();
            }
            set(SettingManager.class, null, "hasInitializedDomain", false);
            set(SettingManager.class, null, "cachedDomain", "defaultsite");
        }
    }

    @Test
    public void bindIdPostsTheContentAndReportsByStatus() throws Exception {
        // Status 201 with a body: the callback carries the request id, the body and the status.
        serve(201, "{\"deviceID\":\"d-1\"}");
        launch(null);
        AppActivity.HTTP_REQ_BIND_ID("{\"game\":\"psmd\"}", 5);
        // A proxied request line holds the absolute URL, so the entry is the method, the full bind
        // URL and the posted JSON.
        assertEquals("POST " + BIND_URL + " {\"game\":\"psmd\"}", requests.get(0));
        assertTrue(NativeGame.received("onUUIDResponse(5, {\"deviceID\":\"d-1\"}, 201)"));

        serve(409, "{}");
        AppActivity.HTTP_REQ_BIND_ID("{\"game\":\"psmd\"}", 6);
        // A 409 still calls back with its status, but with an empty body in place of the server's.
        assertTrue(NativeGame.received("onUUIDResponse(6, , 409)"));
    }

    @Test
    public void lostDeviceIdTraceIdAndSessionToken() throws Exception {
        // The device id sits in a JSON string inside data, and GetUUIDForEventTrace below must
        // return d-9 from it.
        serve(200, "{\"data\":\"{\\\"deviceID\\\":\\\"d-9\\\"}\"}");
        launch(null);
        AppActivity.HTTP_REQ_LOST_DEVICE_UNIQUE_ID("psmd", 7);
        // A GET has no body, so its entry ends with a space after the URL.
        assertEquals("GET " + BIND_URL + "psmd ", requests.get(0));
        assertTrue(NativeGame.calls.toString(), NativeGame.received("onUUIDResponse(7, {\"data\":\"{\\\"deviceID\\\":\\\"d-9\\\"}\"}, 200)"));
        assertEquals("d-9", activity.GetUUIDForEventTrace("psmd", "i-1"));
        AppActivity.HTTP_REQ_SESSION_TOKEN("psmd", "i-1");
        assertEquals("GET http://account-app-design-ph.dev-service.example/api/devices/identifiers/device-storage-installation/psmd/i-1/session-token ",
                requests.get(2));
        // Session-token callbacks carry request id 0.
        assertTrue(NativeGame.calls.get(NativeGame.calls.size() - 1).startsWith("onUUIDResponse(0, {\"data\""));

        serve(500, "{}");
        NativeGame.calls.clear();
        AppActivity.HTTP_REQ_LOST_DEVICE_UNIQUE_ID("psmd", 8);
        AppActivity.HTTP_REQ_SESSION_TOKEN("psmd", "i-1");
        // With status 500 neither request calls back, and the device id stored from the earlier
        // answer is no longer returned.
        assertTrue(NativeGame.calls.isEmpty());
        assertEquals("", activity.GetUUIDForEventTrace("psmd", "i-1"));
    }

    @Test
    public void customEventPostsOneEventWithDeviceIdAndVersion() throws Exception {
        serve(200, "");
        launch(null);
        // Without READ_MEDIA_IMAGES, SaveUUIDDeviceStorage stores nothing, as
        // deviceIdIsStoredInAppAndSharedStorage shows.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        AppActivity.SaveUUIDDeviceStorage("inst-1", "{\"deviceStorageInstallationID\":\"ds-1\"}");
        // An empty event id sends nothing, so the login event after it is the only request.
        AppActivity.SEND_CUSTOM_EVENT("", "", "step", "c-1", "1.2", "en", "t", "af", 1, 2, 1001, 3, 0, 1);
        AppActivity.SEND_CUSTOM_EVENT("login", "", "step", "c-1", "1.2", "en", "t", "af", 1, 2, 1001, 3, 0, 1);
        // Events are posted off the main thread, so the test polls.
        waitFor(() -> !requests.isEmpty());
        String sent = requests.get(0);
        assertTrue(sent, sent.startsWith("POST http://dev-event.defaultsite/api/events [{\"EventID\":\"login\""));
        // A one-element JSON array: DeviceID comes from the saved deviceStorageInstallationID and
        // GameVersion from the app's version name.
        assertTrue(sent, sent.contains("\"DeviceID\":\"ds-1\"") && sent.contains("\"GameVersion\":\"1.0.0\"") && sent.endsWith("}]"));
        // Gives any late request from the empty event time to arrive before the count is checked.
        Thread.sleep(200);
        assertEquals(1, requests.size());
    }

    @Test
    public void deviceIdIsStoredInAppAndSharedStorage() throws Exception {
        launch(null);
        // The app path is the files folder with a trailing separator.
        assertEquals(activity.getFilesDir().getAbsolutePath() + File.separator, AppActivity.GetAppPath());
        assertTrue(AppActivity.GetDevicePath(), AppActivity.GetDevicePath().endsWith(".igs.vigor.kh" + File.separator));
        AppActivity.SaveUUIDAppStorage("inst-1", "dev-1");
        // App storage keeps one JSON object with both the installation id and the device id.
        String saved = AppActivity.GetUUIDFromAppStorage();
        assertTrue(saved, saved.contains("\"deviceID\":\"dev-1\"") && saved.contains("\"appStorageInstallationID\":\"inst-1\""));

        AppActivity.SaveUUIDDeviceStorage("inst-1", "dev-1");
        // Without READ_MEDIA_IMAGES the save is skipped, and GetDeviceUUID reports the text NULL.
        assertEquals("NULL", AppActivity.GetDeviceUUID());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        AppActivity.SaveUUIDDeviceStorage("inst-1", "dev-1");
        // A second save with the same installation id overwrites the first.
        AppActivity.SaveUUIDDeviceStorage("inst-1", "dev-2");
        assertEquals("dev-2", AppActivity.GetDeviceUUID());
        String pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        // The public Pictures folder, which launch placed under the mounted external storage.
        assertEquals(pictures + File.separator, AppActivity.getMediaPath());
    }

    @Test
    public void firebaseEventsAreLoggedInProductionOnly() throws Exception {
        launch(null);
        // loggedEvents is static, so events from earlier tests are cleared first.
        FirebaseAnalytics.loggedEvents.clear();
        AppActivity.sendFirebaseEvent("login", "{\"method\":\"guest\"}");
        // The default development environment logs nothing.
        assertTrue(FirebaseAnalytics.loggedEvents.isEmpty());
        set(AppActivity.class, activity, "mEnvironment", "production");
        AppActivity.SendGoogleAnalyticsFirebaseEvent("login", "{\"method\":\"guest\",\"level\":3}");
        // The recorded Bundle holds the event name under _eventName, and JSON values arrive as
        // strings, so 3 becomes "3".
        Bundle event = FirebaseAnalytics.loggedEvents.get(0);
        assertEquals("login", event.getString("_eventName"));
        assertEquals("guest", event.getString("method"));
        assertEquals("3", event.getString("level"));
    }

    @Test
    public void apkUpdateReportsProgressThenInstallsOrReportsCancel() throws Exception {
        launch(null);
        AppActivity.DownloadNewAPP();
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        // DownloadNewAPP keeps the download id in preferences, which is how the test finds the
        // request.
        long id = activity.getSharedPreferences("downloadapk", Context.MODE_PRIVATE).getLong("apk", -1);
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        ShadowDownloadManager.ShadowRequest download = shadowOf(request);
        assertEquals("http://game.irichph.example/DownloadAppUrl", download.getUri().toString());
        download.setTotalSize(1000);
        download.setBytesSoFar(500);
        // 500 of 1000 bytes reports 50.
        waitFor(() -> NativeGame.received("DownloadApkProgress(50)"));
        download.setBytesSoFar(960);
        // At 960 of 1000 bytes the last report must already be 100.
        waitFor(() -> NativeGame.calls.get(NativeGame.calls.size() - 1).equals("DownloadApkProgress(100)"));
        download.setBytesSoFar(1000);
        download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Thread.sleep(600);
        // The first pause lets reports already queued arrive; a second pause with no calls shows
        // that polling stopped once the status was successful.
        NativeGame.calls.clear();
        Thread.sleep(600);
        assertTrue(NativeGame.calls.isEmpty());

        // Android delivers DOWNLOAD_COMPLETE to the receiver that the manifest registers
        Application app = activity.getApplication();
        // A completion for another download id starts no installer.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        app.sendBroadcast(done);
        idle();
        // The installer is started for a result, so its cancel can be reported back.
        org.robolectric.shadows.ShadowActivity.IntentForResult installer = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("application/vnd.android.package-archive", installer.intent.getType());
        // Cancelling the install reports ApkInstallCancel to the game.
        shadowOf(activity).receiveResult(installer.intent, Activity.RESULT_CANCELED, null);
        assertTrue(NativeGame.received("ApkInstallCancel()"));

        // With the game closed the installer opens in a task of its own
        controller.pause().stop().destroy();
        // Drops earlier starts, so the next activity seen comes from this broadcast.
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(done);
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", opened.getType());
        // Started from the application context, the installer needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void oldResourcesAreClearedUnlessTheClientListIsThere() throws Exception {
        launch(null);
        // The app's data folder, one level above the cache folder; its UserDefault.xml must
        // survive.
        File data = activity.getCacheDir().getParentFile();
        File kept = new File(data, "UserDefault.xml");
        Files.writeString(kept.toPath(), "<userDefaultRoot><coins>7</coins></userDefaultRoot>");
        File old = new File(activity.getFilesDir(), "old.bin");
        Files.writeString(old.toPath(), "x");
        File keptInFiles = new File(activity.getFilesDir(), "UserDefault.xml");
        Files.writeString(keptInFiles.toPath(), "<coins>9</coins>");
        File list = new File(activity.getFilesDir(), "res/idcurl2.json");
        list.getParentFile().mkdirs();
        Files.writeString(list.toPath(), "{}");
        // While res/idcurl2.json exists, ClearOldResource deletes nothing.
        activity.ClearOldResource();
        assertTrue(old.exists());

        list.delete();
        // Without that list it deletes files in the files folder but keeps UserDefault.xml in both
        // folders.
        activity.ClearOldResource();
        assertFalse(old.exists());
        assertTrue(kept.exists());
        assertTrue(keptInFiles.exists());

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // SAVE_GAME_DATA prints the saved XML to standard output, which is captured here.
        System.setOut(new PrintStream(printed));
        try {
            AppActivity.SAVE_GAME_DATA("coins", "9");
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("<coins>9</coins>"));
    }

    @Test
    public void arkDownloadSavesTheFileAndInstallsAnApk() throws Exception {
        // The saved file takes its name from Content-Disposition, not from the URL path.
        serve(200, "apk-bytes", "Content-Disposition", "attachment; filename=\"iRichPH-2.apk\"");
        launch(null);
        // A loopback URL reaches the test server directly on its port.
        String url = "http://127.0.0.1:" + System.getProperty("http.proxyPort") + "/files/latest";
        new Download(activity, url, "Downloading").execute();
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/iRichPH-2.apk");
        // The activity finishes after handing the apk to the installer, so finishing marks the end
        // of the task.
        waitFor(() -> activity.isFinishing());
        assertEquals("apk-bytes", Files.readString(saved.toPath()));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets a content URI from the app's FileProvider under its external root,
        // not a file path.
        assertEquals("content://com.advxyztech.iRichPH.provider/external/Download/iRichPH-2.apk", installer.getData().toString());
    }

    @Test
    public void arkDownloadThatFailsInstallsNothing() throws Exception {
        serve(404, "", "Content-Disposition", "attachment; filename=\"iRichPH-3.apk\"");
        launch(null);
        new Download(activity, "http://127.0.0.1:" + System.getProperty("http.proxyPort") + "/files/latest", "Downloading").execute();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog closes when the task ends, whether or not it failed.
        waitFor(() -> !progress.isShowing());
        assertFalse(activity.isFinishing());
        // After a 404 nothing is installed and the activity stays open.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
