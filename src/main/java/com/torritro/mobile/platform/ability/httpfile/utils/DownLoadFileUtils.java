/*
 * Downloads a URL into a file under external storage on a background thread, optionally with a
 * horizontal progress dialog, and reports the saved path or the exception to a listener through a
 * UI executor. The executor is a main-looper handler or the web view's post. The static file field
 * marks the one active download: each worker copies only while file still equals its own target.
 * So stopDownload clears it to halt the copy and suppress the callback, cancleDownload also
 * deletes the partial file, and starting a new download silently ends the previous one.
 */
package com.torritro.mobile.platform.ability.httpfile.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.torritro.mobile.platform.ability.jsbridge.BridgeWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Executor;

public class DownLoadFileUtils {
    // 正在下载的文件，停止或取消时为null
    private static volatile File file;
    /**
     * Shared between the UI thread and the worker. When null, no progress is shown and nothing is
     * dismissed.
     */
    private static ProgressDialog dialog;

    public static void showDownloadProgressDialog(Context context, String loadPath, String savename, String title, HttpCallbackListener listener) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
        dialog = progressDialog;
        // Handler::post serves as the Executor, so the listener runs on the main thread.
        download(new Handler(Looper.getMainLooper())::post, loadPath, savename, listener);
    }

    public static void showUntitledProgressDialog(Context context, String loadPath, String savename, HttpCallbackListener listener) {
        showDownloadProgressDialog(context, loadPath, savename, null, listener);
    }

    /**
     * Clears any dialog left by an earlier download, so this one shows no progress and answers
     * through the view's post.
     */
    public static void Download(BridgeWebView webView, Context context, String loadPath, String savename, HttpCallbackListener listener) {
        dialog = null;
        download(webView::post, loadPath, savename, listener);
    }

    /**
     * Can be called with nothing running. The worker notices the cleared marker after its next
     * read.
     */
    public static void stopDownload(Context context) {
        file = null;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public static void cancleDownload(Context context) {
        // Taken before stopDownload clears the marker; otherwise the partial file's path would be
        // lost.
        File target = file;
        stopDownload(context);
        if (target != null) {
            target.delete();
        }
    }

    private static void download(final Executor ui, final String loadPath, String savename, final HttpCallbackListener listener) {
        String root = Environment.getExternalStorageDirectory().getPath();
        // If savename already contains the storage root, it is used as is; otherwise it is joined
        // to the root. Example: root "/sdcard" and "f2" give "/sdcard/f2".
        final String savePath = savename.contains(root) ? savename : root + File.separator + savename;
        final File target = new File(savePath);
        file = target;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Exception error = null;
                try {
                    URLConnection conn = new URL(loadPath).openConnection();
                    long total = conn.getContentLength();
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        long written = 0;
                        int length;
                        // The marker is checked after each read, so a stopped worker drops the
                        // chunk it just read and the file keeps only the earlier bytes.
                        while ((length = in.read(buffer)) != -1 && file == target) {
                            out.write(buffer, 0, length);
                            written += length;
                            if (dialog != null && total > 0) {
                                // Computed in long to avoid overflow. Example: 50000 of 100000
                                // bytes gives 50.
                                dialog.setProgress((int) (written * 100 / total));
                            }
                        }
                    }
                } catch (Exception e) {
                    error = e;
                }
                // Stopped, cancelled or replaced downloads report nothing.
                if (file != target) {
                    return;
                }
                stopDownload(null);
                final Exception e = error;
                ui.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (e == null) {
                            listener.onSucess(savePath);
                        } else {
                            listener.onError(e);
                        }
                    }
                });
            }
        }).start();
    }
}
