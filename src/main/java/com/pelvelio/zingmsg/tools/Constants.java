package com.pelvelio.zingmsg.tools;

/**
 * Addresses of the backend. Every URL is built from one base, the system property
 * {@code zingmsg.domain} (runs and tests point it at the stand-in server on 127.0.0.1).
 */
public class Constants {

    /** Pages are served from the unzipped page packages in the web cache. */
    public static final boolean IS_LOCAL_PAGE = true;

    /**
     * Read once, when the class loads; setting the property later changes no URL here.
     */
    public static final String DOMAIN_URL = System.getProperty("zingmsg.domain", "https://app.zingmsg.example");
    /**
     * Cookies use the same base as the requests.
     */
    public static final String COOKIE_DOMAIN_URL = DOMAIN_URL;

    /** Page-package versions, the old-app version, the packages themselves, the native libraries. */
    public static final String LOAD_VER_URL = DOMAIN_URL + "/app/ver";
    public static final String LOAD_OLD_VER_URL = DOMAIN_URL + "/app/oldVer";
    /**
     * Ends in "/" so the package path can be appended directly.
     */
    public static final String PAGE_UPDATE_URL = DOMAIN_URL + "/app/pkg/";
    /**
     * Ends in "/" like the package URL.
     */
    public static final String CROSS_URL = DOMAIN_URL + "/app/cross/";

    /** Alert service: device info, acknowledgements, push-id registration, the voice switch. */
    public static final String WX_APP_I_URL = DOMAIN_URL + "/wx/appi";
    public static final String WX_APP_MCB_URL = DOMAIN_URL + "/wx/mcb";
    public static final String WX_APP_MCBT_URL = DOMAIN_URL + "/wx/mcbt";
    public static final String WX_APP_DEV_INFO_URL = DOMAIN_URL + "/wx/devInfo";
    public static final String CHECK_PAY_MSG_URL = DOMAIN_URL + "/wx/payVoice";

    /** Log uploads: queued entries, log files. */
    public static final String SERV_LOG_URL = DOMAIN_URL + "/log/upload";
    public static final String SERV_LOG_URL2 = DOMAIN_URL + "/log/files";

    /** File uploads: pictures and recordings, environment-check pictures, the upload test. */
    public static final String FILE_UPLOAD_URL = DOMAIN_URL + "/file/upload";
    public static final String FILE_UPLOAD_ENV_CHECK_URL = DOMAIN_URL + "/file/envCheck";
    public static final String WX_UPLOAD_TEST_URL = DOMAIN_URL + "/file/uploadTest";

    /** Printer: the print token of an order, the end-of-print report. */
    public static final String PRINTER_INFO_URL = DOMAIN_URL + "/printer/info";
    public static final String PRINTER_END_URL = DOMAIN_URL + "/printer/end";

    /** Page path opened after a WeChat login; the page sets it. */
    public static String WX_LOGIN_OK_VUE_PATH = "";

    private static final String APP_ID = "wxzingmsg";

    public static String getMainUrl() {
        // Page routes follow the "#/" of the hash router.
        return DOMAIN_URL + "/ZingVue/index.html#/";
    }

    public static String getAPP_ID() {
        return APP_ID;
    }
}
