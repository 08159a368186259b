package com.advxyztech.iRichPH;

import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.PlayStoreStandIn;
import com.sun.net.httpserver.HttpServer;

import org.cocos2dx.cpp.AppActivity;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.nativegame.NativeGame;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launches AppActivity as Android does; serves plain-http requests on the JVM's proxy port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;
    private HttpServer server;
    /** Each request the loopback server got: "METHOD url body". */
    protected final List<String> requests = new CopyOnWriteArrayList<>();

    protected AppActivity launch(String link) {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (link != null) {
            launcher.setData(android.net.Uri.parse(link));
        }
        controller = Robolectric.buildActivity(AppActivity.class, launcher).setup();
        activity = controller.get();
        idle();
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the startup permission request
        }
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work on other threads), for 10 s at most. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("waited 10 s", condition.getAsBoolean());
    }

    /** Answers every request with the status and body; the proxy setting sends plain http here. */
    protected void serve(int status, String body) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream sent = new ByteArrayOutputStream();
            in.transferTo(sent);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + sent.toString(StandardCharsets.UTF_8));
            byte[] answer = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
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
        NativeGame.calls.clear();
        PlayStoreStandIn.reset();
    }
}
