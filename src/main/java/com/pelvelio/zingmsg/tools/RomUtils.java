package com.pelvelio.zingmsg.tools;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * The device's ROM type as the push code names it: lower-case maker names, with Xiaomi as
 * getTypeMi() (the push platform calls it "mi", see ZMixPushReceiver.transformRomType).
 */
public class RomUtils {

    public static String getTypeMi() {
        return "xiaomi";
    }

    public static String getRomType(Context ctx) {
        // Locale.ROOT keeps lower-casing the same in every device locale, for example Turkish.
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        // Honor devices count as huawei.
        if (maker.contains("huawei") || maker.contains("honor")) {
            return "huawei";
        }
        if (maker.contains("xiaomi") || maker.contains("redmi")) {
            return getTypeMi();
        }
        // Any other maker is returned lower-cased; the result is empty when the maker is unknown.
        return maker;
    }

    public static boolean isHuawei(Context ctx) {
        return "huawei".equals(getRomType(ctx));
    }
}
