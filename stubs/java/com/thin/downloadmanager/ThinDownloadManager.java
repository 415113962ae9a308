// Stand-in for ThinDownloadManager (com.thin.downloadmanager.ThinDownloadManager): downloads each
// request's URL to its destination on a worker thread; progress, completion and failure reach the
// listener on the main thread.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Each add() starts its own thread, with no dispatcher pool or request queue as in the library.
 */
public class ThinDownloadManager {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Thread> workers = new ArrayList<>();
    private volatile boolean cancelled;
    private int nextId = 1;

    public int add(final DownloadRequest request) {
        final int id = nextId++;
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                download(id, request);
            }
        });
        workers.add(worker);
        worker.start();
        return id;
    }

    public void cancelAll() {
        // The flag is never cleared, so downloads added after cancelAll() stop at their first
        // chunk and never report completion; the library's cancelAll() cancels only the requests
        // pending at the time.
        cancelled = true;
        for (Thread worker : workers) worker.interrupt();
    }

    /** Stops its workers; the manager is done with. */
    public void release() {
        cancelAll();
    }

    private void download(final int id, final DownloadRequest request) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
            if (connection.getResponseCode() != 200) {
                fail(id, request, connection.getResponseCode(), "HTTP " + connection.getResponseCode());
                return;
            }
            final long total = connection.getContentLengthLong();
            long done = 0;
            int lastPercent = -1;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(request.destination.getPath())) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelled) return;
                    out.write(buffer, 0, n);
                    done += n;
                    final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                request.listener.onProgress(id, total, percent);
                            }
                        });
                    }
                }
            }
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) request.listener.onDownloadComplete(id);
                }
            });
        } catch (Exception e) {
            if (!cancelled) fail(id, request, 0, e.toString());
        }
    }

    private void fail(final int id, final DownloadRequest request, final int code, final String message) {
        main.post(new Runnable() {
            @Override
            public void run() {
                request.listener.onDownloadFailed(id, code, message);
            }
        });
    }
}
