// Stand-in for the Qiniu SDK's UploadManager (com.qiniu.android.storage.UploadManager). The real SDK
// reaches Qiniu's own hosts; this one POSTs the bytes, with the upload token, to the URL in the
// system property pretz.upload, and hands complete() the key from the JSON answer on the main thread.
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;

public class UploadManager {
    private final Handler main = new Handler(Looper.getMainLooper());

    public void put(String filePath, String key, String token, UpCompletionHandler handler, Object options) {
        try {
            put(Files.readAllBytes(new File(filePath).toPath()), key, token, handler, options);
        } catch (Exception e) {
            done(handler, key, new ResponseInfo(-1, e.toString()), null);
        }
    }

    /**
     * The options argument is ignored, so no MIME type, progress or cancel signal from the Qiniu
     * SDK's UploadOptions takes effect.
     */
    public void put(final byte[] data, final String key, final String token, final UpCompletionHandler handler,
                    Object options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(
                            System.getProperty("pretz.upload", "https://upload.qiniu.com/")).openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Authorization", "UpToken " + token);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(data);
                    }
                    int status = connection.getResponseCode();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                        if (in != null) for (int b; (b = in.read()) >= 0; ) body.write(b);
                    }
                    JSONObject answer = status == 200 ? new JSONObject(body.toString("UTF-8")) : null;
                    done(handler, answer != null ? answer.optString("key", key) : key,
                            new ResponseInfo(status, status == 200 ? null : body.toString("UTF-8")), answer);
                } catch (Exception e) {
                    done(handler, key, new ResponseInfo(-1, e.toString()), null);
                }
            }
        }).start();
    }

    private void done(final UpCompletionHandler handler, final String key, final ResponseInfo info,
                      final JSONObject answer) {
        main.post(new Runnable() {
            @Override
            public void run() {
                handler.complete(key, info, answer);
            }
        });
    }
}
