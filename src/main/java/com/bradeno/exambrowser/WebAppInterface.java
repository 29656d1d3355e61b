/*
 * Exposes fixed answers and pinning requests to the exam page as the JSBridge object. Status
 * queries return constants. Pinning calls are passed to the UI thread, because JavaScript
 * interface methods run on a WebView background thread. onLoginAttempt opens a 30-second window in
 * which MainActivity skips its pause and focus checks.
 */
package com.bradeno.exambrowser;

import android.app.Activity;

/** JSBridge: dipanggil dari halaman web. */
public class WebAppInterface {
    Activity mContext;

    public WebAppInterface(Activity c) {
        mContext = c;
    }

    @android.webkit.JavascriptInterface
    public boolean checkBimasoftExamClient() {
        return true;
    }

    @android.webkit.JavascriptInterface
    public boolean isDevice() {
        return false;
    }

    @android.webkit.JavascriptInterface
    public boolean isForbidden() {
        return false;
    }

    @android.webkit.JavascriptInterface
    public void startPinningApp() {
        if (mContext != null) {
            // LockTaskRunnable actions 0 and 1 are posted to the main thread instead of running on
            // the bridge thread.
            mContext.runOnUiThread(new LockTaskRunnable(this, 0));
        }
    }

    @android.webkit.JavascriptInterface
    public void stopPinningApp() {
        if (mContext != null) {
            mContext.runOnUiThread(new LockTaskRunnable(this, 1));
        }
    }

    // Always reports the app as pinned
    @android.webkit.JavascriptInterface
    public boolean isAppPinned() {
        return true;
    }

    @android.webkit.JavascriptInterface
    public void onLoginAttempt() {
        // Only a MainActivity host has suspendUntil. A call at time T makes onPause and the
        // focus-loss handler return early until T + 30000 ms.
        if (mContext instanceof MainActivity) {
            // Suspend exam monitoring for 30 seconds
            ((MainActivity) mContext).suspendUntil = System.currentTimeMillis() + 30_000;
        }
    }
}
