/*
 * Consumes every long press by returning true, so the view's default long-press handling never
 * runs.
 */
package com.bradeno.exambrowser;

public final class LongClickBlocker implements android.view.View.OnLongClickListener {
    public LongClickBlocker() {}

    @Override
    public final boolean onLongClick(android.view.View v) {
        return true;
    }
}
