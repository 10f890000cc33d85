package com.pelvelio.zingmsg.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.pelvelio.zingmsg.domain.AlertInfo;
import com.pelvelio.zingmsg.http.ZingApi;
import com.pelvelio.zingmsg.log.LogUtil;

import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * App-wide helpers: the app's SharedPreferences (shared with the alert service's process), push
 * id, the login's phone/ip pair, alert strings, package and URL checks.
 */
public class ZUtil {
    private static final String TAG = "ZUtil";

    private static final String PUSH_ID_KEY = "PUSH_ID";
    private static final String HAS_UPDATE_PUSH_ID_KEY = "HAS_UPDATE_PUSH_ID";
    /** Fields of an alert string: "|status|alertId|tarType|tarId|content|title|appurl|pb"; slot 0 is a tag. */
    private static final Pattern ALERT_SEP = Pattern.compile("\\|");

    /** The application context of the last call that had one, for the calls that take none. */
    private static volatile Context appCtx;

    private static SharedPreferences prefs(Context ctx) {
        // Keeps the application context rather than an Activity, so the static field cannot hold a
        // screen alive; falls back to ctx when there is no application context.
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // Every preferences call records the context, so getPushId, savaHasUpdatePushId and
        // getHasUpdatePushId do nothing until some call with a Context has run.
        appCtx = app;
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_MULTI_PROCESS);
    }

    public static String getString(Context ctx, String key) {
        return getString(ctx, key, null);
    }

    public static String getString(Context ctx, String key, String defValue) {
        return prefs(ctx).getString(key, defValue);
    }

    /** Written to disk before it returns; a null value removes the key. */
    public static void putString(Context ctx, String key, String value) {
        prefs(ctx).edit().putString(key, value).commit();
    }

    public static boolean isNetworkConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Keeps the push id and hands it to ZingApi.uppdatePushId, which uploads it once per value. */
    public static void savaPushId(String pushId, Context ctx, String romType) {
        LogUtil.debug("savaPushId " + pushId + " " + romType, TAG);
        putString(ctx, PUSH_ID_KEY, pushId);
        ZingApi.uppdatePushId(pushId, romType, ctx);
    }

    public static String getPushId() {
        // Null until a Context-taking method of this class has set appCtx.
        return appCtx == null ? null : getString(appCtx, PUSH_ID_KEY);
    }

    /** The push id the server has accepted. */
    public static void savaHasUpdatePushId(String pushId) {
        // Without a recorded context the accepted id is dropped, not queued.
        if (appCtx != null) {
            putString(appCtx, HAS_UPDATE_PUSH_ID_KEY, pushId);
        }
    }

    public static String getHasUpdatePushId() {
        return appCtx == null ? null : getString(appCtx, HAS_UPDATE_PUSH_ID_KEY);
    }

    /**
     * An alert string (it may come URI-encoded from a notification's intent URI) as AlertInfo;
     * null when it is empty or carries no alertId slot.
     */
    public static AlertInfo parseAlertStr(String alertStr) {
        if (StringUtils.isEmpty(alertStr)) {
            return null;
        }
        // Decoded before splitting, so an encoded "%7C" also separates fields. Limit -1 keeps
        // trailing empty fields: "|1|42||" gives 5 slots, not 3.
        String[] msgArr = ALERT_SEP.split(Uri.decode(alertStr), -1);
        // Needs slot 0, status and alertId: "|1" gives 2 slots and is rejected.
        if (msgArr.length < 3) {
            LogUtil.error("parseAlertStr bad alert " + alertStr, TAG);
            return null;
        }
        return new AlertInfo(msgArr);
    }

    /** Keeps the login's "phone" and "ip" as PHONE_KEY and IP_KEY (AlertService's channel and host). */
    public static void savePk(Map map, Context ctx) {
        Object phone = map.get("phone");
        Object ip = map.get("ip");
        // A missing entry removes the key rather than storing "null"; other values are kept as
        // their String.valueOf text.
        putString(ctx, "PHONE_KEY", phone == null ? null : String.valueOf(phone));
        putString(ctx, "IP_KEY", ip == null ? null : String.valueOf(ip));
    }

    public static void cleanPk(Context ctx) {
        putString(ctx, "PHONE_KEY", null);
        putString(ctx, "IP_KEY", null);
    }

    public static boolean isWeb(String url) {
        return url != null && (url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8));
    }

    public static boolean isApplicationAvilible(Context ctx, String packageName) {
        if (StringUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // Only used to test for presence; NameNotFoundException means the package is not
            // installed.
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The app's versionName, or null when it cannot be read. */
    public static String getVersionName(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            LogUtil.error(e, TAG);
            return null;
        }
    }

    /** The device id kept under key; with create set, a missing one is made and kept. */
    public static String getDevUid(Context ctx, String key, boolean create) {
        String uid = getString(ctx, key);
        // An empty stored value counts as missing.
        if (StringUtils.isEmpty(uid) && create) {
            // A random UUID with its dashes removed: 32 hex characters.
            uid = UUID.randomUUID().toString().replace("-", "");
            putString(ctx, key, uid);
        }
        return uid;
    }

    /** A page URL without scheme and host is taken as a path on the backend (Constants.DOMAIN_URL). */
    public static String fixUrl(String url) {
        if (StringUtils.isEmpty(url) || isWeb(url)) {
            return url;
        }
        // "a/b" and "/a/b" both become DOMAIN_URL + "/a/b". Any scheme other than http or https is
        // also prefixed.
        return Constants.DOMAIN_URL + (url.startsWith("/") ? "" : "/") + url;
    }
}
