/*
 * Sends two reports to the server: an acknowledgement that an alert arrived, and the device's push
 * id with its ROM type. Each builds a small string map, turns it into JSON, encodes it with
 * JSONU.json2pb and posts it under a single "msg" field through OkHttpUtils. Requests run
 * asynchronously and the callbacks mostly log. A successful push id upload is saved locally so the
 * same id is not sent again.
 */
package com.pelvelio.zingmsg.http;

import android.content.Context;
import android.text.TextUtils;

import com.pelvelio.zingmsg.exception.RetInfo;
import com.pelvelio.zingmsg.http.callback.StringCallback;
import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.tools.Constants;
import com.pelvelio.zingmsg.tools.JSONU;
import com.pelvelio.zingmsg.tools.RomUtils;
import com.pelvelio.zingmsg.tools.UidUtil;
import com.pelvelio.zingmsg.tools.ZUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

import org.apache.commons.lang3.StringUtils;

public class ZingApi {
    private static final String TAG = "ZingApi";

    /**
     * Reports alertId as received, sending the server timestamp as t, the phone as c and the alert
     * id as aid. useMcb picks WX_APP_MCB_URL over WX_APP_MCBT_URL. Encoding errors are thrown to
     * the caller, while network errors only reach onError.
     */
    public static void sendSyncOK(String alertId,Context context,String phone,boolean useMcb) throws Exception {
        Map<String, String> postParas = new HashMap<String, String>();
        String updValTimeStr = UidUtil.getServTimestamp(context);
        // An empty phone falls back to the value stored under PHONE_KEY.
        if(StringUtils.isEmpty(phone)){
            phone =  ZUtil.getString(context,"PHONE_KEY");
            LogUtil.debug("sendSyncOK c " + phone,TAG);
        }
        postParas.put("t", updValTimeStr);
        postParas.put("c", phone);
        postParas.put("aid", alertId);

        String json = JSONU.toJsonStr(postParas);
        String postMsg = JSONU.json2pb(json);
        // The map is reused for the body, so the posted JSON carries only the encoded msg and
        // never the plain t, c and aid fields.
        postParas.clear();
        postParas.put("msg", postMsg);

        String url = useMcb?Constants.WX_APP_MCB_URL:Constants.WX_APP_MCBT_URL;
        OkHttpUtils
                .postString()
                .url(url)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(JSONU.toJsonStr(postParas))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LogUtil.error("Exception sendSyncOK onError " + LogUtil.fmtErr(e), TAG);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        LogUtil.error("sendSyncOK response:" + response, TAG);
                    }
                });
    }

    /**
     * Returns null for a null or empty map; otherwise returns the map as JSON, encoded with
     * JSONU.json2pb.
     */
    public static String getPostStr(Map<String, String> postParas) throws Exception {
        if (postParas != null && postParas.size() > 0) {
            String json = JSONU.toJsonStr(postParas);
            return JSONU.json2pb(json);
        }
        return null;
    }

    /**
     * Uploads pushId with its ROM type unless the same id was already accepted; a blank or
     * whitespace-only id is logged and ignored.
     */
    public static void uppdatePushId(final String pushId,final String romType, final Context context) {
        if (TextUtils.isEmpty(pushId) || TextUtils.isEmpty(pushId.trim())) {
            LogUtil.error("uppdatePushId null pushId " + romType, TAG);
            return;
        }
        try {
            String hasUpdatePushId = ZUtil.getHasUpdatePushId();
            // Skips only when a saved id exists and equals pushId. Saved "abc" with pushId "abc"
            // returns here, while no saved id, or saved "abc" with pushId "xyz", goes on to
            // upload.
            if(!(TextUtils.isEmpty(hasUpdatePushId) || !pushId.equals(hasUpdatePushId))){ //等于本地已上传的跳过；
                return;
            }

            String postMsg = getPostStr(new HashMap<String, String>(){
                {
                    String rt = romType;
                    // An empty romType is replaced by the type detected from the context.
                    if(TextUtils.isEmpty(rt)){
                        rt = RomUtils.getRomType(context);
                    }
                    put("rt", rt);
                    put("pt", pushId);
                }
            });

            OkHttpUtils
                    .post()
                    .url(Constants.WX_APP_DEV_INFO_URL)
                    .params(new HashMap<String, String>(){
                        {
                            put("msg", postMsg);
                        }
                    })
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            LogUtil.error("Exception uppdatePushId onError " + LogUtil.fmtErr(e), TAG);
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            LogUtil.debug("uppdatePushId response:" + response,TAG);

                            if(StringUtils.isNotEmpty(response)){
                                try {
                                    RetInfo retInfo = JSONU.str2Obj(response,RetInfo.class);
                                    // Only a reply with code 1 saves the id. Any other reply or a
                                    // parse failure leaves it unsaved, so the next call uploads
                                    // again.
                                    if(retInfo != null
                                            && retInfo.getCode() == 1){
                                        ZUtil.savaHasUpdatePushId(pushId);
                                    }
                                } catch (Exception e){
                                    LogUtil.error(e,TAG);
                                }
                            }
                        }
                    });

        } catch (Exception e) {
            LogUtil.error(e, TAG);
        }
    }
}
