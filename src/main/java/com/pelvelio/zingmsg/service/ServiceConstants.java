/*
 * Names the broadcast action, the Intent extra keys, the command and status strings and the
 * integer codes that components exchange. The class holds only constants and no logic. Changing a
 * value changes what senders put into Intents and what receivers look up, so both sides must agree
 * on it.
 */
package com.pelvelio.zingmsg.service;

public class ServiceConstants {
    /***
     * broadcast
     * DOWHAT_KEY 具体工作 SIGN_REV_NEW_ALERT 收到新的消息提示
     * SIGN_START_VOICE_TASK 特殊语音提示
     * SIGN_STOP_VOICE_TASK  特殊语音提示
     * SIGN_CAMERA_IMG_UPDATE_END 摄像头图片上传结束
     * SIGN_ENV_CHECK_UPDATE_END 环境检查上传结束
     * SIGN_DEL_ALERT_BUSS 删除已采纳或拒绝的外卖单
     * PRINTER_SEARCH_ERR 搜索打印机出错
     *
     * BT_ACL_DISCONNECTED  蓝牙已断开
     */

    public static final int SERVICE_MSG_NEW_NOTIFICATION = 2010;//用于通知后台服务有消息需要通知用户

    /**
     * Most string values here equal their constant's name, but several below do not, so matching
     * code must use the constants rather than strings typed from the names.
     */
    public static final String ALERT_KEY_BUSS_INFO = "ALERT_KEY_BUSS_INFO";

    /**
     * Intent action used by NAAlertTask.sendBroadcast; a receiver must filter on this exact value
     * to get those broadcasts.
     */
    public static final String BROADCAST_NAME = "BROADCAST_ZINGBIZ";

    /**
     * Extra key for the command string in NAAlertTask.sendBroadcast; DATA_KEY carries the payload
     * that goes with it.
     */
    public static final String DOWHAT_KEY = "DOWHAT_KEY";
    public static final String DATA_KEY = "DATA_KEY";
    /**
     * Further payload slots beside DATA_KEY for a broadcast that needs more than one value.
     */
    public static final String DATA_KEY1 = "DATA_KEY1";
    public static final String DATA_KEY2 = "DATA_KEY2";

    /**
     * Status values for the unzip step, each a separate string, so a check for one never matches
     * another.
     */
    public static final String ACTION_UNZIP_START = "ACTION_UNZIP_START";
    public static final String ACTION_UNZIP_FINISH = "ACTION_UNZIP_FINISH";
    public static final String ACTION_NO_NEED_UNZIP = "ACTION_NO_NEED_UNZIP";

    /**
     * Version check status values; the service request error is a distinct value from finish, so
     * receivers that check only for finish do not see an error.
     */
    public static final String ACTION_VERSION_CHECK_START = "ACTION_VERSION_CHECK_START";
    public static final String ACTION_VERSION_CHECK_SERVICE_REQUEST_ERROR = "ACTION_VERSION_CHECK_SERVICE_REQUEST_ERROR";
    public static final String ACTION_VERSION_CHECK_FINISH = "ACTION_VERSION_CHECK_FINISH";

    /**
     * A different value from ACTION_VERSION_CHECK_FINISH, so a comparison against one does not
     * match the other.
     */
    public static final String ACTION_VERSION_CHECK_FINISH_NEED_REFLASH = "ACTION_VERSION_CHECK_FINISH_NEED_REFLASH";


    public static final String ACTION_MAIN_WEBVIEW_INIT_FINISH="ACTION_MAIN_WEBVIEW_INIT_FINISH";

    public static final String ACTION_LOGOUT = "ACTION_LOGOUT";

    public static final String REQUEST_CHECK_VERSION = "REQUEST_CHECK_VERSION";

    /**
     * These two hold Chinese text rather than identifier-style values like their neighbours.
     */
    public final static String BACK_GROUND_SERVICE = "后台程序";

    public final static String NEW_MSG_ALERT = "新消息";

    /**
     * The value is WM_SHOP, not the constant's name.
     */
    public final static String ALERT_TYPE_SHOP = "WM_SHOP";

    public static final String SIGN_REV_NEW_ALERT = "SIGN_REV_NEW_ALERT";
    /**
     * These values drop the SIGN_ prefix of their names.
     */
    public static final String SIGN_START_VOICE_TASK = "START_VOICE_TASK";
    public static final String SIGN_STOP_VOICE_TASK = "STOP_VOICE_TASK";

    public static final String SIGN_CAMERA_IMG_UPDATE_END = "SIGN_CAMERA_IMG_UPDATE_END";
    public static final String SIGN_ENV_CHECK_UPDATE_END = "SIGN_ENV_CHECK_UPDATE_END";
    public static final String SIGN_DEL_ALERT_BUSS = "SIGN_DEL_ALERT_BUSS";

    /**
     * Negative, so it cannot equal any of the positive codes 2010, 11191 or 11193 defined here.
     */
    public static final int ACTION_NO_EVT = -10000;

    /**
     * The two upload-finish codes differ by 2; each must stay distinct from the other and from
     * SERVICE_MSG_NEW_NOTIFICATION.
     */
    public static final int ACTION_UPLOAD_IMG_FINISH = 11191;
    public static final int ACTION_UPLOAD_IMG_FINISH_ENV_CHECK = 11193;

    public static final String ACTION_CAMERA_IMG_FINISH = "ACTION_CAMERA_IMG_FINISH";
    public static final String ACTION_CAMERA_IMG_STOP = "ACTION_CAMERA_IMG_STOP";
    public static final String IS_CROSSWALK = "IS_CROSSWALK";


    //蓝牙连接事件
    public static final String BT_ACL_DISCONNECTED = "BT_ACL_DISCONNECTED";
    /******打印机***********/
    public static final String ASK_PRINTER_TO_CONNECT = "ASK_PRINTER_TO_CONNECT";//连接打印机
    public static final String ASK_PRINTER_TO_DISCONNECT = "ASK_PRINTER_TO_DISCONNECT";//断开当前连接
    public static final String ASK_PRINTER_TO_SEARCH_BT = "ASK_PRINTER_TO_SEARCH_BT";//搜索打印机
    public static final String ASK_PRINTER_TO_GET_PRINTERSTATUS = "ASK_PRINTER_TO_GET_PRINTERSTATUS";//获取打印机状态 检查打印机连接并且获取打印机状态
    public static final String ASK_PRINTER_TO_PRINT_ERR_TASK = "ASK_PRINTER_TO_PRINT_ERR_TASK";//请求打印打印失败的单子
    public static final String ASK_PRINTER_TO_ADD_TASK ="ASK_PRINTER_TO_ADD_TASK";//添加一个打印任务
    public static final String ASK_PRINTER_GET_CACHE_INFO ="ASK_PRINTER_GET_CACHE_INFO";//获取打印机相关缓存
    public static final String ASK_PRINTER_TO_TEST = "ASK_PRINTER_TO_TEST";
    /**
     * The value is DEFAULT_PRINTER_ADDRESS, without the _KEY suffix that the print count key keeps
     * in its value.
     */
    public final static String DEFAULT_PRINTER_ADDRESS_KEY = "DEFAULT_PRINTER_ADDRESS";
    public final static String DEFAULT_PRINTER_PRINT_CNT_KEY = "DEFAULT_PRINTER_PRINT_CNT_KEY";

    //打印机操作返回KEY--遍历查找打印机状态、任务等
    public static final String PRINTER_STATUS_KEY = "PRINTER_STATUS_KEY";
    /**
     * Result keys used alongside PRINTER_STATUS_KEY; each value equals its name.
     */
    public static final String PRINTER_TASK_NOW_KEY = "PRINTER_TASK_NOW_KEY";
    public static final String PRINTER_TASK_ERR_KEY = "PRINTER_TASK_ERR_KEY";
    public static final String PRINTER_TASK_CACHE_KEY = "PRINTER_TASK_CACHE_KEY";
    public static final String OLD_CON_PRINTER_KEY = "OLD_CON_PRINTER_KEY";
    //缓存信息
    public static final String GET_CACHE_PRINTER_INFO = "GET_CACHE_PRINTER_INFO";
    public static final String GET_PRINTER_CON_STATUS = "GET_PRINTER_CON_STATUS";//获取打印机当前连接状态


    /**
     * Printer outcome values; PRINTER_CONNECT_ERR and PRINTER_CONNECT_OK are distinct strings for
     * the two connection results.
     */
    public static final String PRINTER_CONNECT_ERR = "PRINTER_CONNECT_ERR";
    public static final String PRINTER_CONNECT_OK = "PRINTER_CONNECT_OK";
    public static final String PRINTER_NO_BLUETOOTH = "PRINTER_NO_BLUETOOTH";
    public static final String PRINTER_BLUETOOTH_IS_BACKGROUD = "PRINTER_BLUETOOTH_IS_BACKGROUD";
    public static final String PRINTER_BLUETOOTH_NEED_OPEN = "PRINTER_BLUETOOTH_NEED_OPEN";
    public static final String PRINTER_BEGIN_CHECK = "PRINTER_BEGIN_CHECK";
    public static final String PRINTER_BLUETOOTH_SEARCH_END = "PRINTER_BLUETOOTH_SEARCH_END";
    public static final String PRINTER_TASK_ERR = "PRINTER_TASK_ERR";
    public static final String PRINTER_SEARCH_ERR = "PRINTER_SEARCH_ERR";


    /**
     * The value is PRINT_BILL, which differs from the constant's name.
     */
    public static final String PRINT_TASK_TYPE_BILL = "PRINT_BILL";


    /**
     * The value is BC_ZING_PRINTER_REV; this and the SEND action differ from BROADCAST_NAME, so a
     * receiver filtering only on BROADCAST_NAME sees neither.
     */
    public static final String BROADCAST_ZING_PRINTER_REV = "BC_ZING_PRINTER_REV";


    public static final String BROADCAST_ZING_PRINTER_SEND = "BC_ZING_PRINTER_SEND";


}
