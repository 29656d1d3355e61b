/*
 * Button handler for alert and confirm dialogs. It clears externalActivityOpen before running the
 * given JsResultRunnable, so monitoring resumes before the page script continues. Both modes
 * behave the same, and a null action only clears the flag.
 */
package com.bradeno.exambrowser;

import android.content.DialogInterface;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final ExamChromeClient chromeClient;
    public final Runnable action;

    public DialogButtonListener(ExamChromeClient c, JsResultRunnable r, int m) {
        this.mode = m;
        this.chromeClient = c;
        this.action = r;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        switch(mode) {
            case 0:
                chromeClient.activity.externalActivityOpen = false;
                if (action != null) action.run();
                break;
            default:
                chromeClient.activity.externalActivityOpen = false;
                if (action != null) action.run();
        }
    }
}
