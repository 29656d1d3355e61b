/*
 * Applies a parsed remote config on the UI thread and picks exactly one outcome. The outcome is
 * either a maintenance dialog that can only close the app, a mandatory update dialog, an
 * announcement dialog, or loading the exam page directly. Each dialog sets externalActivityOpen
 * before it shows, so the monitoring checks do not treat the dialog as leaving the exam. The
 * dialogs cannot be cancelled, so the user must press their single button.
 */
package com.bradeno.exambrowser;

import android.app.AlertDialog;

public final class ConfigUpdateRunnable implements Runnable {
    public final ConfigFetcher fetcher;
    public final boolean maintenance;
    public final String maintenanceMessage;
    public final String version;
    public final String downloadUrl;
    public final String announcement;
    public final String targetUrl;

    public ConfigUpdateRunnable(ConfigFetcher f, boolean m, String m2, String v, String d, String a, String t) {
        this.fetcher = f;
        this.maintenance = m;
        this.maintenanceMessage = m2;
        this.version = v;
        this.downloadUrl = d;
        this.announcement = a;
        this.targetUrl = t;
    }

    @Override
    public final void run() {
        boolean needsUpdate = false;
        MainActivity activity = fetcher.activity;
        if (maintenance) {
            activity.externalActivityOpen = true;
            new AlertDialog.Builder(activity).setTitle("MAINTENANCE")
                .setMessage(maintenanceMessage)
                .setCancelable(false)
                .setPositiveButton("Tutup Aplikasi", new ExitClickListener(activity))
                .show();
        } else {
            // bandingkan versi server dengan versi aplikasi ini per bagian angka
            try {
                // Version parts are compared left to right against the fixed app version 3.1, with
                // missing parts counted as 0. Example: server version 3.10 splits into 3 and 10,
                // and 10 beats 1, so an update is needed; 3.1.0 ties on every part and needs none.
                String[] a = version.split("\\.");
                String[] b = "3.1".split("\\.");
                int len = Math.max(a.length, b.length);
                int i = 0;
                while (i < len) {
                    int va = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
                    int vb = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
                    if (va != vb) {
                        needsUpdate = va > vb;
                        break;
                    }
                    i++;
                }
            } catch (Exception e) {
                // A part that is not a number falls back to plain text comparison, so any string
                // other than 3.1 counts as needing an update.
                needsUpdate = !version.equals("3.1");
            }
            // An update is only demanded when a download link was supplied; otherwise the flow
            // moves on to the announcement or the page.
            if (needsUpdate && !downloadUrl.isEmpty()) {
                activity.externalActivityOpen = true;
                new AlertDialog.Builder(activity).setTitle("UPDATE WAJIB")
                    .setMessage("Versi Exambro Anda sudah usang. Anda akan diarahkan ke browser untuk mengunduh versi terbaru.")
                    .setCancelable(false)
                    .setPositiveButton("Download Sekarang", new DialogClickListener(activity, 1, downloadUrl))
                    .show();
            } else if (!announcement.isEmpty()) {
                activity.externalActivityOpen = true;
                new AlertDialog.Builder(activity).setTitle("PENGUMUMAN")
                    .setMessage(announcement)
                    .setCancelable(false)
                    .setPositiveButton("Lanjutkan Ujian", new DialogClickListener(activity, 0, targetUrl))
                    .show();
            } else {
                // With no dialog to show, the exam page loads at once and externalActivityOpen is
                // left as it was.
                activity.webView.loadUrl(targetUrl);
            }
        }
    }
}
