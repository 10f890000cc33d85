/*
 * Runs an OtherRequest on the shared OkHttpClient in three ways: synchronously returning the
 * Response, synchronously saving the body to a file, or queued with a Callback. The queued path
 * wraps any request body to report upload progress, posts onBefore, then enqueues the call. Each
 * result, error and progress step is posted through a Handler on the main looper, so Callback
 * methods run on the main thread in the order posted. Only parseNetworkResponse runs on okhttp's
 * thread.
 */
package com.pelvelio.zingmsg.http.request;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelvelio.zingmsg.http.OkHttpUtils;
import com.pelvelio.zingmsg.http.callback.Callback;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Runs a built request: at once on the calling thread (execute, executeToFile) or queued, with
 * every Callback method delivered on the main looper.
 */
public class RequestCall {
    private static final String TAG = "RequestCall";

    private final OtherRequest okHttpRequest;

    public RequestCall(OtherRequest request) {
        this.okHttpRequest = request;
    }

    /**
     * The caller owns the returned Response and must close it; an error status comes back as a
     * Response, not as an exception.
     */
    public Response execute() throws IOException {
        return OkHttpUtils.getOkHttpClient().newCall(okHttpRequest.generateRequest()).execute();
    }

    public void execute(final Callback callback) {
        final int id = okHttpRequest.getId();
        // One Handler per call, bound to the main looper, so the call can be started from any
        // thread.
        final Handler main = new Handler(Looper.getMainLooper());
        Request request = okHttpRequest.generateRequest();
        if (request.body() != null) {
            // Only a request with a body gets the progress wrapper, so a GET reports no progress.
            request = request.newBuilder().method(request.method(), progressBody(request.body(), callback, id, main)).build();
        }
        final Request sent = request;
        // Posted before enqueue, so onBefore runs ahead of every progress, response or error task
        // posted later on the same looper.
        main.post(() -> callback.onBefore(sent, id));
        OkHttpUtils.getOkHttpClient().newCall(sent).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(main, callback, call, e, null, id);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-2xx status becomes an IOException naming the code, e.g. 404 gives
                    // "request failed, response code: 404", and the body is not parsed.
                    if (!response.isSuccessful()) {
                        deliver(main, callback, call, new IOException("request failed, response code: " + response.code()), null, id);
                    } else {
                        deliver(main, callback, call, null, callback.parseNetworkResponse(response, id), id);
                    }
                } catch (Exception e) {
                    // Also catches what parseNetworkResponse throws, so a parse failure reaches
                    // onError.
                    deliver(main, callback, call, e, null, id);
                } finally {
                    // The response is closed once parsing returns, so parseNetworkResponse must
                    // read all it needs before returning.
                    response.close();
                }
            }
        });
    }

    private static void deliver(Handler main, final Callback callback, final Call call, final Exception e,
                                final Object result, final int id) {
        main.post(() -> {
            if (e != null) {
                callback.onError(call, e, id);
            } else {
                callback.onResponse(result, id);
            }
            // onAfter runs in the same posted task, right after onError or onResponse.
            callback.onAfter(id);
        });
    }

    /** Reports the bytes of the request body written so far through inProgress. */
    private static RequestBody progressBody(final RequestBody body, final Callback callback, final int id, final Handler main) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // contentLength is -1 when unknown; the total > 0 check below then keeps progress
                // at 0.
                final long total = contentLength();
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    long written;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        // e.g. writes of 4096, 4096 and 1808 bytes toward a total of 10000 report
                        // 0.4096, 0.8192, then 1.0.
                        written += byteCount;
                        final float progress = total > 0 ? written * 1.0f / total : 0f;
                        // Each write posts one task to the main thread, so a large body posts many
                        // progress updates.
                        main.post(() -> callback.inProgress(progress, total, id));
                    }
                });
                body.writeTo(counting);
                // Pushes what the counting buffer still holds into the real sink; without it the
                // tail of the body would stay buffered and never be sent or counted.
                counting.flush();
            }
        };
    }

    /**
     * Downloads the body into dir/name. Returns the file, or null when the request fails or the
     * server answers with an error status.
     */
    public File executeToFile(String dir, String name) {
        // try-with-resources closes the response on every path, including the early return on an
        // error status.
        try (Response response = execute()) {
            if (!response.isSuccessful()) {
                Log.e(TAG, "executeToFile " + response.request().url() + " code " + response.code());
                return null;
            }
            File folder = new File(dir);
            // The result of mkdirs is not checked; if the folder cannot be made, opening the sink
            // throws and the method returns null.
            folder.mkdirs();
            File file = new File(folder, name);
            try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                // writeAll streams the body to disk without holding it all in memory, and a file
                // with the same name is overwritten.
                sink.writeAll(response.body().source());
            }
            return file;
        } catch (IOException e) {
            Log.e(TAG, "executeToFile " + dir + "/" + name, e);
            return null;
        }
    }
}
