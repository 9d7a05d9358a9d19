/*
 * Callbacks for download progress as a percentage, download completion and unzip completion.
 */
package com.miletor.fr;

public interface DownloadAndUnzipListener {
    void progress(int percentage);
    void downloadedCompleted();
    void unzippingCompleted();
}
