/*
 * Receiver for the battery broadcast that MainActivity registers with mode 1: it shows the battery
 * level in percent (level x 100 / scale) in the battery label beside the network label.
 */
package com.bradeno.exambrowser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public final class BatteryReceiver extends BroadcastReceiver {
    public final int mode;
    public final MainActivity activity;

    public BatteryReceiver(int m, MainActivity a) {
        this.mode = m;
        this.activity = a;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch(mode) {
            case 1:
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if (level >= 0 && scale > 0 && activity.batteryText != null) {
                    activity.batteryText.setText("Baterai: " + (level * 100 / scale) + "%");
                }
                break;
        }
    }
}
