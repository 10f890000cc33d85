package com.pelvelio.zingmsg.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.pelvelio.zingmsg.tools.ServiceManager;

/**
 * The one-pixel activity ServiceManager opens while the screen is off (keeps the process in the
 * foreground) and finishes when the user unlocks.
 */
public class OnePActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Anchored top-left at 0,0 with a 1x1 size, so the window covers almost nothing.
        window.setGravity(Gravity.START | Gravity.TOP);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = 0;
        params.width = 1;
        params.height = 1;
        window.setAttributes(params);
        // Registers itself so ServiceManager holds the instance it later finishes.
        ServiceManager.getInstance().setOnePixelActivity(this);
    }
}
