/*
 * Controls page loading for the exam WebView. The page start and error callbacks share
 * errorOccurred, so onPageFinished only hides the error overlay and hardens the page when the load
 * succeeded. Navigation is limited to the host of the target_url saved in cbt_prefs. A renderer
 * crash rebuilds the WebView in place, and a finished page clears the activity's probePending flag
 * that the watchdog uses.
 */
package com.bradeno.exambrowser;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public final class ExamWebViewClient extends WebViewClient {
    /**
     * Set by a main-frame load error and reset at each page start; onPageFinished reads it to tell
     * a failed load from a good one.
     */
    public boolean errorOccurred;
    public final MainActivity activity;

    public ExamWebViewClient(MainActivity a) {
        super();
        this.errorOccurred = false;
        this.activity = a;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The spinner hides on every finish, even after an error, while the error overlay stays
        // up.
        if (activity.progressBar != null) activity.progressBar.setVisibility(View.GONE);
        if (!errorOccurred) {
            // On success the error overlay hides and a script is injected. The script reapplies
            // its password field changes every 1.5 s to reach fields added later. Its window flags
            // make the login listeners and the timer install only once per page, even when this
            // callback runs again for the same document.
            if (activity.errorOverlay != null) activity.errorOverlay.setVisibility(View.GONE);
            // matikan penyimpanan kredensial dan saran autofill password di halaman,
            // serta laporkan percobaan login ke JSBridge.
            view.evaluateJavascript("(function(){function harden(){try{"
                + "if(window.navigator&&navigator.credentials&&navigator.credentials.store){navigator.credentials.store=function(){return Promise.resolve();};}"
                + "var p=document.querySelectorAll('input[name=password],input[id=password],input[type=password]');for(var i=0;i<p.length;i++){p[i].setAttribute('autocomplete','new-password');p[i].setAttribute('data-lpignore','true');p[i].setAttribute('data-1p-ignore','true');p[i].setAttribute('data-bwignore','true');p[i].setAttribute('data-form-type','other');}"
                + "var f=document.querySelectorAll('form');for(var j=0;j<f.length;j++){f[j].setAttribute('autocomplete','off');}"
                + "}catch(e){}}"
                + "harden();"
                + "if(!window.__cbtLoginHarden){window.__cbtLoginHarden=true;"
                + "document.addEventListener('click',function(e){var t=e.target;if(t&&(t.id==='submitlogin'||(t.closest&&t.closest('#submitlogin')))){try{if(window.JSBridge&&window.JSBridge.onLoginAttempt){window.JSBridge.onLoginAttempt();}}catch(e){}}},true);"
                + "document.addEventListener('submit',function(e){if(e.target&&e.target.id==='form_login'){try{if(window.JSBridge&&window.JSBridge.onLoginAttempt){window.JSBridge.onLoginAttempt();}}catch(e){}}},true);"
                + "if(!window.__cbtLoginHardenTimer){window.__cbtLoginHardenTimer=true;setInterval(harden,1500);}"
                + "}})();", null);
            // A page that finished loading has shown that it responds, so any pending watchdog
            // probe is dropped; accessibility services are then checked again.
            activity.probePending = false;
            activity.checkAccessibilityServices();
        }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Reset here so an error from the previous load does not keep the overlay up for the next
        // page.
        errorOccurred = false;
        if (activity.progressBar != null) activity.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // Hiding the WebView also pauses the watchdog, which only probes a visible WebView.
        errorOccurred = true;
        if (activity.errorOverlay != null) activity.errorOverlay.setVisibility(View.VISIBLE);
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Returning true tells the WebView the crash was handled, which keeps the app process
        // alive; once exit is unlocked nothing is rebuilt.
        if (activity.exitUnlocked) return true;
        try {
            if (detail != null && detail.didCrash()) {
                Log.e("CBT", "Render process WebView CRASH");
            } else {
                Log.w("CBT", "Render process WebView dibunuh sistem (RAM)");
            }
            // All overlays are hidden before the rebuild.
            if (activity.errorOverlay != null) activity.errorOverlay.setVisibility(View.GONE);
            if (activity.pinOverlay != null) activity.pinOverlay.setVisibility(View.GONE);
            if (activity.accessibilityOverlay != null) activity.accessibilityOverlay.setVisibility(View.GONE);

            // Rebuild WebView supaya render process segar bisa tumbuh kembali
            if (activity.webView != null && activity.webView.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) activity.webView.getParent();
                ViewGroup.LayoutParams oldParams = activity.webView.getLayoutParams();
                // The old WebView is detached before it is destroyed. The new one takes its place
                // in the same parent with the same layout params, is configured, and loads the
                // exam address again. If the WebView has no ViewGroup parent, only the notice is
                // shown.
                parent.removeView(activity.webView);
                activity.webView.destroy();
                activity.webView = new WebView(activity);
                activity.webView.setLayoutParams(oldParams);
                parent.addView(activity.webView);
                activity.configureWebView();
                activity.loadExamUrl();
            }
            Toast.makeText(activity, "Aplikasi memulihkan halaman ujian. Mohon tunggu...", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Any failure during the rebuild shows a restart notice instead, and the method still
            // returns true.
            Toast.makeText(activity, "Halaman ujian bermasalah. Tutup aplikasi lalu buka lagi — jawaban Anda tersimpan.", Toast.LENGTH_LONG).show();
        }
        return true;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A true blocked means the load is overridden and refused, while false lets the
        // WebView load it. Only http or https links whose host matches the saved target host,
        // ignoring case, are loaded. Other schemes, a null request or URL, a missing link host and
        // exceptions all leave it true. If the saved address has no host, every http or https link
        // that has a host loads.
        boolean blocked = true;
        try {
            if (request != null && request.getUrl() != null) {
                String host = request.getUrl().getHost();
                String scheme = request.getUrl().getScheme();
                if (("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) && host != null) {
                    SharedPreferences prefs = activity.getSharedPreferences("cbt_prefs", Context.MODE_PRIVATE);
                    String savedUrl = prefs.getString("target_url", "https://exam-server.example");
                    String targetHost = Uri.parse(savedUrl).getHost();
                    blocked = targetHost != null && !host.equalsIgnoreCase(targetHost);
                }
            }
        } catch (Exception e) {
            blocked = true;
        }
        if (blocked) {
            // Each blocked link shows a short notice.
            Toast.makeText(activity, "Tautan diblokir selama ujian berlangsung.", Toast.LENGTH_SHORT).show();
        }
        return blocked;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // This overload checks hosts only, with no scheme test, and blocks when either host is
        // missing, so any link without a host is refused.
        boolean blocked = true;
        try {
            String host = Uri.parse(url).getHost();
            SharedPreferences prefs = activity.getSharedPreferences("cbt_prefs", Context.MODE_PRIVATE);
            String savedUrl = prefs.getString("target_url", "https://exam-server.example");
            String targetHost = Uri.parse(savedUrl).getHost();
            blocked = host == null || targetHost == null || !host.equalsIgnoreCase(targetHost);
        } catch (Exception e) {
            blocked = true;
        }
        if (blocked) {
            Toast.makeText(activity, "Tautan diblokir selama ujian berlangsung.", Toast.LENGTH_SHORT).show();
        }
        return blocked;
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Only main-frame failures count, so a broken image or script inside a working page leaves
        // the view as it is.
        if (request != null && request.isForMainFrame()) {
            errorOccurred = true;
            if (activity.errorOverlay != null) activity.errorOverlay.setVisibility(View.VISIBLE);
            view.setVisibility(View.INVISIBLE);
        }
    }
}
