package com.pelvelio.zingmsg.http.builder;

import com.pelvelio.zingmsg.http.request.RequestCall;
import com.pelvelio.zingmsg.ui.AppData;

import org.apache.commons.lang3.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Common part of the request builders: url and headers. build() sends the login token as
 * Authorization (a header given by the caller wins), buildNoAuth() sends the headers as given.
 */
public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder> {
    protected String url;
    protected Object tag;
    protected Map<String, String> headers;
    protected Map<String, String> params;
    protected int id;

    public T url(String url) {
        this.url = url;
        // Unchecked cast: T is the concrete builder, so chained calls keep the subclass type.
        return (T) this;
    }

    public T headers(Map<String, String> headers) {
        this.headers = headers;
        return (T) this;
    }

    public RequestCall build() {
        // With no AppData or an empty token, the caller's headers go as given.
        String token = loginToken();
        if (StringUtils.isEmpty(token)) {
            return build(headers);
        }
        Map<String, String> sendHeaders = new LinkedHashMap<>();
        // Put first so that putAll lets a caller's Authorization header replace the token.
        // LinkedHashMap keeps header order.
        sendHeaders.put("Authorization", token);
        if (headers != null) {
            sendHeaders.putAll(headers);
        }
        return build(sendHeaders);
    }

    public RequestCall buildNoAuth() {
        return build(headers);
    }

    protected abstract RequestCall build(Map<String, String> sendHeaders);

    private static String loginToken() {
        AppData app = AppData.getInstance();
        return app == null ? null : app.getToken();
    }
}
