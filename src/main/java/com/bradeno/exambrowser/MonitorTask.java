/*
 * Runnable behind the activity's monitoring timers, where the mode given at construction selects
 * the check. Modes 0 and 3 and the default case repost themselves on the main looper, which makes
 * loops that end only when their stop condition holds. Modes 1 and 2 run once per posting. Every
 * mode reads or writes shared MainActivity fields such as exitUnlocked, externalActivityOpen,
 * suspendUntil, retryCount and probePending. The reposts go to the main looper, so later runs share
 * the main thread with the activity's own updates to those fields.
 */
package com.bradeno.exambrowser;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

public final class MonitorTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public MonitorTask(MainActivity a, int b) {
        this.mode = b;
        this.activity = a;
    }

    @Override
    public final void run() {
        switch(mode) {
                    // Accessibility poll that repeats every second until exitUnlocked becomes
                    // true or the activity is destroyed; then no further post is made, so the
                    // loop ends.
                    case 0:
                        MainActivity a = activity;
                        if (!a.exitUnlocked && !a.isDestroyed()) {
                            a.checkAccessibilityServices();
                            new Handler(Looper.getMainLooper()).postDelayed(this, 1000);
                        }
                        break;
                    // One-shot pin check that raises the alarm only when the screen is not in lock
                    // task mode, no dialog or external screen is flagged open, and the
                    // suspendUntil grace time has passed.
                    case 1:
                        MainActivity a2 = activity;
                        if (!a2.exitUnlocked && !activity.externalActivityOpen && System.currentTimeMillis() >= activity.suspendUntil) {
                            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                            if (activityManager != null && activityManager.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE) {
                                MainActivity.triggerCheatingAlarm(activity);
                            }
                        }
                        break;
                    // Delayed focus-loss check. Clearing pendingFocusLossCheck first lets a new
                    // check be scheduled later. Each run that still finds the window unfocused
                    // counts one violation. With maxRetries at 3, the first two runs show warnings
                    // marked (1/3) and (2/3), and the third raises the alarm.
                    case 2:
                        MainActivity a3 = activity;
                        a3.pendingFocusLossCheck = null;
                        if (a3.exitUnlocked || activity.externalActivityOpen || activity.hasWindowFocus || System.currentTimeMillis() < activity.suspendUntil) return;
                        a3.retryCount++;
                        if (a3.retryCount >= activity.maxRetries) {
                            MainActivity.triggerCheatingAlarm(a3);
                        } else {
                            String str1 = "APLIKASI LAIN TERDETEKSI (" + activity.retryCount + "/" + a3.maxRetries + ")";
                            String str2 = "Tutup aplikasi melayang/notifikasi. Ujian dibatalkan otomatis bila pelanggaran mencapai " + activity.maxRetries + " kali.";
                            // A toast that fails is swallowed, so a warning that cannot be shown
                            // never stops the count.
                            try {
                                Toast.makeText(a3, "\u26A0\uFE0F " + str1 + "\n" + str2, Toast.LENGTH_LONG).show();
                            } catch (Exception e) {}
                        }
                        break;
                    // Responsiveness watchdog that runs every 5 s and acts only while the screen
                    // is pinned, focused, free of external screens and showing a visible WebView.
                    // A probe sets probePending and records its start time, and an answer from the
                    // page clears probePending. A probe unanswered for more than 20 s triggers
                    // recovery. Example: a probe starts at 0 s and gets no reply; the polls at 5
                    // to 20 s see a stall of at most 20000 ms and wait; the poll at 25 s recovers.
                    case 3:
                        try {
                            MainActivity a4 = activity;
                            if (!a4.exitUnlocked && a4.webView != null && !a4.isDestroyed()) {
                                ActivityManager amw = (ActivityManager) a4.getSystemService(Context.ACTIVITY_SERVICE);
                                if (amw != null && amw.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE) {
                                    if (a4.hasWindowFocus && !a4.externalActivityOpen && a4.webView.getVisibility() == android.view.View.VISIBLE) {
                                        long nowWd = System.currentTimeMillis();
                                        if (a4.probePending) {
                                            long stall = nowWd - a4.pendingCheckStartedAt;
                                            if (stall > 20000) {
                                                android.util.Log.w("CBT", "Watchdog: halaman tidak merespons, memulihkan WebView");
                                                a4.probePending = false;
                                                MainActivity.recoverWebView(a4);
                                                // cek ulang setelah jeda, jangan langsung memvonis lagi
                                                new Handler(Looper.getMainLooper()).postDelayed(this, 3000);
                                                // Returning here skips the regular 5 s repost, so
                                                // only the 3 s follow-up stays scheduled.
                                                return;
                                            }
                                        } else {
                                            a4.probePending = true;
                                            a4.pendingCheckStartedAt = nowWd;
                                            try {
                                                a4.webView.evaluateJavascript(
                                                    "1",
                                                    new WatchdogResultCallback(this));
                                            } catch (Exception e2) {
                                                // If the probe cannot be started, the flag is
                                                // cleared so the next poll tries again instead of
                                                // timing it as a stall.
                                                a4.probePending = false;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {}
                        // This line is reached even after an exception inside the check, so one
                        // failure does not stop the watchdog; a destroyed activity stops it.
                        if (!activity.isDestroyed()) new Handler(Looper.getMainLooper()).postDelayed(this, 5000);
                        break;
                    // Exit wait that polls every 500 ms until lock task mode is off, then closes
                    // the task and the process.
                    default:
                        MainActivity a5 = activity;
                        ActivityManager amw = (ActivityManager) a5.getSystemService(Context.ACTIVITY_SERVICE);
                        if (amw != null && amw.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE) {
                            a5.finishAndRemoveTask();
                            System.exit(0);
                        } else {
                            new Handler(Looper.getMainLooper()).postDelayed(this, 500);
                        }
        }
    }
}
