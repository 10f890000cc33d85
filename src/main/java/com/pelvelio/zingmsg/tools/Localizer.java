package com.pelvelio.zingmsg.tools;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.pelvelio.zingmsg.log.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's position for the page (JsInterface.getLocation): the newest last known fix of the
 * enabled location providers. The caller checks the location permission first.
 */
public class Localizer {

    private static final String TAG = "Localizer";

    private final Context context;

    public Localizer(Context context) {
        // Application context, so a kept Localizer does not hold an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * isSuccess true with lat, lon, accuracy, provider and time; or isSuccess false with a message.
     */
    public Map<String, Object> requestLocation() {
        Map<String, Object> ret = new HashMap<>();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (lm != null) {
            // Only enabled providers, and only their cached fixes; nothing new is requested, so
            // the fix may be old. Its time goes to the page.
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                // The newest fix wins, not the most accurate one.
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        }
        if (best == null) {
            LogUtil.error("requestLocation no location", TAG);
            ret.put("isSuccess", false);
            // Shown by the page as it stands.
            ret.put("message", "无法获取位置");
        } else {
            ret.put("isSuccess", true);
            ret.put("lat", best.getLatitude());
            ret.put("lon", best.getLongitude());
            ret.put("accuracy", best.getAccuracy());
            ret.put("provider", best.getProvider());
            ret.put("time", best.getTime());
        }
        return ret;
    }
}
