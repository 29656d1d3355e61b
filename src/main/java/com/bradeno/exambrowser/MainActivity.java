/*
 * Hosts the exam page in a restricted WebView and watches the device during the exam. onCreate
 * secures the window, wires the buttons, registers battery and network listeners, configures the
 * WebView, fetches a remote config asynchronously and schedules two delayed MonitorTask checks.
 * The lifecycle callbacks share flags with the button, dialog and JSBridge classes: exitUnlocked,
 * externalActivityOpen and suspendUntil each suppress monitoring. Debounced checks posted on
 * monitorHandler are cancelled if the activity comes back in time. checkAccessibilityServices
 * chooses between the WebView, the accessibility overlay and the pinning overlay.
 */
package com.bradeno.exambrowser;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class MainActivity extends AppCompatActivity {

    public WebView webView;
    public ProgressBar progressBar;
    public TextView batteryText;
    public TextView networkText;
    public View pinOverlay;
    public View errorOverlay;
    public View accessibilityOverlay;
    public TextView accessibilityDetailText;

    /**
     * Counted by the exit area in ButtonClickListener, together with lastTapTime; reset when taps
     * are more than 1000 ms apart.
     */
    public int tapCount = 0;
    public long lastTapTime = 0;
    /**
     * Once true, recovery, accessibility checks, onPause and the focus-loss handler all return
     * early.
     */
    public boolean exitUnlocked = false;
    /**
     * Set while this app opens another screen or dialog, so that losing focus or pausing is not
     * treated as leaving the exam.
     */
    public boolean externalActivityOpen = false;

    public int violationCount = 0;
    public int maxViolations = 3;

    // Set once the cheating alarm has been triggered
    public boolean cheatingDetected = false;

    // Alarm player for cheating detection
    public MediaPlayer alarmPlayer;

    // True while returning from the Accessibility Settings screen
    public boolean returningFromSettings = false;

    // Exam monitoring is suspended until this time (ms)
    public volatile long suspendUntil = 0;

    // Last known window focus state
    public boolean hasWindowFocus = true;

    // Debounced pending checks (cancelable)
    public volatile boolean probePending = false;
    /**
     * The resume check posted by onPause is kept here so onResume can remove it before it runs.
     */
    public MonitorTask pendingResumeCheck;
    /**
     * A non-null value means a focus-loss check is already queued, which blocks duplicate posts.
     */
    public Runnable pendingFocusLossCheck;
    public long pendingCheckStartedAt = 0;

    // Posts and cancels the debounced checks
    private final Handler monitorHandler = new Handler(Looper.getMainLooper());

    // Registered in onCreate and released in onDestroy
    public final BatteryReceiver batteryReceiver = new BatteryReceiver(1, this);
    public final NetworkStateCallback networkCallback = new NetworkStateCallback(this);

    // Accessibility services allowed during the exam
    public static final HashSet<String> ALLOWED_ACCESSIBILITY_PACKAGES = new HashSet<>(Arrays.asList(new String[0]));

    // Recreates the WebView and reloads the exam page
    public static void recoverWebView(MainActivity activity) {
        if (activity.exitUnlocked) return;
        try {
            // Recovery needs the old view's parent so the new view can go in the same place. With
            // no WebView or no ViewGroup parent, only the toast is shown.
            if (activity.webView != null && activity.webView.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) activity.webView.getParent();
                // Layout params are read before removal so the replacement fills the same slot.
                ViewGroup.LayoutParams layoutParams = activity.webView.getLayoutParams();
                parent.removeView(activity.webView);
                // The old view is destroyed only after it is detached from the hierarchy.
                activity.webView.destroy();
                activity.webView = new WebView(activity);
                activity.webView.setLayoutParams(layoutParams);
                // The new view starts invisible; checkAccessibilityServices shows it only when no
                // service is flagged and lock task is active.
                activity.webView.setVisibility(View.INVISIBLE);
                parent.addView(activity.webView);
                // configureWebView must run on the new instance, or it would lack the JSBridge,
                // the clients and the restricted settings.
                activity.configureWebView();
                if (activity.errorOverlay != null) {
                    activity.errorOverlay.setVisibility(View.GONE);
                }
                activity.loadExamUrl();
            }
            Toast.makeText(activity, "Memulihkan halaman ujian... jawaban Anda tetap tersimpan.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(activity,
                    "Halaman ujian bermasalah. Tutup aplikasi lalu buka lagi \u2014 jawaban Anda tersimpan.", Toast.LENGTH_LONG)
                    .show();
        }
    }

    // Clears cookies, raises the volume, vibrates and plays the alarm
    public static void triggerCheatingAlarm(MainActivity activity) {
        // cheatingDetected stops a second trigger from creating another MediaPlayer and vibration.
        if (activity.cheatingDetected) return;
        activity.cheatingDetected = true;
        try {
            // Clears every WebView cookie, so the page loses any cookie-based session. A null
            // callback means no completion notice.
            CookieManager.getInstance().removeAllCookies(null);
        } catch (Exception ignore) {}
        try {
            AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // Flag 0 changes the volume without showing the system volume UI.
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            }
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // Durations in ms alternate between off and on: wait 0, buzz 300, pause 100, buzz
                // 300, pause 100, buzz 800, pause 200. The pattern then repeats from index 0.
                long[] pattern = {0L, 300L, 100L, 300L, 100L, 800L, 200L};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(ApiCompatHelper.createWaveformEffect(pattern));
                } else {
                    // The legacy call with repeat index 0 loops the same pattern, just as the
                    // waveform path does.
                    vibrator.vibrate(pattern, 0);
                }
            }
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // The bundled sound is tried first. If create returns null, the system default alarm
            // ringtone is used instead.
            activity.alarmPlayer = MediaPlayer.create(activity.getApplicationContext(), R.raw.fire_alarm, attributes, AudioManager.AUDIO_SESSION_ID_GENERATE);
            if (activity.alarmPlayer == null) {
                Uri alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                activity.alarmPlayer = MediaPlayer.create(activity.getApplicationContext(), alarmUri, null, attributes, AudioManager.AUDIO_SESSION_ID_GENERATE);
            }
            if (activity.alarmPlayer != null) {
                // Looping keeps the alarm playing until the player is stopped.
                activity.alarmPlayer.setLooping(true);
                activity.alarmPlayer.start();
            }
            Toast.makeText(activity,
                    "\ud83d\udea8 KECURANGAN TERDETEKSI! UJIAN ANDA DIBATALKAN SEKARANG! \ud83d\udea8", Toast.LENGTH_LONG).show();
            // The vibrator is handed to a runnable that runs 5 seconds later.
            new Handler(Looper.getMainLooper()).postDelayed(new VibrationStopRunnable(activity, 3, vibrator), 5000L);
        } catch (Exception e) {
            // If any step of the alarm throws, the task is closed and the process exits.
            activity.finishAndRemoveTask();
            System.exit(0);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cegah Screenshot
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
        );

        setContentView(R.layout.activity_main);

        // Anti-overlay: hide non-system overlay windows over the exam
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ApiCompatUtils.hideOverlayWindows(getWindow());
        }
        // Exclude the window content from autofill
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiCompatHelper.setAutofillExcluded(getWindow().getDecorView());
        }

        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progressBar);
        batteryText = findViewById(R.id.tvBattery);
        networkText = findViewById(R.id.tvNetwork);
        pinOverlay = findViewById(R.id.pinOverlay);
        errorOverlay = findViewById(R.id.errorOverlay);
        accessibilityOverlay = findViewById(R.id.accessibilityOverlay);
        accessibilityDetailText = findViewById(R.id.tvAccessibilityDetail);

        // Setup Accessibility Dismiss Button
        View btnAccessibilitySettings = findViewById(R.id.btnAccessibilitySettings);
        // Codes 0 to 4 select branches in ButtonClickListener.onClick; 4 falls into its default
        // tap-counting branch.
        btnAccessibilitySettings.setOnClickListener(new ButtonClickListener(this, 0));

        // Tombol Darurat PIN
        View btnForcePin = findViewById(R.id.btnForcePin);
        btnForcePin.setOnClickListener(new ButtonClickListener(this, 1));

        // Tombol WiFi/Data
        View btnWifi = findViewById(R.id.btnWifi);
        btnWifi.setOnClickListener(new ButtonClickListener(this, 2));

        // Battery
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current battery state right
        // after registering.
        registerReceiver(batteryReceiver, batteryFilter);

        // Network Monitor
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // The callback is removed again in onDestroy.
            cm.registerDefaultNetworkCallback(networkCallback);
        }

        // Refresh
        findViewById(R.id.btnRefresh).setOnClickListener(new ButtonClickListener(this, 3));

        // Exit
        View clickAreaExit = findViewById(R.id.clickAreaExit);
        clickAreaExit.setOnClickListener(new ButtonClickListener(this, 4));

        // This must run after webView has been looked up, because configureWebView uses it
        // directly.
        configureWebView();

        // Short limits keep a slow config host from stalling the fetch: 4 s to connect, 5 s per
        // write and 7 s per read.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(4, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(7, TimeUnit.SECONDS)
                .build();

        // The config address is a setting (cbt_prefs config_url), so a run can point it elsewhere
        String configUrl = getSharedPreferences("cbt_prefs", Context.MODE_PRIVATE).getString("config_url",
                "https://gist.githubusercontent.com/exam-config/00000000000000000000000000000000/raw/config.json");
        Request request = new Request.Builder()
                .url(configUrl)
                .build();

        ConfigFetcher configFetcher = new ConfigFetcher(this);
        // enqueue runs the request off the main thread, and OkHttp calls ConfigFetcher back on its
        // own worker thread.
        client.newCall(request).enqueue(configFetcher);

        // First accessibility check after 1 second
        new Handler(Looper.getMainLooper()).postDelayed(new MonitorTask(this, 0), 1000);

        // Check again at 8 seconds
        new Handler(Looper.getMainLooper()).postDelayed(new MonitorTask(this, 3), 8000);
    }

    public final void loadExamUrl() {
        SharedPreferences prefs = getSharedPreferences("cbt_prefs", Context.MODE_PRIVATE);
        String url = prefs.getString("target_url", "");
        // A missing or empty target_url falls back to the built-in exam address.
        if (url == null || url.isEmpty()) {
            url = "https://cbt.school.example";
        }
        webView.loadUrl(url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public final void configureWebView() {
        // Security: disable long-press on the WebView
        webView.setOnLongClickListener(new LongClickBlocker());
        // The listener consumes long presses and long clicks are disabled as well, so no selection
        // or context menu starts.
        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(false);

        // Security: use a unique user agent so the web app can detect the exam browser
        WebSettings settings = webView.getSettings();
        String ua = settings.getUserAgentString();
        if (ua == null) ua = "";
        // The marker is appended to the stock agent, so the page sees the normal WebView agent
        // followed by the exam-browser tag.
        settings.setUserAgentString(ua + " SmeanExambro/3.1");

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // File and content URLs are refused, so pages cannot read local files or content
        // providers.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // File scheme restrictions
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // Disallow auto-opening windows from JS
        settings.setJavaScriptCanOpenWindowsAutomatically(false);

        // Block mixed content
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Security: disable form auto-fill data
        settings.setSaveFormData(false);
        // Security: prevent caching password suggestions
        //noinspection deprecation
        try { settings.setSavePassword(false); } catch (Exception ignore) {}
        // Disable autofill from system credential manager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiCompatHelper.setWebViewAutofillExcluded(webView);
        }

        // Add JavaScript interface
        webView.addJavascriptInterface(new WebAppInterface(this), "JSBridge");
        // New clients are attached on every call, which lets recoverWebView reuse this method for
        // a fresh instance.
        webView.setWebViewClient(new ExamWebViewClient(this));
        webView.setWebChromeClient(new ExamChromeClient(this));
    }

    public final void startScreenPinning() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Pinning is requested only when no lock task is active, so the repeated call from
        // onResume does nothing while pinned.
        if (am != null && am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE) {
            try {
                // If the request fails, the exception is caught and a toast is shown instead.
                startLockTask();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Screen Pinning tidak didukung atau belum diizinkan", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public final void checkAccessibilityServices() {
        // Stop checking once the WebView is gone or exit was unlocked
        if (webView == null || exitUnlocked) return;

        // Collects enabled service packages that are not in ALLOWED_ACCESSIBILITY_PACKAGES. That
        // set is built empty, so every enabled service is flagged.
        StringBuilder active = new StringBuilder();
        try {
            AccessibilityManager am = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
            // The secure setting is read only while accessibility is on. Its value lists services
            // as package/class entries separated by colons.
            if (am != null && am.isEnabled()) {
                String serviceList = Settings.Secure.getString(
                        getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
                );
                if (serviceList != null && !serviceList.trim().isEmpty()) {
                    String[] services = serviceList.split(":");
                    for (String svc : services) {
                        int slash = svc.indexOf('/');
                        // For "com.a/com.a.Svc:com.b/.B" the packages are "com.a" and "com.b". An
                        // entry without a slash, or one starting with a slash, is used whole.
                        String pkg = (slash > 0) ? svc.substring(0, slash) : svc;
                        pkg = pkg.trim();
                        if (!pkg.isEmpty() && !ALLOWED_ACCESSIBILITY_PACKAGES.contains(pkg)) {
                            if (active.length() > 0) active.append(", ");
                            active.append(pkg);
                        }
                    }
                }
            }
        } catch (Exception ignore) {}
        // An exception leaves the list as far as it was built, possibly empty, and an empty list
        // counts as no services found.
        String activeServices = active.toString();

        // A flagged service hides both the exam and the pin overlay, so only the accessibility
        // overlay shows.
        if (!activeServices.isEmpty()) {
            if (accessibilityOverlay != null) {
                accessibilityOverlay.setVisibility(View.VISIBLE);
            }
            if (accessibilityDetailText != null) {
                accessibilityDetailText.setText("Terdeteksi: " + activeServices);
            }
            if (pinOverlay != null) pinOverlay.setVisibility(View.GONE);
            webView.setVisibility(View.INVISIBLE);
        } else {
            // Hide accessibility overlay (or ensure it's hidden)
            if (accessibilityOverlay != null) {
                accessibilityOverlay.setVisibility(View.GONE);
            }

            // Only show WebView if lock task is active.
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // The lock state is read fresh on each check, so the page is visible only while the
            // task is pinned.
            boolean isLockTaskActive = am != null
                    && am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;

            if (isLockTaskActive) {
                if (pinOverlay != null) pinOverlay.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            } else {
                if (pinOverlay != null) pinOverlay.setVisibility(View.VISIBLE);
                webView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // When cheating is detected, consume volume key presses
        // so the alarm cannot be silenced.
        if (cheatingDetected) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                    || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                    || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
                return true; // consume — don't change volume while alarm is playing
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final void onDestroy() {
        // Undoes both registrations made in onCreate before the activity is destroyed.
        unregisterReceiver(batteryReceiver);
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            cm.unregisterNetworkCallback(networkCallback);
        }
        super.onDestroy();
    }

    // Ignore back button entirely during exam
    @Override
    public final void onBackPressed() {
        Toast.makeText(this, "Tidak diizinkan kembali selama ujian", Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 999 is the connectivity panel and 998 is Accessibility Settings, matching the request
        // codes used in ButtonClickListener.
        if (requestCode == 999) {
            externalActivityOpen = false;
        } else if (requestCode == 998) {
            returningFromSettings = false;
            externalActivityOpen = false;
            // Verifikasi ulang aksesibilitas begitu keluar dari settings
            checkAccessibilityServices();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Each early return covers an expected exit from the foreground: exit unlocked, a screen
        // opened by this app, or the JSBridge suspension window.
        if (exitUnlocked) return;
        if (externalActivityOpen) return;

        // Ignore onPause while monitoring is suspended (set by the JSBridge on login attempt).
        if (System.currentTimeMillis() < suspendUntil) return;

        // Only schedule the check when Lock Task Mode is not active.
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // No check is scheduled while a lock task is active, and none is scheduled if
        // ActivityManager is null.
        if (am == null || am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE) {
            return;
        }

        // Debounce — schedule the check 2 seconds in future so it can be
        // cancelled if the activity resumes within that window.
        pendingResumeCheck = new MonitorTask(this, 1);
        // Pausing at 0 s and resuming at 1.5 s removes the task in onResume before it would run at
        // 2 s.
        monitorHandler.postDelayed(pendingResumeCheck, 2000);

    }

    @Override
    public final void onResume() {
        super.onResume();

        // Cancel pending resume check if we're returning
        if (pendingResumeCheck != null) {
            // Removing the task stops the debounced check posted by onPause.
            monitorHandler.removeCallbacks(pendingResumeCheck);
            pendingResumeCheck = null;
        }

        // Jika kembali dari Settings, kembalikan state monitor
        if (returningFromSettings) {
            // Resets the same flags that onActivityResult resets for code 998, whichever of the
            // two runs first.
            returningFromSettings = false;
            externalActivityOpen = false;
        }

        // Try to re-pin if Lock Task Mode is not active.
        startScreenPinning();

        // Re-verify accessibility services
        checkAccessibilityServices();
    }

    // Schedule a check when the window loses focus.
    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus is stored before the early returns, so hasWindowFocus stays current even while
        // monitoring is suppressed.
        hasWindowFocus = hasFocus;

        if (exitUnlocked) return;
        if (externalActivityOpen) return;
        if (System.currentTimeMillis() < suspendUntil) return;

        if (!hasFocus) {
            // Debounce 1.5 detik. If the window regains focus quickly,
            // the check is cancelled.
            if (pendingFocusLossCheck != null) return; // already scheduled
            // If focus is lost at 0 s and regained at 1 s, the check is cancelled; staying
            // unfocused past 1.5 s lets MonitorTask action 2 run.
            pendingFocusLossCheck = new MonitorTask(this, 2);
            monitorHandler.postDelayed(pendingFocusLossCheck, 1500);
        } else {
            // Window regained focus — cancel pending focus-loss check
            if (pendingFocusLossCheck != null) {
                monitorHandler.removeCallbacks(pendingFocusLossCheck);
                pendingFocusLossCheck = null;
            }
            // Re-verify accessibility when focus returns
            checkAccessibilityServices();
        }
    }

}
