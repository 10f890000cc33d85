package com.pelvelio.zingmsg.http.callback;

import okhttp3.Response;

/**
 * Hands the response body on as a string.
 */
public abstract class StringCallback extends Callback<String> {

    @Override
    public String parseNetworkResponse(Response response, int id) throws Exception {
        // Reads the whole body into memory; RequestCall closes the response afterwards.
        return response.body().string();
    }
}
