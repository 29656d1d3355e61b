/*
 * Dialog button handler where the action code decides the types of target and data. Code 0 loads a
 * URL string in the activity's WebView. Code 1 unlocks exit and, 500 ms later, posts an
 * UpdateDownloadTask for the URL. Any other code cancels a pending JavaScript dialog result for an
 * ExamChromeClient. target and data are cast without checks, so the constructor arguments must
 * match the action.
 */
package com.bradeno.exambrowser;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class DialogClickListener implements android.content.DialogInterface.OnClickListener {
    public final int action;
    public final Object target;
    public final Object data;

    public DialogClickListener(Object target, int action, Object data) {
        this.action = action;
        this.target = target;
        this.data = data;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        if (action == 0) {
            MainActivity activity = (MainActivity) target;
            String url = (String) data;
            // Clearing the flag restores onPause and focus-loss monitoring now that the dialog is
            // done.
            activity.externalActivityOpen = false;
            activity.webView.loadUrl(url);
        } else if (action == 1) {
            MainActivity activity = (MainActivity) target;
            String url = (String) data;
            Toast.makeText(activity, "Silakan masukkan PIN/Pola HP untuk membuka browser...", Toast.LENGTH_LONG).show();
            // Setting exitUnlocked first keeps the lifecycle checks from reacting while pinning
            // ends and the delayed task runs.
            activity.exitUnlocked = true;
            try { activity.stopLockTask(); } catch (Exception ignore) {}
            new Handler(Looper.getMainLooper()).postDelayed(new UpdateDownloadTask(activity, 7, url), 500);
        } else {
            ExamChromeClient chromeClient = (ExamChromeClient) target;
            android.webkit.JsResult result = (android.webkit.JsResult) data;
            chromeClient.activity.externalActivityOpen = false;
            // cancel() reports the dialog as dismissed to the page; for confirm() the script
            // receives false.
            result.cancel();
        }
    }
}
