/*
 * Posted with mode 7 after the mandatory-update button unlocked exit and stopped lock task mode.
 * Like MonitorTask's exit wait it checks every 500 ms until lock task mode is off, then opens the
 * download link in a browser and closes the task and the process.
 */
package com.bradeno.exambrowser;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public final class UpdateDownloadTask implements Runnable {
    public final MainActivity activity;
    public final int mode;
    public final String url;

    public UpdateDownloadTask(MainActivity a, int m, String u) {
        this.activity = a;
        this.mode = m;
        this.url = u;
    }

    @Override
    public final void run() {
        switch(mode) {
            case 7:
                ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null && am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    activity.finishAndRemoveTask();
                    System.exit(0);
                } else {
                    new Handler(Looper.getMainLooper()).postDelayed(this, 500);
                }
                break;
        }
    }
}
