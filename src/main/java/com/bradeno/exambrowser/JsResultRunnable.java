/*
 * Finishes a pending page dialog result so the page's script can continue: mode 1 cancels it, and
 * every other mode confirms it.
 */
package com.bradeno.exambrowser;

import android.webkit.JsResult;

public final class JsResultRunnable implements Runnable {
    public final int mode;
    public final JsResult result;

    public JsResultRunnable(JsResult r, int m) {
        this.mode = m;
        this.result = r;
    }

    @Override
    public final void run() {
        switch(mode) {
            case 0:
                result.confirm();
                break;
            case 1:
                result.cancel();
                break;
            default:
                result.confirm();
        }
    }
}
