/*
 * Turns the remote config response into app state. A usable response has its body read as text and
 * parsed as JSON. The exam address is stored in the cbt_prefs preferences, the violation limit is
 * set, and the remaining fields go to ConfigUpdateRunnable on the UI thread. A failed request, an
 * unusable response or a JSON error instead posts a ConfigApplyRunnable, so the exam still loads.
 */
package com.bradeno.exambrowser;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigFetcher implements Callback {
    public final MainActivity activity;

    public ConfigFetcher(MainActivity a) {
        this.activity = a;
    }

    // The server could not be reached: the last saved exam address is used.
    @Override
    public final void onFailure(Call call, IOException e) {
        activity.runOnUiThread(new ConfigApplyRunnable(this, 0));
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        int code = response.code();
        ResponseBody body;
        ConfigApplyRunnable fallback;
        // Only a response code from 200 to 299 with a non-null body is parsed; anything else
        // goes to fallback mode 2.
        if (200 <= code && code < 300 && (body = response.body()) != null) {
            try {
                // baca seluruh isi respons sebagai teks dalam charset-nya, lalu tutup body-nya
                String jsonStr = body.string();
                JSONObject config = new JSONObject(jsonStr);
                String targetUrl = config.optString("url_ujian", "https://exam-server.example");
                // A missing, empty or blank url_ujian falls back to the built-in default address.
                // The result is saved as target_url, and the WebView client later compares link
                // hosts against it.
                String targetUrl2 = (targetUrl == null || targetUrl.trim().isEmpty()) ? "https://exam-server.example" : targetUrl;
                SharedPreferences prefs = activity.getSharedPreferences("cbt_prefs", Context.MODE_PRIVATE);
                prefs.edit().putString("target_url", targetUrl2).apply();
                String version = config.optString("versi_terbaru", "3.1");
                String downloadUrl = config.optString("link_update", "");
                boolean maintenance = config.optBoolean("maintenance", false);
                String maintenanceMessage = config.optString("pesan_maintenance", "Server sedang dalam perbaikan.");
                String announcement = config.optString("pengumuman", "");
                // maxViolations is written here, before the UI step is posted, and defaults to 3 when
                // batas_pelanggaran is absent.
                activity.maxViolations = config.optInt("batas_pelanggaran", 3);
                activity.runOnUiThread(new ConfigUpdateRunnable(this, maintenance, maintenanceMessage, version, downloadUrl, announcement, targetUrl2));
                // Returning here skips the fallback post below.
                return;
            } catch (JSONException e) {
                // Invalid JSON leaves any target_url saved earlier unchanged, and the exam loads
                // through fallback mode 1.
                e.printStackTrace();
                fallback = new ConfigApplyRunnable(this, 1);
            }
        } else {
            fallback = new ConfigApplyRunnable(this, 2);
        }
        activity.runOnUiThread(fallback);
    }
}
