/*
 * Abstract activity that fixes portrait orientation, inflates the subclass layout and watches
 * connectivity, showing a retry dialog while offline. onCreate runs in a set order: orientation,
 * the layout from initLayout, the shared listener and, on Android N and later, a connectivity
 * receiver. It then makes an immediate network check and calls initView and initData. Network
 * changes arrive through onChangeListener, which updates netType and shows or hides the dialog;
 * the dialog's button calls the subclass's netErrRetry.
 */
package com.pelvelio.zingmsg.ui;

import android.app.AlertDialog;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.pelvelio.zingmsg.R;
import com.pelvelio.zingmsg.network.NetBroadcastReceiver;
import com.pelvelio.zingmsg.network.NetUtil;

/**
 * 基础activity，一些公共样式和业务封装到这里
 */
public abstract class BaseActivity extends AppCompatActivity implements NetBroadcastReceiver.NetChangeListener {


    //网络监听
    private  NetBroadcastReceiver netBroadcastReceiver;
    /**
     * Last network type reported by NetUtil or the receiver; only 0 and 1 count as connected.
     */
    private  int netType;
    /**
     * Static: the most recently created activity, handed to the NetBroadcastReceiver it creates;
     * cleared when that activity is destroyed.
     */
    public static NetBroadcastReceiver.NetChangeListener listener;
    /**
     * One dialog is reused while the network stays down; hiding drops it, so the next outage
     * builds a new one.
     */
    private AlertDialog alertDialog = null;
    private long mLastBackTime = 0;  //上次点击返回的时间
    private long TIME_DIFF = 2000;  //允许退出的有效时间间隔
    /**
     * 抽象方法，用作日志输出
     *
     * @return 类名
     */
    protected abstract String getTAG();

    /**
     * 抽象方法，子类实现用来填写网络超时重试方法
     */
    protected abstract void netErrRetry();

    /**
     * activity载入时的布局
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //强制竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);
        //初始化布局
        int layoutId = initLayout();
        // The subclass supplies the layout id.
        setContentView(layoutId);


        //检测网络
        listener = this;

        // The connectivity receiver is registered only on N and later, and unregistered in
        // onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        netBroadcastReceiver = new NetBroadcastReceiver();
        registerReceiver(netBroadcastReceiver, filter);}

        // The check runs before initView, so the offline dialog can appear before the subclass has
        // set up its views.
        checkNet();

        initView();
        initData();
    }



    /**
     * 检查网络连接
     *
     * @return false 未连接网络, true 已连接网络
     */
    public boolean checkNet() {
        // 获取当前网络状态
        netType = NetUtil.getNetWorkState(this);
        if (!isNetConnect()) {
            showNetDialog();
        }
        // The dialog is shown only when offline, and the same test gives the return value.
        return isNetConnect();
    }


    /**
     * 网络发生变化时执行本方法，可以做网络刷新
     *
     * @param netMobile 网络类型
     */
    @Override
    public void onChangeListener(int netMobile) {
        netType = netMobile;
        Log.d(getTAG(), "netType : " +netMobile);
        if (!isNetConnect()) {
            showNetDialog();
        } else {
            hideNetDialog();
        }
    }

    /**
     * 隐藏对话框
     */
    private void hideNetDialog() {
        if( alertDialog != null )
            alertDialog.dismiss();
        alertDialog = null ;
    }

    /**
     * 展示对话框
     */
    private void showNetDialog() {
        if (alertDialog == null)
            alertDialog = new AlertDialog.Builder(this).setTitle(R.string.net_dialog_title).setMessage(R.string.net_dialog_msg)
                    .setPositiveButton(R.string.net_dialog_retry, (d, which) -> netErrRetry()).create();
        // show is called on every offline report, including when the dialog already exists.
        alertDialog.show();
    }


    /**
     * 是否连接网络
     *
     * @return true:已连接网络 false:未连接网络
     */
    public boolean isNetConnect() {
        // True only for types 0 and 1; any other value, -1 included, gives false, so a type of 2
        // yields false.
        return netType != 1 && netType != 0 ? (netType == -1 ? false : false) : true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 初始化布局，返回R.layout.xxxx
     */
    protected abstract int initLayout();

    /**
     * 初始化view
     */
    protected abstract void initView();

    /**
     * 初始化数据
     */
    protected abstract void initData();

    public void finishActivity() {
        finish();
    }

    public void showMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // The receiver is non-null only when it was registered on N and later, so older versions
        // skip unregistering.
        if (netBroadcastReceiver != null) {
            unregisterReceiver(netBroadcastReceiver);
        }
        // The shared listener is cleared only while it still points here, so a newer activity's
        // assignment survives this one's destruction.
        if (listener == this) {
            listener = null;
        }
        super.onDestroy();
    }

    private void exit(){
        Handler handler = new Handler();
        // After a 3000 ms delay the activity finishes and System.exit(0) ends the process.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                finish();
                System.exit(0);
            }
        }, 3000);
    }

}
