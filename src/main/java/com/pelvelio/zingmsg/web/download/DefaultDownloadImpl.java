/*
 * Handles a download the WebView passes on. The screen may take it over in onStart; otherwise the
 * file is fetched with OkHttp on the thread pool into FileHub.DOWNLOAD_FILE_PATH, under a name
 * guessed from the URL, the content disposition and the MIME type. Progress and the result are
 * posted through mainHandler, so both listeners run on the main thread. The cancelled flag is
 * shared by the caller's thread, cancelDownload and the worker; it is reset at each start and
 * checked once per buffer read.
 */
package com.pelvelio.zingmsg.web.download;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.pelvelio.zingmsg.http.OkHttpUtils;
import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.task.ThreadPool;
import com.pelvelio.zingmsg.tools.FileHub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import okhttp3.Response;

/**
 * The WebView's download listener: fetches the file the page links to into
 * FileHub.DOWNLOAD_FILE_PATH and tells the screen through its two listeners (on the main thread).
 */
public class DefaultDownloadImpl implements android.webkit.DownloadListener, CancelDownloadRecipient {

    private static final String TAG = "DefaultDownloadImpl";

    /**
     * Weak, so a pending download does not hold a closed screen; once the reference is cleared,
     * onDownloadStart ignores new downloads.
     */
    private final WeakReference<Activity> activity;
    private final DownloadListener downloadListener;
    private final DownloadingListener downloadingListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * volatile because cancelDownload writes it on the caller's thread while the worker reads it
     * inside download's loop.
     */
    private volatile boolean cancelled;

    private DefaultDownloadImpl(Activity activity, DownloadListener downloadListener, DownloadingListener downloadingListener) {
        this.activity = new WeakReference<>(activity);
        this.downloadListener = downloadListener;
        this.downloadingListener = downloadingListener;
    }

    public static DefaultDownloadImpl create(Activity activity, WebView webView, DownloadListener downloadListener, DownloadingListener downloadingListener) {
        return new DefaultDownloadImpl(activity, downloadListener, downloadingListener);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        LogUtil.debug("onDownloadStart " + url + " " + mimetype + " " + contentLength, TAG);
        // The screen is gone: nothing is fetched and no listener is called.
        if (activity.get() == null) {
            return;
        }
        if (downloadListener != null && downloadListener.onStart(url, userAgent, contentDisposition, mimetype, contentLength)) {
            return;
        }
        // Reset before the recipient is handed out, so a cancel left from an earlier download does
        // not stop this one.
        cancelled = false;
        if (downloadingListener != null) {
            downloadingListener.onBindService(url, this);
        }
        // A file of the same name already in the folder is overwritten by FileOutputStream.
        final File target = new File(FileHub.DOWNLOAD_FILE_PATH, URLUtil.guessFileName(url, contentDisposition, mimetype));
        ThreadPool.go(new Runnable() {
            @Override
            public void run() {
                // Any failure, cancel included, deletes the partial file and reaches onResult as a
                // null path with the error.
                Throwable err = null;
                try {
                    download(url, target);
                } catch (Throwable e) {
                    LogUtil.error("download fail " + url + " " + e, TAG);
                    target.delete();
                    err = e;
                }
                final Throwable fErr = err;
                // Posted whatever the outcome, so onResult is called once for each download that
                // was fetched.
                mainHandler.post(() -> {
                    if (downloadListener != null) {
                        downloadListener.onResult(fErr == null ? target.getAbsolutePath() : null, url, fErr);
                    }
                });
            }
        });
    }

    private void download(final String url, File target) throws Exception {
        Response response = OkHttpUtils.get().url(url).build().execute();
        try {
            // A status outside 2xx becomes an IOException, for example "download http 404", and is
            // handled like any other failure in run.
            if (response == null || !response.isSuccessful()) {
                throw new IOException("download http " + (response == null ? "null" : response.code()));
            }
            // contentLength is -1 when the server sends no length; it is passed to onProgress
            // unchanged.
            final long length = response.body().contentLength();
            // Creates the download folder on first use; without it FileOutputStream could not open
            // the file.
            target.getParentFile().mkdirs();
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[8192];
                long loaded = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    // Checked after each read, so a cancel stops the download within one more
                    // buffer of up to 8192 bytes, and the bytes of that read are not written.
                    if (cancelled) {
                        throw new IOException("download cancelled");
                    }
                    out.write(buf, 0, n);
                    loaded += n;
                    // Copied to a final local for the lambda; one progress message is posted per
                    // read, so a 20000-byte body read in full 8192-byte chunks reports 8192, 16384
                    // and then 20000.
                    final long fLoaded = loaded;
                    if (downloadingListener != null) {
                        mainHandler.post(() -> downloadingListener.onProgress(url, fLoaded, length));
                    }
                }
            }
        } finally {
            // The response is closed whether the copy finished, failed or was cancelled.
            if (response != null) {
                response.close();
            }
        }
    }

    @Override
    public void cancelDownload() {
        // Only sets the flag: the worker sees it at its next read, and its failure path deletes
        // the file and reports the error.
        cancelled = true;
    }
}
