package com.pelvelio.zingmsg.web.download;

/**
 * The screen's say in a WebView download (DefaultDownloadImpl): its start and its end.
 */
public interface DownloadListener {

    /**
     * Before the download; true when the caller takes the download over, so nothing is fetched.
     */
    boolean onStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);

    /**
     * After the download: the saved file's path, or null and the error.
     */
    void onResult(String path, String url, Throwable e);
}
