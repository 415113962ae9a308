// Stand-in for ThinDownloadManager's listener (com.thin.downloadmanager.DownloadStatusListener).
package com.thin.downloadmanager;

/**
 * Callbacks that one download reports by its id.
 */
public interface DownloadStatusListener {
    void onDownloadComplete(int id);

    void onDownloadFailed(int id, int errorCode, String errorMessage);

    void onProgress(int id, long totalBytes, int progress);
}
