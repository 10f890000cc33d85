package com.pelvelio.zingmsg.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.tools.ServiceManager;

/**
 * The one-pixel screen ServiceManager opens while the screen is off (keep-alive) and finishes on
 * unlock.
 */
public class OnePActivity extends Activity {

    private static final String TAG = "OnePActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.debug("onCreate", TAG);
        Window window = getWindow();
        window.setGravity(Gravity.START | Gravity.TOP);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = 0;
        params.width = 1;
        params.height = 1;
        window.setAttributes(params);
        ServiceManager.getInstance().setOnePixelActivity(this);
    }
}
