/*
 * Carries a result code, a message, an optional token and data map, and a readOnly flag that
 * guards the token and data.
 */
package com.pelvelio.zingmsg.exception;

import java.util.Map;

/**
 * 异常信息
 */
public class RetInfo {

    private Integer code;
    private String errMsg;
    private String token;
    private Map data;

    private Boolean readOnly;

    public Integer getCode() {
        return code;
    }

    public RetInfo() {

    }

    /**
     * Instances made here start read-only, so setToken and setData ignore their argument until
     * setReadOnly(false) is called; the code and message setters are not guarded.
     */
    public RetInfo(Integer code, String errMsg) {
        this.code = code;
        this.errMsg = errMsg;
        this.readOnly = true;
    }

    public boolean getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getToken() {
        return token;
    }

    /**
     * Returns this for chaining, whether or not the value was stored.
     */
    public RetInfo setToken(String token) {
        if (!readOnly) {
            this.token = token;
        }
        return this;
    }

    public Map getData() {
        return data;
    }

    public RetInfo setData(Map data) {
        if (!readOnly) {
            this.data = data;
        }
        return this;
    }
}
