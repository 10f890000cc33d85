/*
 * Two receivers that ask ServiceManager to start the alert service for any broadcast delivered to
 * them, ignoring the intent's action and extras.
 */
package com.pelvelio.zingmsg.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvelio.zingmsg.tools.ServiceManager;

public class WakeUpReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		//重新启动服务
        ServiceManager.getInstance().startAlertServiceSave(context);
	}

	/**
	 * Does the same as the outer onReceive.
	 */
	public static class WakeUpAutoStartReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
            ServiceManager.getInstance().startAlertServiceSave(context);
		}
	}
}
