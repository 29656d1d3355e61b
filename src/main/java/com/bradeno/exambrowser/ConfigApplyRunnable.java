/*
 * Fallback step run on the UI thread when the remote config cannot be used; every mode ends by
 * loading the exam address through loadExamUrl.
 */
package com.bradeno.exambrowser;

import android.widget.Toast;

public final class ConfigApplyRunnable implements Runnable {
    public final int mode;
    public final ConfigFetcher fetcher;

    public ConfigApplyRunnable(ConfigFetcher f, int m) {
        this.mode = m;
        this.fetcher = f;
    }

    @Override
    public final void run() {
        // Mode 0 also tells the user that the last saved exam address is in use. The fetcher posts
        // mode 1 after a JSON error and mode 2 after an unusable response, and both of those load
        // silently.
        switch(mode) {
            case 0:
                Toast.makeText(fetcher.activity, "Memakai alamat ujian terakhir", Toast.LENGTH_SHORT).show();
                fetcher.activity.loadExamUrl();
                break;
            case 1:
                fetcher.activity.loadExamUrl();
                break;
            default:
                fetcher.activity.loadExamUrl();
        }
    }
}
