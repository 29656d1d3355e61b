/*
 * Network listener that turns availability changes into label updates. Both callbacks post to the
 * UI thread with runOnUiThread, because views may only be changed there, using mode 1 for
 * available and mode 0 for lost.
 */
package com.bradeno.exambrowser;

import android.net.ConnectivityManager;
import android.net.Network;

public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;

    public NetworkStateCallback(MainActivity a) {
        this.activity = a;
    }

    @Override
    public final void onAvailable(Network n) {
        activity.runOnUiThread(new SignalStatusRunnable(this, 1));
    }

    @Override
    public final void onLost(Network n) {
        activity.runOnUiThread(new SignalStatusRunnable(this, 0));
    }
}
