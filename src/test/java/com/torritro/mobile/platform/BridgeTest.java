/*
 * Robolectric tests that drive the bridge as a page would. call invokes callHandler on the object
 * registered as "jsbridge", and answer waits for the callback script to be evaluated and decodes
 * its argument. A local HttpServer plays the remote side. /upload records the request body, and
 * /file sends a fixed random payload in two halves, holding back the second half until the release
 * latch opens, so stop and cancel can act mid-transfer. Permissions are granted in advance, so
 * handlers go ahead unless a test denies them.
 */
package com.torritro.mobile.platform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;
import com.torritro.mobile.platform.ability.jsbridge.BridgeWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String PAGE = "http://127.0.0.1/page.html";
    /**
     * The answer expected from stopDownload and CancelDownLoad.
     */
    private static final String DONE = "{\"code\":1,\"message\":\"成功\"}";
    private final byte[] bytes = new byte[100000];
    /**
     * Holds back the second half of /file until counted down, or for at most 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private MainActivity activity;
    private BridgeWebView webView;
    private HttpServer server;
    private String base;
    private String callback;
    private String received;

    @Before
    public void launch() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE))).setup().get();
        webView = (BridgeWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The seed is fixed, so the payload is the same on every run.
        new Random(1).nextBytes(bytes);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            received = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            // 10 is the exact byte length of the body written next.
            exchange.sendResponseHeaders(200, 10);
            exchange.getResponseBody().write("{\"code\":1}".getBytes());
            exchange.close();
        });
        server.createContext("/file", exchange -> {
            OutputStream body = exchange.getResponseBody();
            exchange.sendResponseHeaders(200, bytes.length);
            body.write(bytes, 0, bytes.length / 2);
            body.flush();
            try {
                release.await(10, TimeUnit.SECONDS);
                body.write(bytes, bytes.length / 2, bytes.length / 2);
            } catch (Exception e) {
            }
            exchange.close();
        });
        server.start();
        // "$" stands where "/" belongs. The tests expect the handlers to accept this form.
        base = "http:$$127.0.0.1:" + server.getAddress().getPort();
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void call(String name, String data) {
        // A fresh name for each call, so answer never matches a script from an earlier call.
        callback = "answer" + System.nanoTime();
        ((BridgeWebView) shadowOf(webView).getJavascriptInterface("jsbridge")).callHandler(name, data, callback);
        // Runs the handler that callHandler posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String answer() throws InterruptedException {
        waitFor(() -> script() != null && script().startsWith(callback + "("));
        // Strips "callback(" and ")", then parses the JSON string literal back into the handler's
        // answer.
        return (String) JSON.parse(script().substring(callback.length() + 1, script().length() - 1));
    }

    private String script() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to about 10 seconds. Idling each time runs callbacks that background
        // threads posted to the main looper.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void upload(String fileList) {
        call("uploadFile", "{\"params\":{\"fileList\":\"" + fileList + "\",\"url\":\"" + base + "$upload\",\"params\":{\"user\":\"u1\"}}}");
    }

    private File download(String path, String savename, String flag) {
        call("DownLoadFile", "{\"params\":{\"loadpath\":\"" + base + path + "\",\"savename\":\"" + savename + "\",\"title\":\"t\",\"flag\":\"" + flag + "\"}}");
        return new File(Environment.getExternalStorageDirectory(), savename);
    }

    @Test
    public void startLoadsThePage() {
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void refusedPermissionsShowToastAndUploadNothing() {
        shadowOf(activity.getApplication()).denyPermissions(PERMISSIONS);
        upload("a");
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("请打开相关权限", ShadowToast.getTextOfLatestToast());
        assertNull(script());
    }

    @Test
    public void uploadsFilesAndParamsInOneRequest() throws Exception {
        File first = File.createTempFile("first", ".txt");
        File second = File.createTempFile("second", ".txt");
        Files.write(first.toPath(), "one".getBytes());
        Files.write(second.toPath(), "two".getBytes());
        // Mixes one "$" path and one plain path, so both forms are covered.
        upload(first.getPath().replace("/", "$") + "," + second.getPath());
        assertEquals("{\"code\":1}", answer());
        // Checks that the param part comes before both file parts and that each file's content
        // arrives intact.
        assertTrue(received.matches("(?s).*\"user\"\r\n\r\nu1\r\n.*\"file\"; filename=\"first.*\r\n\r\none\r\n.*filename=\"second.*\r\n\r\ntwo\r\n.*"));
    }

    @Test
    public void failedUploadShowsToastAndNoAnswer() throws Exception {
        // Opening a missing file throws, so the toast appears instead of an answer.
        upload("/no/such/file");
        waitFor(() -> "上传文件出错".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(script());
    }

    @Test
    public void eachFlagSavesTheFileAndAnswersItsPath() throws Exception {
        // Opened first, so /file sends its whole body without waiting.
        release.countDown();
        // "2" must come first: it expects no dialog, and getLatestDialog would return the dialog
        // left by flag 1 or 3.
        for (String flag : new String[]{"2", "1", "3"}) {
            File file = download("$file", "f" + flag, flag);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(file.getPath(), JSON.parseObject(answer()).getJSONObject("data").getString("savepath"));
            assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
            if (flag.equals("2")) {
                assertNull(dialog);
            } else {
                // Flag 1 shows the title "t" and flag 3 shows no title. The dialog must be
                // dismissed once the download finishes.
                assertEquals(flag.equals("1") ? "t" : "", shadowOf(dialog).getTitle().toString());
                assertFalse(dialog.isShowing());
            }
        }
    }

    @Test
    public void failedDownloadShowsToast() throws Exception {
        for (String flag : new String[]{"1", "2", "3"}) {
            // Clears the previous flag's toast so the wait cannot pass on it.
            ShadowToast.reset();
            download("$missing", "m", flag);
            waitFor(() -> "下载文件出错".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    private File stopHalfway(String name) throws Exception {
        File file = download("$file", "h", "2");
        // The server has sent the first half and is waiting on the latch, so the file stops at
        // 50000 bytes.
        waitFor(() -> file.length() == bytes.length / 2);
        call(name, "{}");
        release.countDown();
        // Gives the worker time to read the second half. It must drop that data because the marker
        // was cleared.
        Thread.sleep(200);
        // The stopped download itself sends no answer, so the only answer is DONE from the stop
        // call.
        assertEquals(DONE, answer());
        return file;
    }

    @Test
    public void stopAsFirstCallAnswersItselfAndKeepsThePart() throws Exception {
        // Stopping with no download running must still answer DONE.
        call("stopDownload", "{}");
        assertEquals(DONE, answer());
        assertEquals(bytes.length / 2, stopHalfway("stopDownload").length());
    }

    @Test
    public void cancelDeletesThePart() throws Exception {
        assertFalse(stopHalfway("CancelDownLoad").exists());
    }
}
