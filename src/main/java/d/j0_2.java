/*
 * Posted by triggerCheatingAlarm with mode 3, 5 s after the alarm began: it stops the vibration
 * that the alarm started. The looping alarm sound goes on and the volume keys stay swallowed.
 */
package d;

import android.os.Vibrator;

import com.bradeno.exambrowser.MainActivity;

public final class j0_2 implements Runnable {
    public final MainActivity activity;
    public final int mode;
    public final Vibrator vibrator;

    public j0_2(MainActivity a, int m, Vibrator v) {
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
