package com.pelvelio.zingmsg.http;

import com.pelvelio.zingmsg.http.builder.GetBuilder;
import com.pelvelio.zingmsg.http.builder.PostFormBuilder;
import com.pelvelio.zingmsg.http.builder.PostStringBuilder;

import okhttp3.OkHttpClient;

/**
 * Entry point of the app's HTTP client: one shared OkHttpClient, a new builder per request.
 */
public class OkHttpUtils {

    /**
     * One client for every request, so they share its connection pool and dispatcher. RxWebSocket
     * builds its own client.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static OkHttpClient getOkHttpClient() {
        return CLIENT;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    public static PostStringBuilder postString() {
        return new PostStringBuilder();
    }
}
