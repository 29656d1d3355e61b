/*
 * Dismiss handler shared by the page dialogs, where both modes clear externalActivityOpen.
 * Dismissal also follows a button click that has already cleared the flag, so clearing it again
 * here changes nothing in that case.
 */
package com.bradeno.exambrowser;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final ExamChromeClient chromeClient;

    public DialogDismissListener(ExamChromeClient c, int m) {
        this.mode = m;
        this.chromeClient = c;
    }

    @Override
    public final void onDismiss(DialogInterface d) {
        switch(mode) {
            case 0:
                chromeClient.activity.externalActivityOpen = false;
                break;
            default:
                chromeClient.activity.externalActivityOpen = false;
        }
    }
}
