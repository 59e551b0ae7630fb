/*
 * Drives AndroidUpdater.run against a local Jetty server that serves a fixed random 300 KB APK and
 * records the Range header of each request. It then checks the dialogs, toasts, started intents,
 * Unity events and files on disk. The updater works on background threads and posts its UI to the
 * main looper, so waitFor idles the looper until a condition holds. With an MD5 and a size, the
 * file goes through download2/<package>.dl.apk and can resume with a Range request. Without them
 * it goes to download/<package>. Failures lead to the store URL or to a toast.
 */
package com.CALRIDOR.androidupdater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AndroidUpdaterTest {
    /**
     * The manifest's package, used in the file names and in the FileProvider authority
     * <package>.fileProvider.
     */
    static final String PKG = "com.melrerix.dmmdzz";
    static final String STORE = "https://store.example.com/game";
    /**
     * 300 * 1024 = 307200 bytes, passed as the expected size on the verified path.
     */
    static final int SIZE = 300 * 1024;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Synchronized because Jetty's threads add to it while the test thread reads it. A request
     * without a Range header adds the text "null".
     */
    final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    Server server;
    String url;
    byte[] apk;
    String md5;
    Activity activity;
    File ext;

    @Before
    public void setUp() throws Exception {
        // FileProvider caches its roots in a static that outlives the test's folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // External storage is reported as mounted so the updater can use it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ext = activity.getExternalFilesDir("");

        apk = new byte[SIZE];
        // Seed 7 gives the same APK bytes on every run, so the file contents and the MD5 repeat.
        new Random(7).nextBytes(apk);
        File served = tmp.newFolder("www");
        Files.write(new File(served, "game.apk").toPath(), apk);
        // The MD5 comes from the plug-in's own helper, so the verified path is checked with the
        // same digest it computes.
        md5 = HttpBigFileDownload.getFileMd5(new File(served, "game.apk").getPath());

        // Port 0 lets the system choose a free port, which is read back from the connector after
        // start.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ResourceHandler files = new ResourceHandler();
        files.setResourceBase(served.getPath());
        HandlerWrapper log = new HandlerWrapper() {
            @Override
            public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse resp)
                    throws java.io.IOException, javax.servlet.ServletException {
                // Records the Range header before serving, so a test can tell a fresh download
                // ("null") from a resume ("bytes=100000-") or from no request at all.
                ranges.add(String.valueOf(req.getHeader("Range")));
                super.handle(target, base, req, resp);
            }
        };
        log.setHandler(files);
        server.setHandler(log);
        server.start();
        url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/game.apk";
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Polls every 20 ms for up to 20000 ms and idles the main looper each time, so posted dialogs
     * and callbacks run. On timeout it throws AssertionError instead of returning.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }

    /**
     * The messages UnityPlayer logged under the tag Unity, in order, e.g.
     * "AndroidSDKAdapter.ReportEventGlobally(102&2)".
     */
    static List<String> unity() {
        return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /**
     * Waits until the newest alert dialog contains the text. A dialog that a later one has
     * replaced is no longer seen.
     */
    static AlertDialog dialogWith(String message) throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(message));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Peeks first, so the intent is taken off the queue only once it exists.
     */
    Intent started() throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Checks for an ACTION_VIEW intent of the APK MIME type, with a content URI from the plug-in's
     * FileProvider that ends in the file's name and carries read permission. It then checks for
     * exactly the Unity events 102&2 and 102&3, and that the file holds the served bytes.
     */
    void assertInstalled(File file) throws Exception {
        Intent install = started();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals(PKG + ".fileProvider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith(file.getName()));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        waitFor(() -> unity().size() == 2);
        assertEquals(List.of("AndroidSDKAdapter.ReportEventGlobally(102&2)",
                "AndroidSDKAdapter.ReportEventGlobally(102&3)"), unity());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    /**
     * Always asks for version 2, which is above the manifest's versionCode 1, so the update path
     * runs.
     */
    boolean run(String url, String openUrl, boolean noConfirm, String md5, long size) {
        return new AndroidUpdater().run(activity, 2, url, openUrl, noConfirm, md5, size);
    }

    // a version not above the manifest's versionCode (1) starts nothing
    @Test
    public void versionNotAboveCurrentDoesNothing() throws Exception {
        // run returns false and nothing follows: no dialog, no intent and no request.
        assertFalse(new AndroidUpdater().run(activity, 1, url, STORE, true, "", 0));
        // The sleep gives background work a chance to show before its absence is checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ranges.isEmpty());
    }

    // plain update with noConfirm downloads into download/<package> and installs it
    @Test
    public void plainUpdateDownloadsAndInstalls() throws Exception {
        // noConfirm true skips the question, and an empty md5 with size 0 takes the plain path.
        assertTrue(run(url, STORE, true, "", 0));
        assertInstalled(new File(ext, "download/" + PKG));
        // ProgressDialog is an AlertDialog, so the latest alert dialog is the progress one, titled
        // 正在更新.
        assertEquals("正在更新", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    @Test
    public void plainUpdateAsksFirstThenDownloads() throws Exception {
        // noConfirm false shows the notice first. With an empty md5, a size alone still takes the
        // plain path into download/<package>.
        assertTrue(run(url, STORE, false, "", SIZE));
        AlertDialog notice = dialogWith("检测到新版本，立即更新吗？");
        assertEquals("游戏更新", String.valueOf(shadowOf(notice).getTitle()));
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertInstalled(new File(ext, "download/" + PKG));
    }

    @Test
    public void testApkIsInstalledInsteadOfDownload() throws Exception {
        // A test.apk in the external files root is installed instead of a download, and no request
        // reaches the server.
        File test = new File(ext, "test.apk");
        Files.write(test.toPath(), apk);
        assertTrue(run(url, STORE, true, "", 0));
        assertInstalled(test);
        assertTrue(ranges.isEmpty());
    }

    @Test
    public void tipsAndEmptyUrlLeadToTheStore() throws Exception {
        // A url that starts with tips: shows the rest as a message, and its button opens the store
        // URL.
        assertTrue(run("tips:请更新到新版本", STORE, true, "", 0));
        dialogWith("请更新到新版本").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(STORE, started().getDataString());

        // An empty url opens the store at once and finishes the activity.
        assertTrue(run("", STORE, true, "", 0));
        assertEquals(STORE, started().getDataString());
        assertTrue(activity.isFinishing());

        // With no store URL either, the player only gets a toast.
        assertTrue(run("", "", true, "", 0));
        waitFor(() -> "请至应用商店更新游戏！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void plainDownloadFailureOpensStoreAndToasts() throws Exception {
        int closed;
        // Binds and closes a socket to get a port that nothing listens on, so the connection is
        // refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertTrue(run("http://127.0.0.1:" + closed + "/game.apk", STORE, true, "", 0));
        // A failed plain download opens the store and shows a toast whose text contains "refused".
        assertEquals(STORE, started().getDataString());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("refused"));
    }

    // verified update lands in download2/<package>.apk, checked, and is installed
    @Test
    public void verifiedUpdateDownloadsChecksAndInstalls() throws Exception {
        // Giving both md5 and size takes the verified path.
        assertTrue(run(url, STORE, true, md5, SIZE));
        File dest = new File(ext, "download2/" + PKG + ".apk");
        assertInstalled(dest);
        // One request without Range, which is a fresh download.
        assertEquals(List.of("null"), ranges);
        // After success, neither the partial file nor its range info is left behind.
        assertFalse(new File(ext, "download2/" + PKG + ".dl.apk").exists());
        assertFalse(new File(ext, "download2/" + PKG + ".dl.apk.rangeInfo").exists());
    }

    @Test
    public void partialDownloadResumesWithRange() throws Exception {
        File dir = new File(ext, "download2");
        dir.mkdirs();
        try (FileOutputStream part = new FileOutputStream(new File(dir, PKG + ".dl.apk"))) {
            // The first 100000 bytes become the partial file.
            part.write(apk, 0, 100000);
        }
        // Range info in the %value% form, matching this url, md5 and size, so the partial file is
        // resumed rather than started over.
        Files.write(new File(dir, PKG + ".dl.apk.rangeInfo").toPath(),
                ("url=%" + url + "%\nmd5=%" + md5 + "%\nsize=%" + SIZE + "%").getBytes());
        assertTrue(run(url, STORE, true, md5, SIZE));
        assertInstalled(new File(dir, PKG + ".apk"));
        // Exactly one request, asking only for the bytes from 100000 on.
        assertEquals(List.of("bytes=100000-"), ranges);
    }

    @Test
    public void fileAlreadyThereIsInstalledWithoutRequest() throws Exception {
        File dir = new File(ext, "download2");
        dir.mkdirs();
        // A complete <package>.apk that is already present is installed without any request.
        Files.write(new File(dir, PKG + ".apk").toPath(), apk);
        assertTrue(run(url, STORE, true, md5, SIZE));
        assertInstalled(new File(dir, PKG + ".apk"));
        assertTrue(ranges.isEmpty());
    }

    @Test
    public void wrongMd5FailsAfterThreeTriesAndOffersStore() throws Exception {
        // 100000 free blocks are registered so the failure message lists no low-space reason,
        // unlike the bad-url test, which registers none.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // An MD5 that cannot match the served file, so every try fails the check.
        assertTrue(run(url, STORE, true, "0123456789abcdef0123456789abcdef", SIZE));
        AlertDialog failed = dialogWith("下载器失败");
        assertEquals("下载器失败 尝试商店下载", String.valueOf(shadowOf(failed).getMessage()));
        assertEquals("download file error", ShadowToast.getTextOfLatestToast());
        // Three full requests show that the download is tried three times before it gives up.
        assertEquals(3, ranges.size());
        // No Unity event is reported for this failure.
        assertTrue(unity().isEmpty());
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(STORE, started().getDataString());
    }

    @Test
    public void badUrlFailsWithReasonsAndInvalidStoreToasts() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the message lists the unreachable-network reason. With no StatFs
        // registered, it also lists low SD space.
        shadowOf(cm).setActiveNetworkInfo(null);
        // "not a url" cannot be fetched, and "no store" cannot be opened as a store URL.
        assertTrue(run("not a url", "no store", true, md5, SIZE));
        AlertDialog failed = dialogWith("下载器失败");
        assertEquals("下载器失败 可能失败原因: 当前运行网络不可达 当前运行SD卡空间不足 尝试商店下载",
                String.valueOf(shadowOf(failed).getMessage()));
        // On this failure Unity gets event 102&5 and then 102&4.
        assertEquals(List.of("AndroidSDKAdapter.ReportEventGlobally(102&5)",
                "AndroidSDKAdapter.ReportEventGlobally(102&4)"), unity());
        // The 使用渠道下载器！ toast is shown as well.
        assertTrue(ShadowToast.showedToast("使用渠道下载器！"));
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The unusable store URL is not opened: only the toast appears, and no activity is
        // started.
        waitFor(() -> "请至应用商店更新游戏！".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
