/*
 * Updates the network label: mode 0 shows the signal as off in one color, and any other mode shows
 * it as on in another color.
 */
package com.bradeno.exambrowser;

import android.graphics.Color;
import android.widget.TextView;

public final class SignalStatusRunnable implements Runnable {
    public final int mode;
    public final NetworkStateCallback callback;

    public SignalStatusRunnable(NetworkStateCallback c, int m) {
        this.mode = m;
        this.callback = c;
    }

    @Override
    public final void run() {
        // When networkText is null the change is dropped rather than queued, so the label only
        // reflects events that arrive after it exists.
        switch(mode) {
            case 0:
                if (callback.activity.networkText != null) {
                    callback.activity.networkText.setText("Sinyal: OFF");
                    callback.activity.networkText.setTextColor(Color.parseColor("#FFCDD2"));
                }
                break;
            default:
                if (callback.activity.networkText != null) {
                    callback.activity.networkText.setText("Sinyal: ON");
                    callback.activity.networkText.setTextColor(Color.parseColor("#C8E6C9"));
                }
        }
    }
}
