/*
 * Completion callback for the watchdog's script probe. Any reply, whatever its value, clears the
 * activity's probePending flag, which marks the page as responsive so the next poll starts a fresh
 * probe.
 */
package com.bradeno.exambrowser;

import android.webkit.ValueCallback;

public final class WatchdogResultCallback implements ValueCallback<String> {
    public final MonitorTask parent;

    public WatchdogResultCallback(MonitorTask parent) {
        this.parent = parent;
    }

    @Override
    public final void onReceiveValue(String value) {
        parent.activity.probePending = false;
    }
}
