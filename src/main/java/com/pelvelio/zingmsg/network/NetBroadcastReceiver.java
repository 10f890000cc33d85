/*
 * Passes connectivity-change broadcasts on to one NetChangeListener as the state code from
 * NetUtil.getNetWorkState. Other broadcast actions are dropped.
 */
package com.pelvelio.zingmsg.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.pelvelio.zingmsg.ui.BaseActivity;

/**
 * 网络监听广播
 */
public class NetBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "NetBroadcastReceiver";

	/**
	 * Copied from BaseActivity.listener when the receiver is built, so a listener assigned there
	 * later is not seen by this instance.
	 */
	public NetChangeListener listener = BaseActivity.listener;

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d(TAG,"NetBroadcastReceiver NetBroadcastReceiver changed");
		/**
		 * 只处理网络变化广播
		 */
		if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			return;
		}
		int netWorkState = NetUtil.getNetWorkState(context);
		// With no listener the state is still computed but goes nowhere.
		if (listener != null) {
			listener.onChangeListener(netWorkState);
		}
	}

	public interface NetChangeListener {
		void onChangeListener(int status);
	}
}
