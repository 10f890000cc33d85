/*
 * Builds POST requests with one string body; a media type set here decides whether the body is
 * encoded here or left to OtherRequest.
 */
package com.pelvelio.zingmsg.http.builder;

import com.pelvelio.zingmsg.http.request.OtherRequest;
import com.pelvelio.zingmsg.http.request.RequestCall;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * POST of one string body of the given media type (plain text when none is set).
 */
public class PostStringBuilder extends OkHttpRequestBuilder<PostStringBuilder> {
    private String content;
    private MediaType mediaType;

    public PostStringBuilder content(String content) {
        this.content = content;
        return this;
    }

    public PostStringBuilder mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    @Override
    protected RequestCall build(Map<String, String> sendHeaders) {
        // Without a media type the body stays null and the raw content is passed on, so
        // OtherRequest wraps it as text/plain in UTF-8; with one, the content is encoded here.
        RequestBody body = mediaType == null ? null : RequestBody.create(mediaType, content);
        return new OtherRequest(body, content, "POST", url, tag, params, sendHeaders, id).build();
    }
}
