/*
 * Exercises the activity's guards once the exam has loaded: window security and WebView setup, the
 * lock task and accessibility overlays, the leave and focus-loss timers that count violations and
 * raise the cheating alarm, the status labels, teardown, the page bridge, the hidden exit taps and
 * the back key. Timed behaviour is checked by moving the main looper's clock with idleFor to just
 * past or just short of each wait, so a changed delay or poll interval shows up here.
 */
package com.bradeno.exambrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    private int lockTaskState() {
        return activity.getSystemService(ActivityManager.class).getLockTaskModeState();
    }

    /**
     * JSBridge is the name page scripts call, as the script injected after each page load in
     * WebViewTest shows.
     */
    private WebAppInterface bridge() {
        return (WebAppInterface) shadowOf(activity.webView).getJavascriptInterface("JSBridge");
    }

    @Test
    public void startSecuresWindowAndConfiguresWebView() throws Exception {
        startExam();
        // The first request the mock server saw confirms the config path that is fetched at start.
        assertEquals("/config.json", server.takeRequest().getPath());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS,
                activity.getWindow().getDecorView().getImportantForAutofill());
        WebSettings settings = activity.webView.getSettings();
        // Its version, 3.1, is the one ConfigTest compares update versions against.
        assertTrue(settings.getUserAgentString().endsWith(" SmeanExambro/3.1"));
        assertTrue(settings.getJavaScriptEnabled());
        assertNotNull(bridge());
        assertTrue(shadowOf(activity.webView).getWebViewClient() instanceof ExamWebViewClient);
        assertTrue(shadowOf(activity.webView).getWebChromeClient() instanceof ExamChromeClient);
        assertEquals(View.GONE, activity.errorOverlay.getVisibility());
        assertEquals(View.GONE, activity.accessibilityOverlay.getVisibility());
    }

    @Test
    public void screenIsPinnedAndOverlayShowsWhileNot() throws Exception {
        startExam();
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskState());
        assertEquals(View.GONE, activity.pinOverlay.getVisibility());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());

        activity.stopLockTask();
        // The overlay appears only at the next poll, so a 1000 ms idle is needed after unpinning;
        // the WebView becomes INVISIBLE, not GONE.
        idleFor(1000);
        assertEquals(View.VISIBLE, activity.pinOverlay.getVisibility());
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());

        activity.findViewById(R.id.btnForcePin).performClick();
        // The button pins at once, but the overlay clears only at the following poll.
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskState());
        idleFor(1000);
        assertEquals(View.GONE, activity.pinOverlay.getVisibility());

        bridge().stopPinningApp();
        // The bridge's pin calls take effect only once the main looper runs, so each check follows
        // idleFor(0).
        idleFor(0);
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState());
        bridge().startPinningApp();
        idleFor(0);
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskState());
    }

    @Test
    public void accessibilityServiceShowsOverlayUntilTurnedOff() throws Exception {
        startExam();
        shadowOf(activity.getSystemService(AccessibilityManager.class)).setEnabled(true);
        // Both the enabled flag and a non-empty service list are set, and the detail text is
        // expected to show only the package, the part before the slash.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.pembaca.layar/.ReaderService");
        idleFor(1000);
        assertEquals(View.VISIBLE, activity.accessibilityOverlay.getVisibility());
        assertEquals("Terdeteksi: com.pembaca.layar", activity.accessibilityDetailText.getText().toString());
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());

        activity.findViewById(R.id.btnAccessibilitySettings).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.intent.getAction());
        // receiveResult below looks this request up by the same intent to deliver the result with
        // code 998.
        assertEquals(998, settings.requestCode);
        assertTrue(activity.externalActivityOpen);

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // The return alone clears the flag and hides the overlay, with no wait for the next poll.
        assertFalse(activity.externalActivityOpen);
        assertEquals(View.GONE, activity.accessibilityOverlay.getVisibility());
    }

    @Test
    public void leavingUnpinnedRaisesAlarmUnlessResumed() throws Exception {
        startExam();
        activity.stopLockTask();
        controller.pause();
        // 1900 ms away while unpinned is still under the limit, and resuming cancels the pending
        // alarm, as the extra 1000 ms shows. The second round, held for 2000 ms, crosses it.
        idleFor(1900);
        controller.resume();
        idleFor(1000);
        assertFalse(activity.cheatingDetected);

        activity.stopLockTask();
        controller.pause();
        idleFor(2000);
        assertTrue(activity.cheatingDetected);
    }

    @Test
    public void focusLossCountsViolationsUpToMaxRetries() throws Exception {
        startExam();
        activity.onWindowFocusChanged(false);
        // A focus loss held for 1500 ms counts one violation, and the toast shows it against the
        // default limit of 3.
        idleFor(1500);
        assertEquals(1, activity.violationCount);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("APLIKASI LAIN TERDETEKSI (1/3)"));

        // focus back within 1.5 s: no violation
        activity.onWindowFocusChanged(false);
        idleFor(1000);
        activity.onWindowFocusChanged(true);
        idleFor(1000);
        assertEquals(1, activity.violationCount);

        // monitoring paused: nothing counts
        activity.externalActivityOpen = true;
        // Each round sends true before false, so that each loss starts its own wait.
        activity.onWindowFocusChanged(false);
        idleFor(1500);
        activity.externalActivityOpen = false;
        // suspendUntil is a wall-clock time in milliseconds: 30 s ahead covers the 1500 ms wait,
        // and the 0 set below resumes counting.
        activity.suspendUntil = System.currentTimeMillis() + 30_000;
        activity.onWindowFocusChanged(true);
        activity.onWindowFocusChanged(false);
        idleFor(1500);
        assertEquals(1, activity.violationCount);
        activity.suspendUntil = 0;

        activity.onWindowFocusChanged(true);
        activity.onWindowFocusChanged(false);
        idleFor(1500);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("(2/3)"));
        assertFalse(activity.cheatingDetected);
        activity.onWindowFocusChanged(true);
        activity.onWindowFocusChanged(false);
        idleFor(1500);
        // The third violation reaches the limit of 3 and sets cheatingDetected.
        assertEquals(3, activity.violationCount);
        assertTrue(activity.cheatingDetected);
    }

    @Test
    public void cheatingAlarmSoundsVibratesAndKeepsVolumeKeys() throws Exception {
        // ShadowMediaPlayer needs media info before the alarm's data source can prepare and play;
        // here every source gets 1000 ms of length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        startExam();
        CookieManager.getInstance().setCookie(EXAM_URL, "sesi=123");
        // Called directly, so the alarm runs without any violation having been counted.
        MainActivity.triggerCheatingAlarm(activity);

        String cookie = CookieManager.getInstance().getCookie(EXAM_URL);
        // The exam session cookie must be gone, and getCookie may give null or an empty string for
        // that.
        assertTrue(cookie == null || cookie.isEmpty());
        AudioManager audio = activity.getSystemService(AudioManager.class);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertTrue(activity.alarmPlayer.isLooping());
        assertTrue(activity.alarmPlayer.isPlaying());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("KECURANGAN TERDETEKSI"));
        // A true return means the volume key was swallowed, so the alarm's maximum volume can't be
        // turned down.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));

        // At 5 s, VibrationStopRunnable cancels the vibration while the looping sound keeps
        // playing.
        idleFor(5000);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(activity.alarmPlayer.isPlaying());
    }

    @Test
    public void statusLabelsFollowBatteryAndNetwork() throws Exception {
        startExam();
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 17).putExtra(BatteryManager.EXTRA_SCALE, 20));
        idleFor(0);
        // A level of 17 on a scale of 20 gives 17 x 100 / 20 = 85. BatteryReceiver skips the
        // update for a negative level or a scale of 0 or less.
        assertEquals("Baterai: 85%", activity.batteryText.getText().toString());

        ConnectivityManager.NetworkCallback callback =
                shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().iterator().next();
        callback.onLost(null);
        idleFor(0);
        assertEquals("Sinyal: OFF", activity.networkText.getText().toString());
        assertEquals(Color.parseColor("#FFCDD2"), activity.networkText.getCurrentTextColor());
        callback.onAvailable(null);
        idleFor(0);
        assertEquals("Sinyal: ON", activity.networkText.getText().toString());
        assertEquals(Color.parseColor("#C8E6C9"), activity.networkText.getCurrentTextColor());
    }

    @Test
    public void destroyReleasesNetworkCallbackAndStopsMonitors() throws Exception {
        startExam();
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        controller.pause().stop().destroy();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        // the accessibility poll and the watchdog run once more, then post nothing
        idleFor(10000);
        // Duration.ZERO means the main looper has no task left, so no poll reposts itself after
        // destroy.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void bridgeAnswersChecksAndPausesMonitoringOnLogin() throws Exception {
        startExam();
        WebAppInterface bridge = bridge();
        assertTrue(bridge.checkBimasoftExamClient());
        assertFalse(bridge.isDevice());
        assertFalse(bridge.isForbidden());
        assertTrue(bridge.isAppPinned());

        bridge.onLoginAttempt();
        // onLoginAttempt suspends monitoring for about 30 s, and the 29 s bound leaves room for
        // the time spent since the call.
        assertTrue(activity.suspendUntil > System.currentTimeMillis() + 29_000);
        activity.stopLockTask();
        controller.pause();
        idleFor(2000);
        // Inside that window, even 2000 ms away unpinned, which raises the alarm in
        // leavingUnpinnedRaisesAlarmUnlessResumed, is ignored.
        assertFalse(activity.cheatingDetected);
    }

    @Test
    public void fiveQuickTapsExitOnceUnpinned() throws Exception {
        startExam();
        View exitArea = activity.findViewById(R.id.clickAreaExit);
        for (int i = 0; i < 4; i++) exitArea.performClick();
        // a pause of over a second starts the count again
        activity.lastTapTime -= 1100;
        exitArea.performClick();
        assertEquals(1, activity.tapCount);
        assertFalse(activity.exitUnlocked);

        // Four more quick taps bring the count to 5, which unlocks exit and stops lock task mode.
        for (int i = 0; i < 4; i++) exitArea.performClick();
        assertTrue(activity.exitUnlocked);
        assertEquals("Silakan masukkan PIN/Pola untuk keluar...", ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState());
        ActivityManager am = activity.getSystemService(ActivityManager.class);
        shadowOf(am).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED);
        idleFor(1000);
        assertFalse(activity.isFinishing());
        shadowOf(am).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE);
        // Once unpinned, the next 500 ms check finishes the task and calls System.exit.
        assertTrue(exits(() -> idleFor(500)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backButtonIsBlocked() throws Exception {
        startExam();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Down and up are both sent, as in a real press; the toast and the still-running activity
        // show the key was consumed.
        assertEquals("Tidak diizinkan kembali selama ujian", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
