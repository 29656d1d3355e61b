/*
 * Runnable behind the activity's monitoring timers, where the mode given at construction selects
 * the check. Modes 0 and 3 and the default case repost themselves on the main looper, which makes
 * loops that end only when their stop condition holds. Modes 1 and 2 run once per posting. Every
 * mode reads or writes shared MainActivity fields such as exitUnlocked, externalActivityOpen,
 * suspendUntil, violationCount and probePending. The reposts go to the main looper, so later runs share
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
                        if (!activity.exitUnlocked && !activity.isDestroyed()) {
                            activity.checkAccessibilityServices();
                            new Handler(Looper.getMainLooper()).postDelayed(this, 1000);
                        }
                        break;
                    // One-shot pin check that raises the alarm only when the screen is not in lock
                    // task mode, no dialog or external screen is flagged open, and the
                    // suspendUntil grace time has passed.
                    case 1:
                        if (!activity.exitUnlocked && !activity.externalActivityOpen && System.currentTimeMillis() >= activity.suspendUntil) {
                            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                            if (activityManager != null && activityManager.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE) {
                                MainActivity.triggerCheatingAlarm(activity);
                            }
                        }
                        break;
                    // Delayed focus-loss check. Clearing pendingFocusLossCheck first lets a new
                    // check be scheduled later. Each run that still finds the window unfocused
                    // counts one violation. With maxViolations at 3, the first two runs show warnings
                    // marked (1/3) and (2/3), and the third raises the alarm.
                    case 2:
                        activity.pendingFocusLossCheck = null;
                        if (activity.exitUnlocked || activity.externalActivityOpen || activity.hasWindowFocus || System.currentTimeMillis() < activity.suspendUntil) return;
                        activity.violationCount++;
                        if (activity.violationCount >= activity.maxViolations) {
                            MainActivity.triggerCheatingAlarm(activity);
                        } else {
                            String title = "APLIKASI LAIN TERDETEKSI (" + activity.violationCount + "/" + activity.maxViolations + ")";
                            String detail = "Tutup aplikasi melayang/notifikasi. Ujian dibatalkan otomatis bila pelanggaran mencapai " + activity.maxViolations + " kali.";
                            // A toast that fails is swallowed, so a warning that cannot be shown
                            // never stops the count.
                            try {
                                Toast.makeText(activity, "\u26A0\uFE0F " + title + "\n" + detail, Toast.LENGTH_LONG).show();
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
                            if (!activity.exitUnlocked && activity.webView != null && !activity.isDestroyed()) {
                                ActivityManager amw = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                                if (amw != null && amw.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE) {
                                    if (activity.hasWindowFocus && !activity.externalActivityOpen && activity.webView.getVisibility() == android.view.View.VISIBLE) {
                                        long now = System.currentTimeMillis();
                                        if (activity.probePending) {
                                            long stall = now - activity.pendingCheckStartedAt;
                                            if (stall > 20000) {
                                                Log.w("CBT", "Watchdog: halaman tidak merespons, memulihkan WebView");
                                                activity.probePending = false;
                                                MainActivity.recoverWebView(activity);
                                                // cek ulang setelah jeda, jangan langsung memvonis lagi
                                                new Handler(Looper.getMainLooper()).postDelayed(this, 3000);
                                                // Returning here skips the regular 5 s repost, so
                                                // only the 3 s follow-up stays scheduled.
                                                return;
                                            }
                                        } else {
                                            activity.probePending = true;
                                            activity.pendingCheckStartedAt = now;
                                            try {
                                                activity.webView.evaluateJavascript(
                                                    "1",
                                                    new WatchdogResultCallback(this));
                                            } catch (Exception e2) {
                                                // If the probe cannot be started, the flag is
                                                // cleared so the next poll tries again instead of
                                                // timing it as a stall.
                                                activity.probePending = false;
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
                        ActivityManager amw = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                        if (amw != null && amw.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE) {
                            activity.finishAndRemoveTask();
                            System.exit(0);
                        } else {
                            new Handler(Looper.getMainLooper()).postDelayed(this, 500);
                        }
        }
    }
}
