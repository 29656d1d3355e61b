/*
 * Replaces the WebView's built-in alert, confirm and prompt dialogs with the app's own dialogs,
 * which cannot be cancelled. Each dialog sets externalActivityOpen while it shows so the focus and
 * pin checks skip that time, and its buttons or dismiss listener clear the flag again. Each
 * handler returns true, which tells the WebView the app owns the result, so every path must
 * confirm or cancel it.
 */
package com.bradeno.exambrowser;

import android.app.AlertDialog;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

public final class ExamChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public ExamChromeClient(MainActivity a) {
        super();
        this.activity = a;
    }

    /**
     * Alerts pass no cancel action and get only an OK button. Confirm dialogs get both buttons,
     * with OK confirming and Batal cancelling through JsResultRunnable modes 0 and 1. A null
     * message shows as empty text.
     */
    public final void showDialog(String title, String message, JsResultRunnable okAction, JsResultRunnable cancelAction, boolean isConfirm) {
        activity.externalActivityOpen = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message != null ? message : "")
            .setCancelable(false)
            .setPositiveButton("OK", new DialogButtonListener(this, okAction, 0));
        if (isConfirm) {
            builder.setNegativeButton("Batal", new DialogButtonListener(this, cancelAction, 1));
        }
        builder.setOnDismissListener(new DialogDismissListener(this, 1));
        builder.show();
    }

    @Override
    public final boolean onJsAlert(WebView view, String url, String message, JsResult jr) {
        showDialog("Pemberitahuan", message, new JsResultRunnable(jr, 2), null, false);
        return true;
    }

    @Override
    public final boolean onJsConfirm(WebView view, String url, String message, JsResult jr) {
        showDialog("Konfirmasi", message, new JsResultRunnable(jr, 0), new JsResultRunnable(jr, 1), true);
        return true;
    }

    @Override
    public final boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult jpr) {
        activity.externalActivityOpen = true;
        EditText editText = new EditText(activity);
        // The prompt's default value pre-fills the input, and a null default leaves it empty.
        if (defaultValue != null) editText.setText(defaultValue);
        new AlertDialog.Builder(activity).setTitle("Masukan")
            .setMessage(message != null ? message : "")
            .setView(editText)
            .setCancelable(false)
            .setPositiveButton("OK", new PromptConfirmListener(this, jpr, editText))
            .setNegativeButton("Batal", new DialogClickListener(this, 2, jpr))
            .setOnDismissListener(new DialogDismissListener(this, 0))
            .show();
        return true;
    }
}
