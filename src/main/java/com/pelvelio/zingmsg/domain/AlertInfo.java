/*
 * Parses an alert from a positional string array. An optional encoded payload can override the
 * target type and supply a server timestamp; when it gives none, a local receive time is used
 * instead.
 */
package com.pelvelio.zingmsg.domain;

import android.text.TextUtils;

import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.tools.JSONU;

import java.util.Map;

public class AlertInfo {

    public String status;
    public String alertId;
    public String tarType;
    public String tarId;
    public String content;
    public String title;
    public String appurl;

    public String pb;
    public Map<String, String> pbMap;

    public long _ts = -1;
    public long _ts_local = -1;

    /**
     * Slot 0 is not read. Slots 1 to 7 fill status through appurl in order, turning an empty value
     * into "" and leaving a field null when the array is too short. For example, a five-element
     * array sets only status, alertId, tarType and tarId.
     */
    public AlertInfo(String[] msgArr) {
        if (msgArr != null && msgArr.length > 0) {
            if (msgArr.length >= 2) {
                this.status = TextUtils.isEmpty(msgArr[1]) ? "" : msgArr[1];
            }
            if (msgArr.length >= 3) {
                this.alertId = TextUtils.isEmpty(msgArr[2]) ? "" : msgArr[2];
            }
            if (msgArr.length >= 4) {
                this.tarType = TextUtils.isEmpty(msgArr[3]) ? "" : msgArr[3];
            }
            if (msgArr.length >= 5) {
                this.tarId = TextUtils.isEmpty(msgArr[4]) ? "" : msgArr[4];
            }
            if (msgArr.length >= 6) {
                this.content = TextUtils.isEmpty(msgArr[5]) ? "" : msgArr[5];
            }
            if (msgArr.length >= 7) {
                this.title = TextUtils.isEmpty(msgArr[6]) ? "" : msgArr[6];
            }
            if (msgArr.length >= 8) {
                this.appurl = TextUtils.isEmpty(msgArr[7]) ? "" : msgArr[7];
            }
            if (msgArr.length >= 9) {
                if (!TextUtils.isEmpty(msgArr[8])) {
                    this.pb = msgArr[8];
                    try {
                        // The payload is decoded to JSON and read as a map. A non-empty tarType
                        // there overrides the positional one, and _ts is parsed as a long, falling
                        // back to -1 when it is not a number.
                        String json = JSONU.pb2json(this.pb);
                        if (!TextUtils.isEmpty(json)) {
                            LogUtil.debug("AlertInfo pb " + json, "LogUtil");
                            pbMap = JSONU.stringToJSON(json, Map.class);
                            if (pbMap != null) {
                                if (!TextUtils.isEmpty(pbMap.get("tarType"))) {
                                    tarType = pbMap.get("tarType");
                                }
                                if(!TextUtils.isEmpty(pbMap.get("_ts"))){
                                    try {
                                        _ts = Long.parseLong(pbMap.get("_ts"));
                                    }catch(NumberFormatException e){
                                        _ts = -1;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any decoding or parsing error is logged and swallowed, which keeps the
                        // positional fields and can leave pbMap null.
                        LogUtil.error(e, "LogUtil");
                    }
                } else {
                    this.pb = "";
                }
            }
            // _ts_local records the local time only when no valid _ts arrived; with a valid _ts it
            // stays -1, and a null or empty array leaves both at -1.
            if(_ts < 0){
               _ts_local = System.currentTimeMillis();
            }
        }//add _ts from response if _ts == -1 replace with local time
    }

}
