/*
 * One click handler serves all the MainActivity buttons, and the action code given at construction
 * picks its behaviour. Code 0 opens Accessibility Settings, 1 requests screen pinning again, 2
 * opens the connectivity panel, and 3 reloads the page. Any other code counts taps on the exit
 * area. The handler reads and writes MainActivity's public flags directly. externalActivityOpen,
 * and for settings also returningFromSettings, are set before another screen is launched, so the
 * activity's pause and focus checks skip while it is away.
 */
package com.bradeno.exambrowser;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class ButtonClickListener implements android.view.View.OnClickListener {
    public final MainActivity activity;
    public final int action;

    public ButtonClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(android.view.View v) {

        MainActivity act = activity;
        switch (action) {
            case 0: // btnAccessibilitySettings
                // Hides the exam page before leaving. When the activity returns,
                // checkAccessibilityServices decides its visibility again.
                if (act.webView != null) act.webView.setVisibility(android.view.View.INVISIBLE);
                act.returningFromSettings = true;
                act.externalActivityOpen = true;
                // Pinning is dropped so the Settings screen can be reached; onResume calls
                // startScreenPinning again on return.
                try { act.stopLockTask(); } catch (Exception ignore) {}
                try {
                    android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    // onActivityResult matches request code 998 and then clears both flags and
                    // rechecks services.
                    act.startActivityForResult(intent, 998);
                } catch (Exception e) {
                    // The launch failed, so the flags are reset at once. Leaving them set would
                    // keep onPause and focus-loss monitoring disabled.
                    act.returningFromSettings = false;
                    act.externalActivityOpen = false;
                    Toast.makeText(act, "Tidak bisa membuka Pengaturan Aksesibilitas. Panggil pengawas.", Toast.LENGTH_LONG).show();
                    act.checkAccessibilityServices();
                }
                break;
            case 1: // btnForcePin
                act.startScreenPinning();
                break;
            case 2: // btnWifi
                boolean success = false;
                // The connectivity panel exists only from Android Q. On older versions success
                // stays false and the second toast message is chosen.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    try {
                        act.externalActivityOpen = true;
                        android.content.Intent intent = new android.content.Intent(android.provider.Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
                        // onActivityResult clears externalActivityOpen again for request code 999.
                        act.startActivityForResult(intent, 999);
                        success = true;
                    } catch (Exception e) {
                        act.externalActivityOpen = false;
                        success = false;
                    }
                }
                if (!success) {
                    Toast.makeText(act,
                            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
                                    ? "Gagal membuka Panel Koneksi. Silakan panggil pengawas!"
                                    : "HP Anda versi lama (Android 9 ke bawah). Panggil pengawas untuk menyalakan WiFi/Data!",
                            Toast.LENGTH_LONG).show();
                }
                break;
            case 3: // btnRefresh
                if (act.webView != null) {
                    // The spinner is shown before the reload starts.
                    act.progressBar.setVisibility(android.view.View.VISIBLE);
                    act.webView.reload();
                }
                break;
            default: // clickAreaExit
                long now = System.currentTimeMillis();
                // A gap of more than 1000 ms restarts the count. Taps at 0, 400, 900, 1500 and
                // 2300 ms reach 5 and unlock exit, but a 1200 ms gap resets the count to 0 before
                // the increment.
                if (now - act.lastTapTime > 1000) act.tapCount = 0;
                act.lastTapTime = now;
                if (++act.tapCount >= 5) {
                    act.tapCount = 0;
                    // Once exitUnlocked is set, recoverWebView, checkAccessibilityServices,
                    // onPause and the focus-loss handler all return early.
                    act.exitUnlocked = true;
                    Toast.makeText(act, "Silakan masukkan PIN/Pola untuk keluar...", Toast.LENGTH_LONG).show();
                    try { act.stopLockTask(); } catch (Exception ignore) {}
                    // MonitorTask action 4 runs half a second after lock task is stopped.
                    new Handler(Looper.getMainLooper()).postDelayed(new MonitorTask(act, 4), 500);
                }
                break;
        }
    }
}
