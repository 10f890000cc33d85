/*
 * Holds every part of one request and turns it into an okhttp Request on demand. RequestCall calls
 * generateRequest each time it runs, so the Request is rebuilt from these fields on each call. The
 * body comes from requestBody, or from content, or is absent, and only the last case puts params
 * in the url.
 */
package com.pelvelio.zingmsg.http.request;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * One request of any method. Without a body (requestBody, or content sent as plain text) the
 * params go into the query string; with a body they are already in it.
 */
public class OtherRequest {
    /**
     * The charset is stated so the content is encoded as UTF-8.
     */
    private static final MediaType TEXT_PLAIN = MediaType.parse("text/plain;charset=utf-8");

    private final RequestBody requestBody;
    private final String content;
    private final String method;
    private final String url;
    private final Object tag;
    private final Map<String, String> params;
    private final Map<String, String> headers;
    private final int id;

    public OtherRequest(RequestBody requestBody, String content, String method, String url, Object tag,
                        Map<String, String> params, Map<String, String> headers, int id) {
        this.requestBody = requestBody;
        this.content = content;
        this.method = method;
        this.url = url;
        this.tag = tag;
        this.params = params;
        this.headers = headers;
        this.id = id;
    }

    public RequestCall build() {
        return new RequestCall(this);
    }

    public int getId() {
        return id;
    }

    public Request generateRequest() {
        RequestBody body = requestBody;
        // A raw content string gets a body only when no prepared body was given.
        if (body == null && content != null) {
            body = RequestBody.create(TEXT_PLAIN, content);
        }
        // HttpUrl.get throws IllegalArgumentException for a url that is not a well-formed http or
        // https url.
        HttpUrl httpUrl = HttpUrl.get(url);
        if (body == null && params != null) {
            HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
            for (Object key : params.keySet()) {
                urlBuilder.addQueryParameter(String.valueOf(key), String.valueOf(params.get(key)));
            }
            httpUrl = urlBuilder.build();
        }
        Request.Builder builder = new Request.Builder().url(httpUrl).tag(tag);
        if (headers != null) {
            for (Object key : headers.keySet()) {
                // header replaces an earlier value of the same name, so each name is sent once.
                builder.header(String.valueOf(key), String.valueOf(headers.get(key)));
            }
        }
        // okhttp's method check throws for a POST without a body and for a GET with one.
        return builder.method(method, body).build();
    }
}
