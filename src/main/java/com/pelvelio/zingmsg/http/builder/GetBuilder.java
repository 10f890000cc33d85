/*
 * Builds GET requests: params gathered here reach OtherRequest with no body, so generateRequest
 * appends them to the url's query string.
 */
package com.pelvelio.zingmsg.http.builder;

import com.pelvelio.zingmsg.http.request.OtherRequest;
import com.pelvelio.zingmsg.http.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * GET: params go into the query string.
 */
public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> implements HasParamsable {

    @Override
    protected RequestCall build(Map<String, String> sendHeaders) {
        // A null body and null content select the query-string branch in OtherRequest.
        return new OtherRequest(null, null, "GET", url, tag, params, sendHeaders, id).build();
    }

    @Override
    public GetBuilder params(Map<String, String> params) {
        // Replaces any map built by addParams; a later addParams then writes into the caller's
        // map.
        this.params = params;
        return this;
    }

    @Override
    public GetBuilder addParams(String key, String val) {
        if (params == null) {
            // LinkedHashMap keeps insertion order, so query parameters appear in the order they
            // were added.
            params = new LinkedHashMap<>();
        }
        params.put(key, val);
        return this;
    }
}
