/*
 * Holds the shared constants used between the service and the UI: DOWHAT_KEY action values,
 * notification texts, a notification id, and a preference key.
 */
package com.pelvelio.zingmsg.service;

public class WorkerServiceConstants {

    public static final String NEW_MSG_ALERT="新消息";
    public static final String BACK_GROUND_SERVICE="后台程序";
    public static final int SERVICE_MSG_NEW_NOTIFICATION = 2010;

    /**
     * In the service, this is the only value read from an incoming intent; the
     * ACTION_VERSION_CHECK_* values are the ones it sends out.
     */
    public static final String REQUEST_CHECK_VERSION = "REQUEST_CHECK_VERSION";//从主界面到服务请求版本检查
    /**
     * The service uses it both as a preference key and as a broadcast action, with "true" or
     * "false" as data.
     */
    public static final String IS_CROSSWALK = "IS_CROSSWALK";
    public static final String ACTION_VERSION_CHECK_START = "ACTION_VERSION_CHECK_START";//版本检查开始，服务通知界面
    public static final String ACTION_VERSION_CHECK_FINISH = "ACTION_VERSION_CHECK_FINISH";//版本检查完成，服务通知界面版
    public static final String ACTION_VERSION_CHECK_FINISH_NEED_REFLASH = "ACTION_VERSION_CHECK_FINISH_NEED_REFLASH";
    public static final String ACTION_VERSION_CHECK_SERVICE_REQUEST_ERROR="ACTION_VERSION_CHECK_SERVICE_REQUEST_ERROR";
    public static final String ACTION_UNZIP_START = "ACTION_UNZIP_START";
    public static final String ACTION_UNZIP_FINISH = "ACTION_UNZIP_FINISH";
    public static final String ACTION_CAMERA_IMG_STOP = "ACTION_CAMERA_IMG_STOP";
    public static final String ACTION_CAMERA_IMG_FINISH = "ACTION_CAMERA_IMG_FINISH";
    public static final String ACTION_MAIN_WEBVIEW_INIT_FINISH = "ACTION_MAIN_WEBVIEW_INIT_FINISH";
    public static final String ACTION_NO_NEED_UNZIP = "ACTION_NO_NEED_UNZIP";

    public static final int ACTION_UPLOAD_IMG_FINISH=11191;//上传图片完成
}
