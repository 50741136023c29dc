/*
 * Callback receiving a total byte count and the current byte count.
 */
package com.selbero.azimov.interfaces;

public interface OnFileDownloadingListener {
    void onFileDownloading(long totalFileBytes, long totalFileBytesCurrentLength);
}
