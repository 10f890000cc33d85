/*
 * Turns the string result of an image upload into an RxBus event. On success the event carries the
 * server response and jsPara, and on failure it carries an error marker. Callers set rx_evt to
 * choose the event code or to stop posting.
 */
package com.pelvelio.zingmsg.http.callback;

import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.rxbus2.RxBus;
import com.pelvelio.zingmsg.evt.EventEntity;
import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.service.ServiceConstants;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Request;

public class ImgStrCallback extends StringCallback {
	public static final String TAG = "ImgStrCallback";
	
	public LocalMedia media;
	/**
	 * Replaced by ACTION_UPLOAD_IMG_FINISH on the first callback if zero or negative, including
	 * the default -1, and the field keeps that value afterwards.
	 */
	public int rx_evt = -1;
	/**
	 * Handed back unchanged under the jsPara key of the success event.
	 */
	public String jsPara;

    @Override
    public void onBefore(Request request, int id)
    {
    }

    @Override
    public void onAfter(int id)
    {
    }

    @Override
    public void inProgress(float progress, long total, int id)
    {
    }

    @Override
    public void onError(Call call, Exception e, int id)
    {
		LogUtil.error(e, TAG);
		// The failure event carries only error=http, and the exception goes only to the log.
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("error", "http");
		// -10000 suppresses the event; a non-positive id falls back to the default event
		if ( rx_evt!=ServiceConstants.ACTION_NO_EVT) {
			if (rx_evt<=0) {
				rx_evt = ServiceConstants.ACTION_UPLOAD_IMG_FINISH;
			}
			EventEntity evt =  new EventEntity(rx_evt, map, 10);
			RxBus.getDefault().post(evt);
		}
    }

    @Override
    public void onResponse(String response, int id)
    {
        LogUtil.debug("imgStrCallback onResponse complete " + response, TAG);
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("servRet", response);
		// If jsPara was never set, this key maps to null.
		map.put("jsPara", this.jsPara);
		if ( rx_evt!=ServiceConstants.ACTION_NO_EVT) {
			if (rx_evt<=0) {
				rx_evt = ServiceConstants.ACTION_UPLOAD_IMG_FINISH;
			}
			EventEntity evt =  new EventEntity(rx_evt, map, 10);
			RxBus.getDefault().post(evt);
		}
    }

}
