/*
 * Uploads a local image file as a multipart POST with extra form fields, either blocking for the
 * server's reply or handing the reply to a callback. Each upload method first resolves the file
 * path, using the compressed copy when the media item says it is compressed, and checks that the
 * file exists. It then builds a string map starting with fileName and isApp=true, fills null
 * values with "11", and posts the file under the part name "file" through OkHttpUtils. procImgSync
 * and procImg take their extra fields from a JSON string, procEnvCheckImg from a map, and
 * procImgTest sends a fixed set; results come back as a raw body string or a RetInfo code.
 */
package com.pelvelio.zingmsg.tools;

import android.text.TextUtils;

import com.luck.picture.lib.entity.LocalMedia;
import com.pelvelio.zingmsg.exception.RetInfo;
import com.pelvelio.zingmsg.exception.RetInfoMsg;
import com.pelvelio.zingmsg.http.OkHttpUtils;
import com.pelvelio.zingmsg.http.callback.ImgStrCallback;
import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.service.ServiceConstants;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public class NetUtils {

    public static final String TAG = "NetUtils";

    /**
     * Blocks until the upload finishes and returns the server body as it is, but only for a
     * successful HTTP status. Every other outcome returns the default {"retcode":-1}: empty
     * jsPara, an unparsable or empty parameter map, no media path, a missing file or a non-2xx
     * reply. Exceptions thrown by the request itself propagate to the caller.
     */
    public static String procImgSync(LocalMedia lcl, String jsPara) throws Exception {
        LogUtil.debug("procImgSync begin " + jsPara, TAG);
        String ret = "{\"retcode\":-1}";
        if (StringUtils.isNotEmpty(jsPara)) {
            Map jsParaMap = JSONU.Json2Map(jsPara, null);
            if (jsParaMap != null) {
                // The isAlert value is turned into its string form so it can travel as a form
                // field; a null value makes toString throw, which is swallowed and leaves the
                // entry as it was.
                if (jsParaMap.containsKey("isAlert")) {
                    try {
                        jsParaMap.put("isAlert", jsParaMap.get("isAlert").toString());
                    } catch (Exception e) {
                    }
                }
            }
            if (lcl != null && StringUtils.isNotEmpty(lcl.getPath()) && jsParaMap != null && jsParaMap.size() > 0) {
                //get the path for upload image
                String filePath;
                // When the picker produced a compressed copy, that file is uploaded instead of the
                // path tested above.
                if (lcl.isCompressed()) {
                    filePath = lcl.getCompressPath();
                } else filePath = lcl.getPath();

                File file = new File(filePath);
                if (file.exists()) {
                    String fileName = file.getName();
                    LogUtil.debug(" procImgSync " + JSONU.toJsonStr(lcl) + " fileName:" + fileName, TAG);

                    Map<String, String> params = new HashMap();
                    // putAll runs after these two entries, so a fileName or isApp key in jsPara
                    // replaces them.
                    params.put("fileName", fileName);
                    params.put("isApp", "true");
                    //获取js的参数，
                    params.putAll(jsParaMap);
                    // Replacing the value of an existing key is not a structural change, so doing
                    // it while iterating keySet is allowed; a JSON null such as {"note":null} is
                    // sent as note=11.
                    for (String key : params.keySet()) {
                        if (params.get(key) == null) params.put(key, "11");
                    }

                    Response okRes = OkHttpUtils.post().addFile("file", fileName, file).
                            url(Constants.FILE_UPLOAD_URL).params(params).build().execute();

                    // The response is closed on both the success and failure paths; a non-2xx
                    // status keeps the default return string.
                    if (okRes != null) {
                        if (okRes.isSuccessful()) {
                            ret = okRes.body().string();
                            LogUtil.debug("procImgSync ret " + ret, TAG);
                        }
                        okRes.close();
                    }
                }
                LogUtil.debug("procImgSync end path : " + filePath, TAG);
            } else {
                LogUtil.error("procImgSync null img " + jsPara, TAG);
            }
        } else {
            LogUtil.error("procImgSync null params ", TAG);
        }
        return ret;
    }

    /**
     * 异步方式
     *
     * @param lcl
     */
    public static RetInfo procImg(LocalMedia lcl, String jsPara) throws Exception {
        // Same parameter handling as procImgSync, but the request is enqueued with ImgStrCallback
        // and the method returns before the upload completes. SYS_RET 1 means only that the
        // request was sent off, and MEDIA_RET -100 means the chosen file is missing. SYS_RET -1
        // covers empty jsPara, an empty map or no media path.
        LogUtil.debug("procImg begin " + jsPara, TAG);
        RetInfo ret = null;
        if (StringUtils.isNotEmpty(jsPara)) {
            Map jsParaMap = JSONU.Json2Map(jsPara, null);
            if (jsParaMap != null) {
                if (jsParaMap.containsKey("isAlert")) {
                    try {
                        jsParaMap.put("isAlert", jsParaMap.get("isAlert").toString());
                    } catch (Exception e) {
                    }
                }
            }

            if (lcl != null && StringUtils.isNotEmpty(lcl.getPath()) && jsParaMap != null && jsParaMap.size() > 0) {
                //get the path for upload image
                String filePath;
                if (lcl.isCompressed()) {
                    filePath = lcl.getCompressPath();
                } else filePath = lcl.getPath();

                File file = new File(filePath);
                if (!file.exists()) ret = RetInfoMsg.MEDIA_RET.getReadOnly(-100);
                else {
                    String fileName = file.getName();
                    LogUtil.debug(" procImg " + JSONU.toJsonStr(lcl) + " fileName:" + fileName, TAG);
                    // The callback is given the media item, the raw jsPara string and the
                    // ACTION_UPLOAD_IMG_FINISH event name; the upload's outcome reaches callers
                    // only through it.
                    ImgStrCallback imgCB = new ImgStrCallback();
                    imgCB.rx_evt = ServiceConstants.ACTION_UPLOAD_IMG_FINISH;
                    imgCB.media = lcl;
                    imgCB.jsPara = jsPara;

                    Map<String, String> params = new HashMap();
                    params.put("fileName", fileName);
                    params.put("isApp", "true");
                    //获取js的参数，
                    params.putAll(jsParaMap);
                    for (String key : params.keySet()) {
                        if (params.get(key) == null) params.put(key, "11");
                    }

                    OkHttpUtils.post().addFile("file", fileName, file).
                            url(Constants.FILE_UPLOAD_URL).params(params).build().execute(imgCB);
                    ret = RetInfoMsg.SYS_RET.getReadOnly(1);
                }
                LogUtil.debug("procImg end path : " + filePath, TAG);
            } else {
                LogUtil.error("procImg null img " + jsPara, TAG);
            }
        } else {
            LogUtil.error("procImg null params ", TAG);
        }
        // Null here means one of the early checks failed, so those paths report SYS_RET -1.
        if (ret == null) ret = RetInfoMsg.SYS_RET.getReadOnly(-1);
        return ret;
    }

    /**
     * 卡片的环境监测(图片救助)
     *
     * @param param
     */
    public static RetInfo procEnvCheckImg(Map<String, String> param) throws Exception {
        // Uploads the file at fullPathName to the environment-check endpoint. It returns SYS_RET 1
        // only when the HTTP call succeeds and the body matches the success pattern; anything
        // else, including a missing file, gives SYS_RET -1. Only companyId and cardContactId from
        // the map are forwarded, and other entries are ignored.
        LogUtil.debug("procEnvCheckImg begin ", TAG);
        RetInfo ret = null;
        // All three keys must be non-empty; a null or empty map fails here before any file access.
        if (param==null||param.size()==0||
                TextUtils.isEmpty(param.get("cardContactId"))||
                TextUtils.isEmpty(param.get("companyId"))||
                TextUtils.isEmpty(param.get("fullPathName"))){
            LogUtil.error("procEnvCheckImg param "+LogUtil.toJson(param), TAG);
            return RetInfoMsg.SYS_RET.getReadOnly(-1);
        }
        String fullPathName = param.get("fullPathName");
        String cardContactId = param.get("cardContactId");
        String companyId = param.get("companyId");

            File file = new File(fullPathName);
            if (!file.exists())
                ret = RetInfoMsg.SYS_RET.getReadOnly(-1);
            else {
                String fileName = file.getName();
                LogUtil.debug(" procEnvCheckImg (图片)  fileName:" + fileName, TAG);


                Map<String, String> params = new HashMap();
                params.put("fileName", fileName);
                params.put("isApp", "true");
                //获取参数
                params.put("companyId",companyId);
                params.put("cardContactId",cardContactId);

                // Every value in this map is non-null (the file name and the two checked ids), so
                // this loop leaves params unchanged.
                for (String key : params.keySet()) {
                    if (params.get(key) == null) params.put(key, "11");
                }

                Response okRes = OkHttpUtils.post().addFile("file", fileName, file).
                        url(Constants.FILE_UPLOAD_ENV_CHECK_URL).params(params).build().execute();
                if (okRes != null) {
                    if (okRes.isSuccessful()) {
                        String res = okRes.body().string();
                        LogUtil.debug("procEnvCheckImg ret " + res, TAG);
                        // An empty body counts as failure. Because find() scans the whole body,
                        // any key ending in code, such as errcode":1, also satisfies the pattern
                        // below.
                        if (!TextUtils.isEmpty(res)){
                            // Success is detected by a match on the body: code":1 not followed by
                            // another digit, so code":10 does not count as success.
                            if (Pattern.compile("code\":1(?!\\d)").matcher(res).find()){
                                ret = RetInfoMsg.SYS_RET.getReadOnly(1);
                            }
                        }
                    }
                    okRes.close();
                }
                LogUtil.debug("procEnvCheckImg end path : " + fullPathName, TAG);
            }

        if (ret == null) ret = RetInfoMsg.SYS_RET.getReadOnly(-1);
        return ret;
    }


    /**
     * Test upload without JS parameters. It posts the chosen image with fixed fileName, wid and
     * isApp fields to WX_UPLOAD_TEST_URL and returns before completion like procImg. A missing
     * file gives MEDIA_RET -100, and SYS_RET -1 is returned when no media path is given.
     */
    public static RetInfo procImgTest(LocalMedia lcl) throws Exception {
        LogUtil.debug("procImgTest begin ", TAG);
        RetInfo ret = null;
        if (lcl != null && StringUtils.isNotEmpty(lcl.getPath())) {
            //get the path for upload image
            String filePath;
            if (lcl.isCompressed()) {
                filePath = lcl.getCompressPath();
            } else filePath = lcl.getPath();

            File file = new File(filePath);
            if (!file.exists()) ret = RetInfoMsg.MEDIA_RET.getReadOnly(-100);
            else {
                String fileName = file.getName();
                LogUtil.debug(" procImgTest (图片) " + JSONU.toJsonStr(lcl) + " fileName:" + fileName, TAG);
                // Unlike procImg, jsPara is left unset on this callback.
                ImgStrCallback imgCB = new ImgStrCallback();
                imgCB.media = lcl;
                imgCB.rx_evt = ServiceConstants.ACTION_UPLOAD_IMG_FINISH;

                Map<String, String> params = new HashMap();
                params.put("fileName", fileName);
                params.put("wid", "YOUR_WECHAT_ACCOUNT_ID");
                params.put("isApp", "true");

                for (String key : params.keySet()) {
                    if (params.get(key) == null) params.put(key, "11");
                }

                OkHttpUtils.post().addFile("file", fileName, file).
                        url(Constants.WX_UPLOAD_TEST_URL).params(params).build().execute(imgCB);
                ret = RetInfoMsg.SYS_RET.getReadOnly(1);
            }
            LogUtil.debug("procImgTest end path : " + filePath, TAG);
        } else {
            LogUtil.error("procImgTest null img ", TAG);
        }
        if (ret == null) ret = RetInfoMsg.SYS_RET.getReadOnly(-1);
        return ret;
    }

}
