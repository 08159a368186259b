/*
 * Provides the shared harness for the app tests. launch builds and starts AppActivity through
 * Robolectric with storage set up as on a device. serve runs one loopback HTTP server that answers
 * and records every request. answerPermissions and waitFor drive permission results and background
 * work, and tearDown undoes shared state between tests. Tests call serve before launch when
 * start-up itself sends requests, and may call it again later to change the answer.
 */
package com.advxyztech.iRichPH;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.android.billingclient.api.PlayStoreStandIn;
import com.sun.net.httpserver.HttpServer;

import org.cocos2dx.cpp.AppActivity;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.media.MediaStoreStandIn;
import stubs.nativegame.GameHost;
import stubs.nativegame.NativeGame;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launches AppActivity as Android does; serves plain-http requests on the JVM's proxy port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;
    /**
     * Started by the first serve of a test and stopped in tearDown, which frees the proxy port for
     * the next test.
     */
    private HttpServer server;
    /** Each request the loopback server got: "METHOD url body". */
    protected final List<String> requests = new CopyOnWriteArrayList<>();

    /**
     * setup runs create, start and resume; the looper is then drained so work posted during
     * start-up is done, and started activities are cleared so tests see only those their own calls
     * start.
     */
    protected AppActivity launch(String link) throws Exception {
        MediaStoreStandIn.register();
        // A mounted card that holds the shared folders, as on a device
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The external storage root becomes the folder that holds the public Pictures folder, so
        // paths built from either agree.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // Each test has its own storage folders; FileProvider keeps the roots of the first
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        controller = Robolectric.buildActivity(AppActivity.class, GameHost.startIntent(link)).setup();
        activity = controller.get();
        idle();
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    /** Sets a field that the code keeps private. */
    protected static void set(Class<?> owner, Object target, String name, Object value) throws Exception {
        // Looks the field up on owner itself, so it must be declared there rather than inherited;
        // target is null for a static field.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Answers the permission dialog of the activity's last request as Android does: each permission granted or denied. */
    protected void answerPermissions(int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // One result per requested permission, all with the same value.
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granted before dispatch so permission checks inside the callback already see the
            // grant.
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Activities started by the callback become the next ones tests read.
        shadowOf(activity).clearNextStartedActivities();
        // Activity routes a result whose who starts with this prefix to its permission-result
        // handling, which passes the names and results from the intent to
        // onRequestPermissionsResult.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"), ClassParameter.from(int.class, asked.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, answer), ClassParameter.from(String.class, "permissions"));
    }

    protected static void idle() {
        // Runs the tasks queued on the main looper, including those posted there by other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work on other threads), for 10 s at most. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and idles the main looper between checks, so callbacks posted from
        // other threads run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        // Fails when the deadline passed before the condition held.
        assertTrue("waited 10 s", condition.getAsBoolean());
    }

    /**
     * Volatile because the server's handler thread reads these fields while serve changes them on
     * the test thread.
     */
    private volatile int status;
    private volatile String body;
    private volatile String[] headers;

    /**
     * Answers every request with the status, body and header pairs from now on. The proxy setting
     * sends plain http for outside hosts here; loopback urls reach it directly.
     */
    protected void serve(int status, String body, String... headers) throws IOException {
        this.status = status;
        this.body = body;
        this.headers = headers;
        // A server already running only takes the new answer.
        if (server != null) {
            return;
        }
        // Binds the port from http.proxyPort on loopback, so the JVM's proxy setting sends outside
        // plain-http hosts here, with the absolute URL as the request URI.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream sent = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(sent);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + sent.toString(StandardCharsets.UTF_8));
            byte[] answer = this.body.getBytes(StandardCharsets.UTF_8);
            // Headers must come in name, value pairs.
            for (int i = 0; i < this.headers.length; i += 2) {
                exchange.getResponseHeaders().add(this.headers[i], this.headers[i + 1]);
            }
            // -1 tells HttpServer there is no body; 0 would mean a chunked body of any length.
            exchange.sendResponseHeaders(this.status, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        if (controller != null && AppActivity.s_instance == activity) {
            controller.pause().stop().destroy();
        }
        // The recorded native calls are static and would otherwise carry over into the next test.
        NativeGame.calls.clear();
        PlayStoreStandIn.reset();
    }
}
