/*
 * Thin static wrappers for calls that exist only from Android O (API 26). Each one forwards its
 * argument straight to the platform method, so callers must check the SDK level before calling.
 * MainActivity uses them to keep the window and WebView out of autofill and to build a repeating
 * vibration.
 */
package com.bradeno.exambrowser;

/** Static helper for API-level-specific operations to isolate @RequiresApi annotations. */
public abstract class ApiCompatHelper {

    @android.annotation.TargetApi(android.os.Build.VERSION_CODES.O)
    public static void setColorMode(android.content.res.Configuration config, int mode) {
        config.colorMode = mode;
    }

    @android.annotation.TargetApi(android.os.Build.VERSION_CODES.O)
    public static void clipOutRect(android.graphics.Canvas canvas, android.graphics.RectF rect) {
        canvas.clipOutRect(rect);
    }

    @android.annotation.TargetApi(android.os.Build.VERSION_CODES.O)
    public static void setAutofillExcluded(android.view.View decorView) {
        // NO_EXCLUDE_DESCENDANTS keeps the decor view and every child view out of autofill.
        decorView.setImportantForAutofill(android.view.View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }

    @android.annotation.TargetApi(android.os.Build.VERSION_CODES.O)
    public static void setWebViewAutofillExcluded(android.webkit.WebView webView) {
        webView.setImportantForAutofill(android.view.View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }

    @android.annotation.TargetApi(android.os.Build.VERSION_CODES.O)
    public static android.os.VibrationEffect createWaveformEffect(long[] timings) {
        // Repeat index 0 makes the waveform loop from its first timing with no end, so the caller
        // has to cancel the vibration itself.
        return android.os.VibrationEffect.createWaveform(timings, 0);
    }
}
