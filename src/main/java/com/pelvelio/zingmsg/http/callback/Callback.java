package com.pelvelio.zingmsg.http.callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Receives the result of RequestCall.execute(Callback), on the main looper. parseNetworkResponse
 * turns a successful response into T on the network thread; an error status, a failed request or
 * a parse error goes to onError. onAfter follows either.
 */
public abstract class Callback<T> {

    /**
     * Posted before the call is queued, so it runs before any other callback of the same request.
     */
    public void onBefore(Request request, int id) {
    }

    public void onAfter(int id) {
    }

    /**
     * progress is bytes written divided by total, from 0 to 1. It stays 0 when the length is
     * unknown.
     */
    public void inProgress(float progress, long total, int id) {
    }

    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
