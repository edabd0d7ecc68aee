/*
 * Sends one multipart/form-data POST on a background thread. Each params entry becomes a text
 * field, and each comma-separated path in fileList becomes a "file" part. The response body goes
 * to the bridge callback on the main thread; if anything fails, only a toast is shown. part frames
 * a single field, and read drains a stream into memory.
 */
package com.torritro.mobile.platform.ability.httpfile.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.torritro.mobile.platform.ability.jsbridge.CallBackFunction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileUploader {
    /**
     * Fixed delimiter, so it must not occur inside any field or file content.
     */
    private static final String BOUNDARY = "----FileUploaderBoundary";

    // 一次上传fileList中的文件（逗号分隔）和params
    public static void uploadFile(final Context context, final String fileList, final String url, final JSONObject params, final CallBackFunction callBackFunction) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String answer = null;
                try {
                    URLConnection connection = new URL(url).openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                    OutputStream out = connection.getOutputStream();
                    if (params != null) {
                        // Params are written before any file part, in the key order of the
                        // JSONObject.
                        for (String key : params.keySet()) {
                            part(out, "name=\"" + key + "\"", params.getString(key).getBytes("UTF-8"));
                        }
                    }
                    // split drops trailing empty entries, but an empty middle entry such as "a,,b"
                    // becomes a missing file and fails the whole upload.
                    for (String path : fileList.split(",")) {
                        File file = new File(path);
                        // Each file is read fully into memory before it is written.
                        part(out, "name=\"file\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream", read(new FileInputStream(file)));
                    }
                    // The closing delimiter has two trailing dashes. Reading the input stream next
                    // sends the request and waits for the reply.
                    out.write(("--" + BOUNDARY + "--\r\n").getBytes());
                    answer = new String(read(connection.getInputStream()), "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Stays null after any exception, which selects the toast instead of the callback.
                final String reply = answer;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (reply != null) {
                            callBackFunction.onCallBack(reply);
                        } else {
                            Toast.makeText(context, "上传文件出错", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Example: key "user" with value "u1" is written as the boundary line, then
     * Content-Disposition: form-data; name="user", a blank line, then u1 and CRLF.
     */
    private static void part(OutputStream out, String disposition, byte[] content) throws IOException {
        out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; " + disposition + "\r\n\r\n").getBytes("UTF-8"));
        out.write(content);
        out.write("\r\n".getBytes());
    }

    /**
     * Closes the input once it reaches end of stream; on an exception the stream stays open.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        in.close();
        return out.toByteArray();
    }
}
