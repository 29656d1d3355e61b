/*
 * Shared by the tests: starts MainActivity through Launcher with cbt_prefs config_url pointing at
 * a MockWebServer on 127.0.0.1, waits in real time for OkHttp's answer, moves the main looper's
 * clock and catches the app's System.exit.
 */
package com.bradeno.exambrowser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String EXAM_URL = "https://cbt.example/ujian";
    public final MockWebServer server = new MockWebServer();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    @After
    public void shutDownServer() throws Exception {
        server.shutdown();
    }

    public MainActivity launch() throws Exception {
        controller = Launcher.start(server.url("/config.json").toString());
        activity = controller.get();
        return activity;
    }

    public MainActivity start(MockResponse response) throws Exception {
        server.enqueue(response);
        return launch();
    }

    // Starts with a config that loads the exam at once, and waits until it has loaded
    public MainActivity startExam() throws Exception {
        start(new MockResponse().setBody("{\"url_ujian\":\"" + EXAM_URL + "\"}"));
        waitUntil(() -> EXAM_URL.equals(shadowOf(activity.webView).getLastLoadedUrl()));
        return activity;
    }

    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public interface Action {
        void run() throws Exception;
    }

    // True when the action ends in System.exit, which is caught instead of ending the test run
    @SuppressWarnings("removal")
    public static boolean exits(Action action) throws Exception {
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {}

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            return false;
        } catch (SecurityException e) {
            return e.getMessage().startsWith("exit ");
        } finally {
            System.setSecurityManager(old);
        }
    }
}
