/*
 * OK handler for the page's text prompt. It clears externalActivityOpen so monitoring resumes,
 * then confirms the prompt with whatever the user typed, including an empty string, which becomes
 * the prompt's return value in the page.
 */
package com.bradeno.exambrowser;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

public final class PromptConfirmListener implements DialogInterface.OnClickListener {
    public final ExamChromeClient chromeClient;
    public final JsPromptResult promptResult;
    public final EditText input;

    public PromptConfirmListener(ExamChromeClient c, JsPromptResult r, EditText e) {
        this.chromeClient = c;
        this.promptResult = r;
        this.input = e;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        chromeClient.activity.externalActivityOpen = false;
        promptResult.confirm(input.getText().toString());
    }
}
