/*
 * Posted by triggerCheatingAlarm with mode 3, 5 s after the alarm began: it stops the vibration
 * that the alarm started. The looping alarm sound goes on and the volume keys stay swallowed.
 */
package com.bradeno.exambrowser;

import android.os.Vibrator;

public final class VibrationStopRunnable implements Runnable {
    public final MainActivity activity;
    public final int mode;
    public final Vibrator vibrator;

    public VibrationStopRunnable(MainActivity a, int m, Vibrator v) {
        this.activity = a;
        this.mode = m;
        this.vibrator = v;
    }

    @Override
    public final void run() {
        switch(mode) {
            case 3:
                // The device may have no vibrator
                if (vibrator != null) vibrator.cancel();
                break;
        }
    }
}
