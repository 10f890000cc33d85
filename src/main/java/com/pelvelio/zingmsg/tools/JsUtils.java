package com.pelvelio.zingmsg.tools;

import android.os.Handler;
import android.os.Looper;

import com.pelvelio.zingmsg.exception.RetInfoMsg;
import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.web.JsInterface;
import com.pelvelio.zingmsg.web.ZWebView;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Answers the page: every call ends in a script run through ZWebView.evaluateJavascript.
 * Callback answers are the JSON {"callbackId": id, "ret": base64 protobuf Struct of the data},
 * the same shape JsInterface.androidCB sends.
 */
public class JsUtils {

    private static final String TAG = "JsUtils";

    /**
     * Runs callBackName('data') in the page; data is passed as one JS string.
     */
    public static void jsCall(String data, String callBackName, ZWebView webView) {
        if (webView == null || StringUtils.isEmpty(callBackName)) {
            LogUtil.error("jsCall no webView or callback " + callBackName, TAG);
            return;
        }
        // Data goes through toJsString, so quotes or line breaks in it cannot end the string.
        // callBackName is inserted as it stands.
        final String js = callBackName + "(" + toJsString(data) + ")";
        LogUtil.debug("jsCall " + callBackName, TAG);
        // the WebView only takes scripts on the main thread; bridge calls come on other threads
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.evaluateJavascript(js, null);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> webView.evaluateJavascript(js, null));
        }
    }

    /**
     * The callback answer for cbId carrying dataMap (retInfo, data ...).
     */
    public static String getCallBackRet(String cbId, Map dataMap) throws Exception {
        Map<String, String> ret = new HashMap<>();
        ret.put("callbackId", cbId);
        // The data map becomes JSON and then the base64 Struct, so the page decodes ret the same
        // way as JsInterface.androidCB answers.
        ret.put("ret", JSONU.json2pb(JSONU.toJsonStr(dataMap)));
        return JSONU.toJsonStr(ret);
    }

    /**
     * Tells the page that the call cbId failed (retInfo code -1).
     */
    public static void callBackRetErr(String cbId, ZWebView webView) throws Exception {
        Map dataMap = new HashMap();
        // The read-only system return info with code -1.
        dataMap.put("retInfo", RetInfoMsg.SYS_RET.getReadOnly(-1));
        jsCall(getCallBackRet(cbId, dataMap), JsInterface.CALL_BACK_NAME, webView);
    }

    /**
     * Answer of the bridge's get: the response headers and body under the page's callback id,
     * to the page's own callback function (or onAndroidCB when it named none).
     */
    public static void httpGetCallback(Map<String, String> headers, String body, String cbId, String callBack, ZWebView webView) {
        Map<String, Object> ret = new HashMap<>();
        ret.put("callbackId", cbId);
        ret.put("headers", headers);
        ret.put("ret", body);
        // Unlike getCallBackRet, the body goes as a plain string and is not turned into a Struct.
        jsCall(JSONU.toJsonStr(ret), StringUtils.isNotEmpty(callBack) ? callBack : JsInterface.CALL_BACK_NAME, webView);
    }

    /**
     * Tells the page that the user is logged out.
     */
    public static void appLogout(ZWebView webView) {
        // The page function gets the literal string 'logout'.
        jsCall("logout", "window.MHAppJSBridge.onAppLogout", webView);
    }

    static String toJsString(String data) {
        if (data == null) {
            // A missing value becomes JS null, not the text "null".
            return "null";
        }
        // Room for the text plus its two quotes; escapes can make it longer.
        StringBuilder sb = new StringBuilder(data.length() + 2).append('\'');
        for (char c : data.toCharArray()) {
            switch (c) {
                // Escaped so the text stays one single-quoted literal: it's becomes 'it\'s'.
                // U+2028 and U+2029 count as line ends in older JS string literals.
                case '\'': sb.append("\\'"); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.append('\'').toString();
    }
}
