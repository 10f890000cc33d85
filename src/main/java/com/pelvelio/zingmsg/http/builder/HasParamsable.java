/*
 * Lets a request builder take parameters, as a whole map or one pair at a time.
 */
package com.pelvelio.zingmsg.http.builder;

import java.util.Map;

public interface HasParamsable
{
    OkHttpRequestBuilder params(Map<String, String> params);
    OkHttpRequestBuilder addParams(String key, String val);
}
