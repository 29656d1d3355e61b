/*
 * Drives the WebView clients by calling their callbacks directly with hand-built requests, errors
 * and JS results. It then checks the error overlay, link blocking, page dialogs, renderer recovery
 * and the watchdog probe. Each test starts from a loaded exam at EXAM_URL, and its host,
 * cbt.example, is the one links are matched against.
 */
package com.bradeno.exambrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewParent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class WebViewTest extends AppTestBase {

    /**
     * A minimal WebResourceRequest where only the URL and the main-frame flag vary; the other
     * answers are fixed.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * One fixed load error, used for both the sub-resource case and the main-frame case.
     */
    private static final WebResourceError ERROR = new WebResourceError() {
        public int getErrorCode() { return -2; }
        public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    private ExamWebViewClient client() {
        return (ExamWebViewClient) shadowOf(activity.webView).getWebViewClient();
    }

    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idleFor(0);
    }

    @Test
    public void loadErrorShowsOverlayUntilGoodPageFinish() throws Exception {
        startExam();
        WebView view = activity.webView;
        // An error for a sub-resource such as an image leaves the page shown; only a main-frame
        // failure raises the overlay.
        client().onReceivedError(view, request(EXAM_URL + "/gambar.png", false), ERROR);
        assertEquals(View.GONE, activity.errorOverlay.getVisibility());
        client().onReceivedError(view, request(EXAM_URL, true), ERROR);
        assertEquals(View.VISIBLE, activity.errorOverlay.getVisibility());
        assertEquals(View.INVISIBLE, view.getVisibility());
        // the failed load finishing keeps the overlay
        client().onPageFinished(view, EXAM_URL);
        assertEquals(View.VISIBLE, activity.errorOverlay.getVisibility());

        activity.findViewById(R.id.btnWifi).performClick();
        ShadowActivity.IntentForResult panel = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, panel.intent.getAction());
        // The Wi-Fi button opens the connectivity panel for a result with request code 999 and
        // marks an external window as open until that result comes back.
        assertEquals(999, panel.requestCode);
        assertTrue(activity.externalActivityOpen);
        shadowOf(activity).receiveResult(panel.intent, Activity.RESULT_OK, null);
        assertFalse(activity.externalActivityOpen);

        activity.findViewById(R.id.btnRefresh).performClick();
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertEquals(1, shadowOf(view).getReloadInvocations());
        // Refresh shows the progress bar and reloads once. Only a load that starts and then
        // finishes clears the overlay, unlike the failed load's finish above.
        client().onPageStarted(view, EXAM_URL, null);
        client().onPageFinished(view, EXAM_URL);
        assertEquals(View.GONE, activity.errorOverlay.getVisibility());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertEquals(View.VISIBLE, view.getVisibility());
        // A finished load also injects a script that calls JSBridge.onLoginAttempt(), which
        // suspends monitoring in MainActivityTest.
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("JSBridge.onLoginAttempt()"));
    }

    @Test
    public void onlyLinksToTheExamHostLoad() throws Exception {
        startExam();
        WebView view = activity.webView;
        ExamWebViewClient client = client();
        // false lets the WebView follow the link; true means the client blocked it and showed a
        // toast.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://cbt.example/soal/2", true)));
        assertFalse(client.shouldOverrideUrlLoading(view, "https://cbt.example/soal/3"));
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://curang.example/", true)));
        assertEquals("Tautan diblokir selama ujian berlangsung.", ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(view, "https://curang.example/"));
    }

    @Test
    public void hostRulesOfBothOverloads() throws Exception {
        startExam();
        WebView view = activity.webView;
        ExamWebViewClient client = client();
        // request form: http or https to the same host, case ignored
        assertFalse(client.shouldOverrideUrlLoading(view, request("HTTP://CBT.EXAMPLE/x", true)));
        // The same host with another scheme is blocked, as is mailto, whose address has no host
        // part, and a null request.
        assertTrue(client.shouldOverrideUrlLoading(view, request("ftp://cbt.example/x", true)));
        assertTrue(client.shouldOverrideUrlLoading(view, request("mailto:guru@cbt.example", true)));
        assertTrue(client.shouldOverrideUrlLoading(view, (WebResourceRequest) null));
        // string form: hosts only, no scheme test, no host blocks
        assertFalse(client.shouldOverrideUrlLoading(view, "ftp://cbt.example/x"));
        // javascript: has no host, so the string form blocks it.
        assertTrue(client.shouldOverrideUrlLoading(view, "javascript:alert(1)"));
        // a saved address without a host lets every http link through the request form only
        activity.getSharedPreferences("cbt_prefs", 0).edit().putString("target_url", "ujian").commit();
        // target_url is read from cbt_prefs at each call, so changing it after start changes the
        // rule, and a hostless value makes the two forms disagree.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://mana.saja.example/", true)));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://mana.saja.example/"));
    }

    @Test
    public void pageDialogsSettleTheirResults() throws Exception {
        startExam();
        ExamChromeClient chrome = (ExamChromeClient) shadowOf(activity.webView).getWebChromeClient();
        JsResult.ResultReceiver receiver = result -> {};

        JsResult alert = new JsResult(receiver);
        // true means the app shows its own dialog for the alert; it can't be cancelled, so only a
        // button settles the result.
        assertTrue(chrome.onJsAlert(activity.webView, EXAM_URL, "Waktu habis", alert));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pemberitahuan", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // The flag holds while the page dialog is up, so focus lost to it isn't counted, and the
        // button clears it.
        assertTrue(activity.externalActivityOpen);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(alert.getResult());
        assertFalse(activity.externalActivityOpen);

        JsResult confirm = new JsResult(receiver);
        chrome.onJsConfirm(activity.webView, EXAM_URL, "Kumpulkan jawaban?", confirm);
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(confirm.getResult());
        assertFalse(activity.externalActivityOpen);

        JsPromptResult prompt = new JsPromptResult(receiver);
        chrome.onJsPrompt(activity.webView, EXAM_URL, "Nama?", "awal", prompt);
        // The prompt's view is an EditText prefilled with the page's default, and the positive
        // button returns what it holds at that moment.
        EditText input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("awal", input.getText().toString());
        input.setText("Budi");
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prompt.getResult());
        assertEquals("Budi", prompt.getStringResult());
        assertFalse(activity.externalActivityOpen);
    }

    @Test
    public void goneRendererRebuildsWebViewInPlace() throws Exception {
        startExam();
        WebView old = activity.webView;
        ViewParent parent = old.getParent();
        // Returning true tells the system the app handled the renderer's death, so the app process
        // is not killed.
        assertTrue(client().onRenderProcessGone(old, null));
        assertNotSame(old, activity.webView);
        assertSame(parent, activity.webView.getParent());
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertEquals(EXAM_URL, shadowOf(activity.webView).getLastLoadedUrl());
        // The new view, in the old one's place, gets the exam address and JSBridge again, since a
        // fresh WebView has neither.
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("JSBridge") instanceof WebAppInterface);
    }

    @Test
    public void watchdogRecoversAfterTwentySecondsWithoutAnswer() throws Exception {
        startExam();
        WebView old = activity.webView;
        // After 8 s the watchdog has sent its probe, the script 1, and is waiting for an answer.
        idleFor(8000);
        assertTrue(activity.probePending);
        assertEquals("1", shadowOf(old).getLastEvaluatedJavascript());

        // 19 s without an answer: still waiting
        activity.pendingCheckStartedAt = System.currentTimeMillis() - 19_000;
        idleFor(5000);
        assertSame(old, activity.webView);
        // an answer ends the probe, and the next poll starts a new one
        shadowOf(old).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertFalse(activity.probePending);
        idleFor(5000);
        assertTrue(activity.probePending);

        // 21 s without an answer passes the limit, so the next poll replaces the WebView and
        // reloads the exam.
        activity.pendingCheckStartedAt = System.currentTimeMillis() - 21_000;
        idleFor(5000);
        assertNotSame(old, activity.webView);
        assertEquals(EXAM_URL, shadowOf(activity.webView).getLastLoadedUrl());
    }
}
