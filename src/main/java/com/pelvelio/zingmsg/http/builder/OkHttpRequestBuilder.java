package com.pelvelio.zingmsg.http.builder;

import com.pelvelio.zingmsg.http.request.RequestCall;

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
        return (T) this;
    }

    public T headers(Map<String, String> headers) {
        this.headers = headers;
        return (T) this;
    }

    public RequestCall build() {
        String token = loginToken();
        if (StringUtils.isEmpty(token)) {
            return build(headers);
        }
        Map<String, String> sendHeaders = new LinkedHashMap<>();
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
        // AppData.getInstance().getToken(); AppData is not in the build yet, so it is looked up
        // by name until it is.
        try {
            Class<?> appData = Class.forName("com.pelvelio.zingmsg.ui.AppData");
            Object app = appData.getMethod("getInstance").invoke(null);
            return app == null ? null : (String) appData.getMethod("getToken").invoke(app);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
