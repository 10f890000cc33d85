/*
 * Builds POST requests whose body is made here and passed to OtherRequest, so params travel in the
 * body, never in the query string. With no files the params become a url-encoded form. Once
 * addFile has been called, the params and every file go into one multipart/form-data body. Each
 * file is read fully into memory when build runs, not when the request is sent.
 */
package com.pelvelio.zingmsg.http.builder;

import com.pelvelio.zingmsg.http.request.OtherRequest;
import com.pelvelio.zingmsg.http.request.RequestCall;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.BufferedSource;
import okio.Okio;

/**
 * POST of a form: url-encoded, or multipart once a file is added.
 */
public class PostFormBuilder extends OkHttpRequestBuilder<PostFormBuilder> implements HasParamsable {
    /**
     * Each entry is {part name, file name, File}, cast back by position in build.
     */
    private final List<Object[]> files = new ArrayList<>();

    public PostFormBuilder addFile(String name, String filename, File file) {
        files.add(new Object[]{name, filename, file});
        return this;
    }

    @Override
    public PostFormBuilder params(Map<String, String> params) {
        this.params = params;
        return this;
    }

    @Override
    public PostFormBuilder addParams(String key, String val) {
        if (params == null) {
            params = new LinkedHashMap<>();
        }
        params.put(key, val);
        return this;
    }

    @Override
    protected RequestCall build(Map<String, String> sendHeaders) {
        RequestBody body;
        // Only whether files were added decides the encoding; the params do not.
        if (files.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            if (params != null) {
                for (Object key : params.keySet()) {
                    // String.valueOf turns a null value into the text "null" instead of skipping
                    // the field.
                    form.add(String.valueOf(key), String.valueOf(params.get(key)));
                }
            }
            body = form.build();
        } else {
            MultipartBody.Builder multi = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (params != null) {
                for (Object key : params.keySet()) {
                    multi.addFormDataPart(String.valueOf(key), String.valueOf(params.get(key)));
                }
            }
            for (Object[] f : files) {
                String filename = (String) f[1];
                // The content type is guessed from the file name's extension through the JDK's
                // file name map; an extension it does not know gives null and falls back to
                // application/octet-stream.
                String type = URLConnection.getFileNameMap().getContentTypeFor(filename);
                MediaType mediaType = MediaType.parse(type == null ? "application/octet-stream" : type);
                // read now: a file that grows before the send (the log logback writes) goes as it was
                try (BufferedSource source = Okio.buffer(Okio.source((File) f[2]))) {
                    // readByteString loads the whole file into the heap, so a large file costs its
                    // full size in memory.
                    multi.addFormDataPart((String) f[0], filename, RequestBody.create(mediaType, source.readByteString()));
                } catch (IOException e) {
                    // An unreadable file makes build() throw an unchecked exception instead of
                    // returning a request.
                    throw new UncheckedIOException(e);
                }
            }
            body = multi.build();
        }
        // params are passed along, but OtherRequest leaves them out of the url because the body is
        // not null.
        return new OtherRequest(body, null, "POST", url, tag, params, sendHeaders, id).build();
    }
}
