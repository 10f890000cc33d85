/*
 * Reuses the GET builder's url, tag, params, headers and id, but builds the call as a HEAD request
 * through OtherRequest.
 */
package com.pelvelio.zingmsg.http.builder;

import com.pelvelio.zingmsg.http.request.OtherRequest;
import com.pelvelio.zingmsg.http.request.RequestCall;

public class HeadBuilder extends GetBuilder
{
    @Override
    public RequestCall build()
    {
        return new OtherRequest(null, null, "HEAD", url, tag, params, headers,id).build();
    }
}
