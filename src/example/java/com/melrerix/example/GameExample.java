/*
 * Runs the plug-in's player-facing steps in order under Robolectric: the updater, then
 * PermissionManager for the microphone, then the vivo SDK start, printing what appears. After each
 * activity-driven step, watch idles the main looper and prints new dialogs, progress, toasts and
 * started intents until three seconds pass with nothing new. The counters sDialogs and sToasts are
 * shared across watch calls, so each dialog or toast is printed only once for the whole run. At
 * the end it reports any APK found at the two paths the updater writes to, with its size and MD5.
 */
package com.melrerix.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.CALRIDOR.BDemo.PermissionManager;
import com.CALRIDOR.androidupdater.AndroidUpdater;
import com.CALRIDOR.androidupdater.HttpBigFileDownload;
import com.melrerix.vivoadapter.VivoApplication;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the Unity game's part, under Robolectric: calls the updater with what the command line
 * gives (-Durl -DopenUrl -DnoConfirm -Dmd5 -Dsize), starts the permission request for the
 * microphone, and starts the vivo SDKs. Prints what a player would see. Asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Index of the next entry of ShadowDialog.getShownDialogs() to print. It is kept across watch
     * calls because that list still holds earlier dialogs, so restarting from zero would print
     * them again.
     */
    static int sDialogs = 0;
    /**
     * The number of toasts already printed, compared with ShadowToast.shownToastCount() on each
     * poll.
     */
    static int sToasts = 0;

    static void say(String text) {
        System.out.println("[game] " + text);
    }

    @Test
    public void play() throws Exception {
        // Sends android.util.Log output to the console, including the Unity messages that
        // UnityPlayer logs, so the run can be followed.
        ShadowLog.stream = System.out;
        // The updater writes under external storage, so the storage is reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1 << 20 (1048576) blocks as total, free and available, so a free-space check
        // sees room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        say("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        // A plain Activity takes the game activity's place; the updater's dialogs and started
        // intents are read from it.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        // Defaults are an empty url and openUrl, noConfirm true, no MD5 and size 0. Long.parseLong
        // throws on a non-numeric -Dsize, which ends the run.
        String url = System.getProperty("url", "");
        String openUrl = System.getProperty("openUrl", "");
        boolean noConfirm = Boolean.parseBoolean(System.getProperty("noConfirm", "true"));
        // As the updater tests show, an empty md5 takes the plain download into
        // download/<package>, while an md5 together with a size takes the verified one into
        // download2/<package>.apk.
        String md5 = System.getProperty("md5", "");
        long size = Long.parseLong(System.getProperty("size", "0"));
        // Version 2 is above the manifest's versionCode 1 (see the updater test), so the update
        // path is taken. The boolean that run returns is printed.
        say("AndroidUpdater.run(version 2, " + url + ", " + openUrl + ", " + noConfirm + ", " + md5 + ", " + size + ") -> "
                + new AndroidUpdater().run(game, 2, url, openUrl, noConfirm, md5, size));
        // The updater works on other threads and posts its UI to the main looper, so watch keeps
        // idling until the output stops.
        watch(game);

        say("start PermissionManager for RECORD_AUDIO");
        // PermissionManager reads these statics when it is created, so they must be set before
        // buildActivity. The tests show that it clears them when it finishes.
        PermissionManager.m_permission = Manifest.permission.RECORD_AUDIO;
        PermissionManager.m_callback = ret -> say("permission callback: " + ret);
        // setup() runs onCreate through onResume. A permission that is already granted answers and
        // finishes right here, without a dialog.
        PermissionManager asker = Robolectric.buildActivity(PermissionManager.class).setup().get();
        watch(asker);
        // The activity is still open only when the explanation dialog is up, which happens because
        // RECORD_AUDIO has a description in UnityPermissionChecker.
        if (!asker.isFinishing()) {
            say("the player taps 确定");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest request = shadowOf(asker).getLastRequestedPermission();
            say("Android asks the player for " + String.join(",", request.requestedPermissions)
                    + " (request " + request.requestCode + "); the player allows it");
            // Robolectric does not deliver a result by itself, so the grant is passed by hand,
            // with the code and permissions of the request.
            asker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
        }

        say("VivoApplication.sdkInit()");
        // Starts the vivo union and push SDKs. The tests show that the push state lines are logged
        // under the VivoApplication tag.
        VivoApplication.sdkInit();

        // getExternalFilesDir("") is the app's external files root, under which the updater keeps
        // its downloads.
        File ext = game.getExternalFilesDir("");
        // These are the two places the updater leaves the APK: download/<package> for the plain
        // path and download2/<package>.apk for the verified one.
        for (String name : new String[] {"download/" + game.getPackageName(), "download2/" + game.getPackageName() + ".apk"}) {
            File file = new File(ext, name);
            // A path that is missing means that path was not taken, or that its download did not
            // finish.
            if (file.exists()) {
                say("downloaded file: " + file + " (" + file.length() + " bytes, MD5 "
                        + HttpBigFileDownload.getFileMd5(file.getPath()) + ")");
            }
        }
    }

    // Prints each dialog, progress step, toast and started activity until nothing new shows for 3 s.
    static void watch(Activity activity) throws InterruptedException {
        // The last progress text printed, so that an unchanged bar is not printed again on every
        // 50 ms poll.
        String progress = "";
        // The 3000 ms window restarts whenever something new is printed, so a long download keeps
        // the loop going while its bar moves.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 3000) {
            // Runs the main-thread tasks that the updater's threads posted, before any UI state is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            boolean news = false;
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // news is set in the loop's update part, so it becomes true only when at least one
            // dialog was printed.
            for (; sDialogs < shown.size(); sDialogs++, news = true) {
                Dialog dialog = shown.get(sDialogs);
                // ProgressDialog extends AlertDialog, but its message is the progress, so for it
                // only the title is printed.
                say("dialog: " + shadowOf(dialog).getTitle()
                        + (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)
                                ? " | " + shadowOf((AlertDialog) dialog).getMessage() : ""));
            }
            // Only the newest dialog is checked, so a progress bar with a later dialog shown over
            // it is no longer reported.
            if (!shown.isEmpty() && shown.get(shown.size() - 1) instanceof ProgressDialog) {
                ProgressDialog bar = (ProgressDialog) shown.get(shown.size() - 1);
                // This gives text such as "150/300KB", built from the bar's progress and max.
                String now = bar.getProgress() + "/" + bar.getMax() + "KB";
                if (!now.equals(progress)) {
                    say("progress: " + now);
                    progress = now;
                    news = true;
                }
            }
            // Prints the latest toast's text once for each toast counted since the last poll.
            for (; sToasts < ShadowToast.shownToastCount(); sToasts++, news = true) {
                say("toast: " + ShadowToast.getTextOfLatestToast());
            }
            // getNextStartedActivity removes each intent from the shadow's queue, so every start
            // is printed once and the loop ends when the queue is empty.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; news = true) {
                say("started: " + started.getAction() + " " + started.getData() + " " + started.getType()
                        + " flags=0x" + Integer.toHexString(started.getFlags()));
            }
            if (news) {
                quietSince = System.currentTimeMillis();
            }
            // Gives the background download threads time to move on between polls.
            Thread.sleep(50);
        }
    }
}
