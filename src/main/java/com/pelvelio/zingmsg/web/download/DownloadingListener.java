package com.pelvelio.zingmsg.web.download;

/**
 * Follows a running WebView download (DefaultDownloadImpl).
 */
public interface DownloadingListener {

    /**
     * The download of url has begun; recipient cancels it.
     */
    void onBindService(String url, CancelDownloadRecipient recipient);

    /**
     * loaded bytes of length (length -1 when the server does not say).
     */
    void onProgress(String url, long loaded, long length);
}
