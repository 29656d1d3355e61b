/*
 * Pins or unpins the screen through bridge.mContext: mode 0 starts lock task mode and any other
 * mode stops it. Exceptions are printed and swallowed, so a refused pin or unpin leaves the app
 * running in its current mode.
 */
package com.bradeno.exambrowser;

public final class LockTaskRunnable implements Runnable {
    public final int mode;
    public final WebAppInterface bridge;

    public LockTaskRunnable(WebAppInterface b, int m) {
        this.mode = m;
        this.bridge = b;
    }

    @Override
    public final void run() {
        switch(mode) {
            case 0:
                try {
                    bridge.mContext.startLockTask();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                try {
                    bridge.mContext.stopLockTask();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }
}
