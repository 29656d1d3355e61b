/*
 * Dialog button handler that ends the app outright: it removes the activity's task from the recent
 * tasks list, then ends the whole process with exit status zero.
 */
package com.bradeno.exambrowser;

import android.content.DialogInterface;

public final class ExitClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ExitClickListener(MainActivity a) {
        this.activity = a;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        activity.finishAndRemoveTask();
        System.exit(0);
    }
}
