/*
 * Tests the config fetch from end to end. Each test queues one JSON or error answer on the mock
 * server, launches the activity, and checks which dialog, saved preference, loaded address or exit
 * follows. Dialog tests wait in real time for the answer, then press the positive button and run
 * the main looper. The version tests instead run ConfigUpdateRunnable directly on the test thread,
 * against an activity already showing the exam, so only the update decision is under test.
 */
package com.bradeno.exambrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ConfigTest extends AppTestBase {

    /**
     * Polls through waitUntil, up to 400 rounds of 25 ms. The config answer arrives on OkHttp's
     * thread, and the dialog shows only after the main looper runs the posted result.
     */
    private static AlertDialog waitForDialog() throws InterruptedException {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /**
     * idleFor(0) runs what the click handler posted, such as loading the exam or the first exit
     * check, without moving the clock.
     */
    private void click(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
    }

    @Test
    public void savesAddressAndLimitThenLoadsExam() throws Exception {
        start(new MockResponse().setBody("{\"url_ujian\":\"" + EXAM_URL + "\",\"batas_pelanggaran\":5}"));
        waitUntil(() -> shadowOf(activity.webView).getLastLoadedUrl() != null);
        assertEquals(EXAM_URL, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(EXAM_URL, activity.getSharedPreferences("cbt_prefs", 0).getString("target_url", null));
        // A batas_pelanggaran of 5 replaces the violation limit, which MainActivityTest's focus
        // test shows as 3 when none is sent.
        assertEquals(5, activity.maxViolations);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void maintenanceDialogClosesTheApp() throws Exception {
        start(new MockResponse().setBody("{\"maintenance\":true,\"pesan_maintenance\":\"Perbaikan server\"}"));
        AlertDialog dialog = waitForDialog();
        assertEquals("MAINTENANCE", title(dialog));
        assertEquals("Perbaikan server", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // While this dialog is up, externalActivityOpen is set, which MainActivityTest shows keeps
        // a focus loss from counting as a violation.
        assertTrue(activity.externalActivityOpen);
        assertTrue(exits(() -> click(dialog)));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void updateDialogOpensTheLinkOnceUnpinned() throws Exception {
        // The body also carries an exam address and an announcement, yet the first dialog expected
        // is the update one.
        start(new MockResponse().setBody("{\"url_ujian\":\"" + EXAM_URL
                + "\",\"versi_terbaru\":\"3.2\",\"link_update\":\"https://unduh.example/app.apk\",\"pengumuman\":\"x\"}"));
        AlertDialog dialog = waitForDialog();
        assertEquals("UPDATE WAJIB", title(dialog));
        click(dialog);
        assertTrue(activity.exitUnlocked);
        ActivityManager am = activity.getSystemService(ActivityManager.class);
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
        // the user has not entered the PIN yet: the screen stays pinned and nothing opens
        shadowOf(am).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED);
        // UpdateDownloadTask rechecks every 500 ms, so a second while pinned spans two checks,
        // each of which finds lock task mode on and reposts.
        idleFor(1000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(am).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE);
        // Once unpinned, the next check opens the link, finishes the task and calls System.exit,
        // which exits() catches.
        assertTrue(exits(() -> idleFor(500)));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://unduh.example/app.apk", browser.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void announcementDialogThenExam() throws Exception {
        start(new MockResponse().setBody("{\"url_ujian\":\"" + EXAM_URL + "\",\"pengumuman\":\"Selamat ujian\"}"));
        AlertDialog dialog = waitForDialog();
        assertEquals("PENGUMUMAN", title(dialog));
        assertEquals("Selamat ujian", shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
        click(dialog);
        assertEquals(EXAM_URL, shadowOf(activity.webView).getLastLoadedUrl());
        assertFalse(activity.externalActivityOpen);
    }

    @Test
    public void fallbacksLoadTheSavedOrDefaultAddress() throws Exception {
        // HTTP 500 with nothing saved: the built-in address, no notice
        start(new MockResponse().setResponseCode(500));
        // Each launch builds a new activity and reassigns activity, while cbt_prefs is shared, so
        // what one launch saves is seen by the next.
        waitUntil(() -> shadowOf(activity.webView).getLastLoadedUrl() != null);
        assertEquals("https://cbt.school.example", shadowOf(activity.webView).getLastLoadedUrl());
        assertNull(ShadowToast.getLatestToast());

        // invalid JSON: the address saved earlier stays
        activity.getSharedPreferences("cbt_prefs", 0).edit().putString("target_url", EXAM_URL).commit();
        start(new MockResponse().setBody("{bukan json"));
        waitUntil(() -> shadowOf(activity.webView).getLastLoadedUrl() != null);
        assertEquals(EXAM_URL, shadowOf(activity.webView).getLastLoadedUrl());
        // Checking the preference as well shows that the bad answer neither overwrote nor cleared
        // target_url.
        assertEquals(EXAM_URL, activity.getSharedPreferences("cbt_prefs", 0).getString("target_url", null));

        // server down: the saved address, with a notice
        server.shutdown();
        // With the server shut down, the request fails at connection level, and only this case of
        // the three shows the toast.
        launch();
        waitUntil(() -> shadowOf(activity.webView).getLastLoadedUrl() != null);
        assertEquals(EXAM_URL, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("Memakai alamat ujian terakhir", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Resets the dialog record first, so a dialog from an earlier call can't be mistaken for this
     * one. It then runs the runnable synchronously with only the version and link varying, and any
     * other dialog, or none, counts as no demand.
     */
    private boolean demandsUpdate(String version, String link) {
        ShadowAlertDialog.reset();
        new ConfigUpdateRunnable(new ConfigFetcher(activity), false, "", version, link, "", EXAM_URL).run();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && title(dialog).equals("UPDATE WAJIB");
    }

    @Test
    public void versionComparedPartByPartWithThisVersion() throws Exception {
        startExam();
        // Read against this version, 3.1: 3.10 splits into 3 and 10, and 10 beats 1, so it is
        // newer though as a decimal it looks smaller. 3.1.1 is newer by its third part, while
        // 3.1.0 ties, as if a missing part were 0.
        assertTrue(demandsUpdate("3.10", "https://unduh.example"));
        assertTrue(demandsUpdate("4", "https://unduh.example"));
        assertTrue(demandsUpdate("3.1.1", "https://unduh.example"));
        assertFalse(demandsUpdate("3.1.0", "https://unduh.example"));
        assertFalse(demandsUpdate("3.0.9", "https://unduh.example"));
        // a part that is no number: any text but 3.1 asks for the update
        assertTrue(demandsUpdate("3.1-beta", "https://unduh.example"));
        // no link, no demand
        assertFalse(demandsUpdate("9.0", ""));
    }
}
