/*
 * Runs a Bluetooth label-printing flow for a web-view activity. A print call stores a pending job
 * in a PrintObj: one QR URL, one barcode URL, or a comma-separated list of barcodes. It then binds
 * GpPrintService, and once bound it scans for Bluetooth devices and shows them in a popup list. A
 * background ConnectThread asks the service to open a port to the chosen printer, and a
 * valid-printer broadcast then asks the user whether to start printing. Labels are built as
 * LabelCommand bytes, Base64-encoded and sent through the service, and each label response whose
 * second character is 0 moves a bulk job on to its next barcode. State shared across all of this
 * lives in the singleton: the weak activity reference, printObj, mGpService and the receiver
 * flags. clean() tears it all down and drops the instance.
 */
package com.pelvelio.zingmsg.tools;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gprinter.aidl.GpService;
import com.gprinter.command.EscCommand;
import com.gprinter.command.GpCom;
import com.gprinter.command.GpUtils;
import com.gprinter.command.LabelCommand;
import com.gprinter.service.GpPrintService;
import com.pelvelio.zingmsg.R;
import com.pelvelio.zingmsg.domain.BluetoothBean;
import com.pelvelio.zingmsg.domain.PrintObj;
import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.service.AlertService;
import com.pelvelio.zingmsg.ui.WebViewActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * Singleton holding all printer, dialog and receiver state for one WebViewActivity; most entry
 * points look the activity up through getWebActivity and quietly do nothing when it is gone.
 */
public class PrinterUtil {

    //PopupWindow
    private PopupWindow pw;
    //蓝牙设备
    private List<BluetoothBean> mBluetoothList;
    /**
     * Devices found during one scan; replaced by an empty set at each searchBlueToothDevice call
     * and copied into mBluetoothList when the discovery-finished broadcast arrives.
     */
    private Set<BluetoothBean> mBluetoothSet;
    /**
     * Filled lazily by getBluetoothAdapter and reused by every Bluetooth call in this class.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private static final String TAG = "PrinterUtil";
    /**
     * Printer slot id passed to every GpService call, so only slot 0 is ever opened, queried or
     * printed to.
     */
    public static final int mPrinterIndex = 0;
    /**
     * Request code handed to queryPrinterStatus in reqPrinterObjLabel.
     */
    private final static int REQUEST_PRINT_LABEL = 0xfd;

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile PrinterUtil mInstance;
    private WeakReference<WebViewActivity> activity;

    /**
     * The connection thread from the latest connect2Print call; interrupted and replaced on each
     * new connect.
     */
    private ConnectThread mThread;
    private BluetoothBroadcastReceiver receiver;
    /**
     * RFCOMM socket made by the ConnectThread constructor only while this is null; closeSocket
     * closes it and sets it back to null.
     */
    private BluetoothSocket socket;
    /**
     * Binder proxy to the print service, set in onServiceConnected and nulled in
     * onServiceDisconnected; the send and print methods check it for null before use.
     */
    private GpService mGpService = null;
    private PrinterServiceConnection printConn = null;
    /**
     * Guards printerStatusBroadcastReceiver so it is registered at most once; both register
     * methods and the unregister method are synchronized on this object.
     */
    boolean isPrinterRevReg = false;
    /**
     * Created once by showConnectWait and reused for every later connection wait.
     */
    private ProgressDialog pdSearch;

    /**
     * The activity is held weakly so the singleton does not keep a destroyed activity alive. Every
     * use goes through getWebActivity and checks for null.
     */
    private PrinterUtil(WebViewActivity activity) {
        this.activity = new WeakReference<WebViewActivity>(activity);
        printObj = null;
    }


    /**
     * Double-checked locking: with no instance and a null activity this returns null. Once the
     * instance exists, the activity argument is ignored, so the weak reference keeps pointing to
     * the first activity until clean() drops the instance.
     */
    public static PrinterUtil getInstance(WebViewActivity activity) {
        if (mInstance == null && activity != null) {
            synchronized (PrinterUtil.class) {
                if (mInstance == null) {
                    mInstance = new PrinterUtil(activity);
                }
            }
        }
        return mInstance;
    }


    /**
     * Unregisters through the activity and clears the flag only if unregisterReceiver succeeds; an
     * exception is logged and the flag stays true.
     */
    private synchronized void unRegPrinterReceiver(){
        LogUtil.debug( "unRegPrinterReceiver " + isPrinterRevReg,  TAG);
        if(isPrinterRevReg == true){
            WebViewActivity activityWebView = getWebActivity();
            if(activityWebView != null){
                try {
                    activityWebView.unregisterReceiver(printerStatusBroadcastReceiver);
                    isPrinterRevReg = false;
                }catch (Exception e ){
                    LogUtil.error(e,  TAG);
                }
            }
        }

    }
    /**
     * Same three printer actions as the activity variant, but registered on an AlertService
     * context. On API 33 and above, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this
     * app.
     */
    private synchronized void registerBroadcast(AlertService service) {
        LogUtil.debug( "reg printer broadcast alert " + isPrinterRevReg,  TAG);
        if(isPrinterRevReg == false) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("action.connect.status");
            filter.addAction("action.device.label.response");
            filter.addAction("action.device.real.status");
            if (Build.VERSION.SDK_INT >= 33) {
                service.registerReceiver(printerStatusBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                service.registerReceiver(printerStatusBroadcastReceiver, filter);
            }
            isPrinterRevReg = true;
        }
    }

    /**
     * Called from ConnectThread just before openPort, so the connect-status broadcasts that follow
     * the port opening are caught.
     */
    private synchronized void registerBroadcast(WebViewActivity activity) {
        LogUtil.debug( "reg printer broadcast " + isPrinterRevReg,  TAG);
        if(isPrinterRevReg == false) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("action.connect.status");
            filter.addAction("action.device.label.response");
            filter.addAction("action.device.real.status");
            if (Build.VERSION.SDK_INT >= 33) {
                activity.registerReceiver(printerStatusBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(printerStatusBroadcastReceiver, filter);
            }
            isPrinterRevReg = true;
        }
    }


    /**
     * The dialog is made cancelable by the back key (last argument true) but not by touching
     * outside it; it stays up until a status broadcast, a search result or an error dismisses it.
     */
    public void showConnectWait(){
        WebViewActivity activityWebView = getWebActivity();
        if (activityWebView != null) {
            if (pdSearch == null) {
                pdSearch = ProgressDialog.show(activityWebView, "", "正在连接蓝牙打印机", true, true);
                pdSearch.setCanceledOnTouchOutside(false);
            }
            pdSearch.show();
        }
    }


    public void dismissConnectWait(){
        // Safe to call repeatedly; it does nothing when the dialog was never created or is already
        // hidden.
        if (pdSearch != null && pdSearch.isShowing()) {
            pdSearch.dismiss();
        }
    }

    /**
     * 取消pop
     */
    private void closePopupWindow() {
        // pw is cleared only when it was showing, so a popup dismissed by an outside touch keeps
        // its reference until the next popup replaces it.
        if(pw != null && pw.isShowing())
        {
            pw.dismiss();
            pw = null;
        }
    }

    /**
     * Handles printer-service broadcasts: connection status changes, real-status replies, and the
     * label response that the printer sends after each label printed with response mode on.
     */
    private BroadcastReceiver printerStatusBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.debug("printerStatusBroadcastReceiver action :" + action,  TAG);
            if ("action.connect.status".equals(action)) {
                // Only statuses 0 and 4 (no connection, invalid printer) and 5 (valid printer)
                // change the UI; 1, 2 and 3 are just logged.
                int type = intent.getIntExtra("connect.status", 0);
                intent.getIntExtra("printer.id", 0);
                if (type == 2) {
                    LogUtil.debug("printerStatusBroadcastReceiver STATE_CONNECTING",  TAG);
                } else if (type == 0) {
                    LogUtil.debug("printerStatusBroadcastReceiver STATE_NONE",  TAG);
                    dismissConnectWait();
                } else if (type == 5) {
                    LogUtil.debug("printerStatusBroadcastReceiver STATE_VALID_PRINTER",  TAG);
                    // The success dialog dismisses the wait dialog itself, so this branch does
                    // not.
                    showSuccessDialog();
                } else if (type == 4) {
                    LogUtil.debug("printerStatusBroadcastReceiver STATE_INVALID_PRINTER",  TAG);
                    dismissConnectWait();
                } else if (type == 3) {
                    LogUtil.debug("printerStatusBroadcastReceiver STATE_CONNECTED",  TAG);
                } else if (type == 1) {
                    LogUtil.debug("printerStatusBroadcastReceiver STATE_LISTEN",  TAG);
                }

            }else if("action.device.real.status".equals(action)){
                getWebActivity();
                // Real-status replies are only logged; their request code defaults to -1 when
                // missing.
                int requestCode = intent.getIntExtra("printer.request_code", -1);
                LogUtil.debug( "ACTION_DEVICE_REAL_STATUS "  + requestCode,  TAG);
            }else if (action.equals("action.device.label.response")) {
                // The printer's reply bytes, decoded only up to the reported count, which defaults
                // to 1.
                byte[] data = intent.getByteArrayExtra("printer.label.response");
                int cnt = intent.getIntExtra("printer.label.response.cnt", 1);
                String d = new String(data, 0, cnt);
                // A job counts as bulk only while its barcode list still has entries and neither
                // single URL is set. For example, with ["B"] left after printing "A", isBulk is
                // true, and with [] left it is false.
                boolean isBulk = false;
                if (printObj != null) {
                    if (printObj.brUrlArr.size() > 0) {
                        if(StringUtils.isEmpty(printObj.brUrl) && StringUtils.isEmpty(printObj.qrUrl)) {
                            isBulk = true;

                        }
                    }
                }
                // isUrl only fires while printObj still holds a single URL; printObjLabel normally
                // nulls printObj after a single label, so that case usually goes to the
                // unRegPrinterReceiver branch.
                boolean isUrl = false;
                if(printObj != null && (StringUtils.isNotEmpty(printObj.brUrl) || StringUtils.isNotEmpty(printObj.qrUrl))){
                    isUrl = true;
                }

                LogUtil.debug( "ACTION_LABEL_RESPONSE "  + d + " " + isBulk,  TAG);
                // A second character of 0 is taken as the printer being ready. Trace of bulk
                // ["A","B"]: "A" is printed with ["B"] left; the first response prints "B" with []
                // left; the next response finds isBulk false and unregisters. Any other response
                // value does nothing, so the job stops there.
                if(d.charAt(1) == 0){
                    LogUtil.debug( "ACTION_LABEL_RESPONSE 0x00 "  + d + " " + isBulk,  TAG);
                    if(isBulk == true){
                        printObjLabel();
                    }else{
                        unRegPrinterReceiver();
                    }
                    if(isUrl == true){
                        printObj.brUrl = null;
                        printObj.qrUrl = null;
                        unRegPrinterReceiver();
                    }
                }
            }

        }
    };

    /**
     * Stops repeated valid-printer broadcasts from stacking several confirm dialogs; reset by
     * either button or by cancelling.
     */
    boolean isSuccessDialogShow = false;
    private synchronized void showSuccessDialog() {

        // The flag stops repeated valid-printer broadcasts from stacking several dialogs. It
        // resets when a button is pressed or the dialog is cancelled.
        if(isSuccessDialogShow == false) {
            isSuccessDialogShow = true;
            dismissConnectWait();
            WebViewActivity activityWebView = getWebActivity();
            if (activityWebView != null) {
                DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                dialog.dismiss();
                                isSuccessDialogShow = false;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Starts the job with its first label; for a bulk job, the rest
                                // follow from label responses in printerStatusBroadcastReceiver.
                                printObjLabel();
                                isSuccessDialogShow = false;
                                break;
                            }
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(activityWebView);
                builder.setTitle("提示");
                builder.setMessage("连接成功，是否开始打印?");
                builder.setPositiveButton("确定", mOnClickListener);
                builder.setNegativeButton("取消", mOnClickListener);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        isSuccessDialogShow = false;
                    }
                });
                builder.create().show();
            }
        }
    }

    /**
     * Offers a retry that reruns the whole device search, including the cached device list if one
     * exists.
     */
    private void showErrorDialog() {
        dismissConnectWait();
        WebViewActivity activityWebView = getWebActivity();
        if (activityWebView != null) {
            DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE: {
                            dialog.dismiss();
                            break;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                            searchBlueToothDevice();
                            break;
                        }
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(activityWebView);
            builder.setTitle("提示");
            builder.setMessage("连接失败，是否重试?");
            builder.setPositiveButton("确定", mOnClickListener);
            builder.setNegativeButton("取消", mOnClickListener);
            builder.create().show();
        }
    }

    /**
     * 获取屏幕宽度
     */
    public int getScreenWidth(WebViewActivity activityWebView) {
        // Used by showBluetoothPop to size the popup as a fraction of the screen width in pixels.
        DisplayMetrics dm = new DisplayMetrics();
        activityWebView.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }


    /**
     * Discovery results arrive only through BluetoothBroadcastReceiver, so regBlueReceiver must
     * run before this to catch them.
     */
    public synchronized void blueToothDiscovery(){
        mBluetoothAdapter = getBluetoothAdapter();
        mBluetoothAdapter.startDiscovery();
    }

    /**
     * Entry point of the search. It needs Bluetooth to be present and enabled; it shows the cached
     * device list when one exists, and otherwise starts a new scan.
     */
    public synchronized void searchBlueToothDevice(){
        LogUtil.debug( "printer searchBlueToothDevice ",  TAG);
        WebViewActivity activityWebView = getWebActivity();
        if (activityWebView != null) {
            // Stays false only when discovery starts, so the wait dialog stays up until the
            // discovery-finished broadcast dismisses it; every early return and exception sets it
            // so finally closes the dialog.
            boolean isCloseConnectWait = false;
            try {
                showConnectWait();
                mBluetoothSet = new HashSet<>();
                mBluetoothAdapter = getBluetoothAdapter();
                if (mBluetoothAdapter == null) {
                    showToast("当前设备不支持蓝牙");
                    isCloseConnectWait = true;
                    return;
                }
                if (!mBluetoothAdapter.isEnabled()) {
                    isCloseConnectWait = true;
                    // Asks the user to turn Bluetooth on and returns at once; this method does not
                    // resume the search afterwards.
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                    activityWebView.startActivityForResult(intent, 115);
                    return;
                }
                if (mBluetoothAdapter.isEnabled()) {
                    regBlueReceiver(activityWebView);
                    // A list from an earlier scan is shown without rescanning; the popup's refresh
                    // button is the way to force a fresh scan.
                    if (mBluetoothList != null && mBluetoothList.size() > 0) {
                        isCloseConnectWait = true;
                        showBluetoothPop(mBluetoothList);
                    } else {
                        blueToothDiscovery();
                    }
                }
            } catch (Exception e) {
                LogUtil.error(e,  TAG);
                isCloseConnectWait = true;
            } finally {
                if (isCloseConnectWait == true) {
                    dismissConnectWait();
                }
            }
        }
    }

    public void stopClose(){}

    //调用蓝牙
    public BluetoothAdapter getBluetoothAdapter(){
        // The default adapter is null on hardware without Bluetooth, which searchBlueToothDevice
        // reports with a toast.
        if(mBluetoothAdapter == null){
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return  mBluetoothAdapter;
    }

    //连接打印机列表
    private void showBluetoothPop(List<BluetoothBean> bluetoothList) {

        // Builds the device list popup. Picking a row closes it and starts a connection; refresh
        // closes it and starts a new discovery.
        WebViewActivity activityWebView = getWebActivity();
        if (activityWebView != null) {
            View view = LayoutInflater.from(activityWebView).inflate(R.layout.layout_bluetooth, null);
            ListView mListView = view.findViewById(R.id.lv_bluetooth);
            BluetoothListAdapter myBluetoothAdapter = new BluetoothListAdapter(bluetoothList, activityWebView);
            mListView.setAdapter(myBluetoothAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // Guards against a click on an empty list before indexing into it.
                    if (bluetoothList.size() == 0) return;
                    closePopupWindow();
                    showConnectWait();
                    // The bean's device was got from the adapter by address when it was found, so
                    // it stays usable after discovery ends.
                    connect2Print(bluetoothList.get(position).mBluetoothAddress, bluetoothList.get(position).mBluetoothDevice);
                }
            });

            // Refresh does not clear mBluetoothSet, so the new scan adds to the devices already
            // collected.
            view.findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    closePopupWindow();
                    showConnectWait();
                    regBlueReceiver(activityWebView);
                    blueToothDiscovery();
                }
            });
            closePopupWindow();
            // Popup width is 80% of the screen, e.g. 1080 px gives 864 px; the height wraps the
            // list.
            pw = new PopupWindow(view, (int)(getScreenWidth(activityWebView) * 0.8), LinearLayout.LayoutParams.WRAP_CONTENT);
            pw.setBackgroundDrawable(new ColorDrawable(0));
            pw.setOutsideTouchable(true);
            pw.setFocusable(true);
            // Dims the activity window to alpha 0.7 while the popup shows; the dismiss listener
            // below restores 1.
            WindowManager.LayoutParams lp = activityWebView.getWindow().getAttributes();
            lp.alpha = 0.7f;
            activityWebView.getWindow().setAttributes(lp);
            pw.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    WindowManager.LayoutParams lp = activityWebView.getWindow().getAttributes();
                    lp.alpha = 1f;
                    activityWebView.getWindow().setAttributes(lp);
                }
            });

            // 设置弹出窗体显示时的动画
            pw.setAnimationStyle(R.style.PopAnim);
            pw.showAtLocation(view, Gravity.CENTER, 0, 0);

        }

    }

    /**
     * 从打印机关端口
     */

    public synchronized void closePort(){
        try {
            LogUtil.debug( "closePort ",  TAG);
            // Remote or other errors are logged and swallowed, so disconnect2Print always goes on
            // to close the socket.
            if (mGpService != null)
                mGpService.closePort(mPrinterIndex);
        } catch (Exception e) {
            LogUtil.error(e,  TAG);
        }

    }

    /**
     * 断开连接
     */
    public synchronized void disconnect2Print() {
        LogUtil.debug( "disconnect2Print ",  TAG);
        // Closes the port before the socket; both steps log their failures rather than throwing.
        closePort();
        closeSocket();

    }
    /**
     * 连接
     */
    public synchronized void connect2Print(String macAddress, BluetoothDevice device){

        // Stopping the old thread and disconnecting first leaves socket null, so the new
        // ConnectThread constructor makes a fresh socket for the newly chosen device.
        closeThread();
        disconnect2Print();
        mThread = new ConnectThread(macAddress, device);
        mThread.start();
    }


    /**
     * Checks slots 0 to 2 and marks true only those whose service status is 3 (connected). A slot
     * whose query throws RemoteException stays false.
     */
    public boolean[] getPrintConnectState() {
        boolean[] state = new boolean[3];
        for (int i = 0; i < 3; i++) {
            state[i] = false;
        }
        for (int index = 0; index < 3; index++) {
            try {
                int printStatus = mGpService.getPrinterConnectStatus(index);
                // 3: connected
                if (printStatus == 3) {
                    state[index] = true;
                }
                LogUtil.debug( "getPrintConnectState "+ index +" status:" + printStatus,  TAG);
            } catch (RemoteException e) {
                LogUtil.error(e,  TAG);
            }
        }
        return state;
    }

    /**
     * Single point for getting the activity; it logs an error whenever the weak reference is empty
     * or has been cleared.
     */
    private WebViewActivity getWebActivity(){
        WebViewActivity ret = null;
        if (activity != null) {
            ret = activity.get();
        }
        if(ret == null){
            LogUtil.error("getWebActivity ret null",  TAG);
        }
        return ret;
    }


    /**
     * The activity argument is not kept; the connection only sets mGpService and starts the
     * search.
     */
    class PrinterServiceConnection implements ServiceConnection {

        public PrinterServiceConnection(WebViewActivity activityMain) {
            super();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.debug( "ServiceConnection onServiceDisconnected ",  TAG);
            mGpService = null;

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.debug( "ServiceConnection onServiceConnected ",  TAG);
            mGpService = GpService.Stub.asInterface(service);
            // Binding is what moves a first print request forward: once the service is bound, the
            // device search starts here.
            searchBlueToothDevice();

        }
    }

    /**
     * Returns true when it has just started a bind, in which case the search continues later in
     * onServiceConnected. Returns false when the service is already bound or the activity is gone,
     * and the print methods then call searchBlueToothDevice themselves.
     */
    public boolean isNewConnection(){
        //进入启动整个流程
        if (printConn == null || mGpService == null) {
            WebViewActivity activityWebView = getWebActivity();
            if (activityWebView != null) {
                // Drops any half-set-up connection before binding a new one, so at most one
                // PrinterServiceConnection is bound at a time.
                unbindPrintService();
                printConn = new PrinterServiceConnection(activityWebView);
                Intent intent = new Intent(activityWebView, GpPrintService.class);
                activityWebView.bindService(intent, printConn, Context.BIND_AUTO_CREATE);
                return true;
            }
        }
        return false;
    }

    /**
     * Splits on commas; for example "A,,B" gives ["A","","B"], and printObjLabel skips the empty
     * entry, while "," yields an empty array so no job is created. Any pending job is replaced,
     * not merged.
     */
    public synchronized void printBarUrlBulk(String barUrls){
        if(this.printObj != null){
            LogUtil.error( "Exception printBarUrlBulk obj is not null " + barUrls,  TAG);
        }
        if  (StringUtils.isNotEmpty(barUrls)) {
            String[] barArr = barUrls.split(",");
            if (barArr != null && barArr.length > 0) {
                this.printObj = new PrintObj();
                Collections.addAll(this.printObj.brUrlArr, barArr);
                if(isNewConnection() == false){
                    searchBlueToothDevice();
                }

            }
        }
    }

    /**
     * Replaces any pending job with a single barcode label; a null or empty URL is ignored.
     */
    public synchronized void printBarUrl(String barUrl){
        if(this.printObj != null){
            LogUtil.error( "Exception printBarUrl obj is not null " + barUrl,  TAG);
        }
        if  (StringUtils.isNotEmpty(barUrl)) {
            this.printObj = new PrintObj();
            this.printObj.brUrl = barUrl;
            if(isNewConnection() == false){
                searchBlueToothDevice();
            }
        }
    }

    /**
     * Replaces any pending job with a single QR label; a null or empty URL is ignored.
     */
    public synchronized void printQRUrl(String qrUrl){
        if(this.printObj != null){
            LogUtil.error( "Exception printQRUrl obj is not null " + qrUrl,  TAG);
        }
        if  (StringUtils.isNotEmpty(qrUrl)) {
            this.printObj = new PrintObj();
            this.printObj.qrUrl = qrUrl;
            if(isNewConnection() == false){
                searchBlueToothDevice();
            }

        }
    }

    /**
     * The one pending print job. printObjLabel clears it after a single label; a bulk job stays
     * here while its list drains.
     */
    private PrintObj printObj;

    /**
     * Interrupts the thread and forgets it; any exception from interrupt is only logged.
     */
    private void closeThread(){
        LogUtil.debug( "closeThread ",  TAG);
        if (mThread != null) {
            try {
                mThread.interrupt();
            }catch(Exception e){
                LogUtil.error(e,  TAG);
            }
            mThread = null;
        }
    }

    /**
     * socket is nulled even when close fails, so the next ConnectThread always creates a new one.
     */
    private void closeSocket(){
        LogUtil.debug( "closeSocket ",  TAG);
        try {
            if(socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            LogUtil.error(e,  TAG);
        }
        socket = null;
    }

    /**
     * Clears receiver only when the activity is alive, so with no activity the reference is kept
     * and regBlueReceiver will not register again.
     */
    private void unRegBlueReceiver() {
        LogUtil.debug( "unRegBlueReceiver ",  TAG);
        WebViewActivity activityWebView = getWebActivity();
        if (activityWebView != null){
            if(receiver != null) {
                try{
                    activityWebView.unregisterReceiver(receiver);
                }catch(Exception e ){
                    LogUtil.error(e,  TAG);
                }
                receiver = null;
            }
        }
    }
    /**
     * Registers for device-found and discovery-finished at most once per scan; the receiver
     * unregisters itself when discovery finishes.
     */
    private void regBlueReceiver(WebViewActivity activityWebView) {
        if(receiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            receiver = new PrinterUtil.BluetoothBroadcastReceiver();
            activityWebView.registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Order of teardown: port and socket first, then the service binding, the thread and both
     * receivers while the activity is still reachable, and only then the weak reference and the
     * singleton, so the next getInstance builds a new instance.
     */
    public void clean(){
        LogUtil.debug( "clean ",  TAG);
        disconnect2Print();
        unbindPrintService();
        closeThread();
        unRegBlueReceiver();
        unRegPrinterReceiver();
        activity.clear();
        mInstance = null;
    }

    /**
     * Runs the connection off the UI thread. The service calls it makes are remote binder calls,
     * and the port open is asynchronous, with its result arriving as broadcasts.
     */
    private class ConnectThread extends Thread {
        private BluetoothDevice mmDevice;

        /**
         * Runs on the calling thread and only prepares an RFCOMM socket for the fixed SPP UUID;
         * this class never connects it, because the printer link is opened by the service's
         * openPort.
         */
        public ConnectThread(String mac, BluetoothDevice device) {
            mmDevice = device;
            String SPP_UUID = "00001101-0000-1000-8000-00805f9b34fb";
            try {
                if(socket == null) {
                    socket = device.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
                }

            } catch (Exception e) {
                LogUtil.error(e,  TAG);
            }
        }

        @Override
        public void run() {

            mBluetoothAdapter = getBluetoothAdapter();
            // Discovery is cancelled before connecting, since an active Bluetooth scan slows down
            // new connections.
            mBluetoothAdapter.cancelDiscovery();
            try {
                LogUtil.debug( "ConnectThread connect begin",  TAG);
                if(socket != null && socket.isConnected() == true){
                    LogUtil.debug( "ConnectThread has connect",  TAG);
                }else {
                    try {

                        if (mGpService != null) {
                            // Only slot state 0 leads to a port being opened. States 1 and 2 leave
                            // the wait dialog up for later broadcasts, state 3 reports the printer
                            // as busy, and any other state just closes the wait dialog.
                            int state = mGpService.getPrinterConnectStatus(mPrinterIndex);
                            LogUtil.debug( "ConnectThread getPrinterConnectStatus " + state,  TAG);
                            WebViewActivity activityMain = getWebActivity();
                            switch (state) {
                                case 0: {
                                    LogUtil.debug( "ConnectThread STATE_NONE",  TAG);
                                    if(activityMain != null){
                                        // The printer receiver must be registered before openPort,
                                        // or the valid-printer broadcast that opens the confirm
                                        // dialog could be missed.
                                        registerBroadcast(activityMain);
                                    }
                                    // 4: bluetooth connection
                                    mGpService.openPort(mPrinterIndex, 4, mmDevice.getAddress(), 0);
                                    // The port opens with connection type 4 (Bluetooth, as the
                                    // line above says) and the chosen device's address; the
                                    // success or failure comes back as action.connect.status.
                                    break;
                                }
                                case 2: {
                                    LogUtil.debug( "ConnectThread STATE_CONNECTING",  TAG);
                                    break;
                                }
                                case 3: {
                                    LogUtil.debug( "ConnectThread STATE_CONNECTED",  TAG);
                                    dismissConnectWait();
                                    showToast( "打印机正在使用");
                                    break;
                                }
                                case 1: {
                                    LogUtil.debug( "ConnectThread STATE_LISTEN",  TAG);
                                    break;
                                }
                                default: {
                                    LogUtil.debug( "ConnectThread default",  TAG);
                                    dismissConnectWait();
                                    break;
                                }
                            }
                        } else {
                            LogUtil.debug( "ConnectThread mGpService null ",  TAG);
                        }
                    } catch (Exception e) {
                        LogUtil.error(e,  TAG);
                    }
                }
            } catch (Exception e) {
                LogUtil.error(e,  TAG);
                try {
                    // Any failure outside the inner try drops the port and the socket; a second
                    // failure there is ignored.
                    disconnect2Print();
                } catch (Exception e2) {

                }
            }
        }
    }

    /**
     * Shows each found device's name and address; it holds the activity weakly, like the outer
     * class.
     */
    class BluetoothListAdapter extends BaseAdapter {
        private WeakReference<WebViewActivity> activity;
        private List<BluetoothBean> bluetoothList;

        public BluetoothListAdapter(List<BluetoothBean> bluetoothList, WebViewActivity activityWebView) {
            this.bluetoothList = bluetoothList;
            activity = new WeakReference<WebViewActivity>(activityWebView);
        }

        @Override
        public int getCount() {
            return bluetoothList.size();
        }

        @Override
        public Object getItem(int position) {
            return bluetoothList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflation needs the activity; when the activity is gone the recycled view is
            // returned as it is.
            WebViewActivity activityMain = this.activity.get();
            if (activityMain != null) {
                ViewHolder holder = null;
                if (convertView == null) {
                    convertView = LayoutInflater.from(activityMain).inflate(R.layout.item_bluetooth, parent, false);
                    holder = new ViewHolder();
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // The two views are looked up again on every bind, so a holder from a recycled
                // view always gets refreshed references.
                holder.item_text = convertView.findViewById(R.id.item_text);
                holder.item_text_address = convertView.findViewById(R.id.item_text_address);
                holder.item_text.setText(bluetoothList.get(position).mBluetoothName);
                holder.item_text_address.setText(bluetoothList.get(position).mBluetoothAddress);
            }
            return convertView;
        }
        class ViewHolder {
            TextView item_text;
            TextView item_text_address;
        }
    }

    /**
     * Collects named devices during discovery and shows them when it ends; it unregisters itself
     * after each scan.
     */
    public class BluetoothBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            WebViewActivity activityWebView = getWebActivity();
            if (activityWebView != null) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Devices with no name are skipped, so unnamed printers never appear in the
                    // list.
                    if (!(device == null || device.getName() == null)) {

                        mBluetoothAdapter = getBluetoothAdapter();
                        BluetoothBean bluetoothBean = new BluetoothBean();
                        bluetoothBean.mBluetoothName = device.getName();
                        bluetoothBean.mBluetoothAddress = device.getAddress();
                        bluetoothBean.mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(bluetoothBean.mBluetoothAddress);

                        // Added to the set for this scan; it reaches the popup only after
                        // discovery finishes.
                        mBluetoothSet.add(bluetoothBean);
                        LogUtil.debug( " revBroadcast found " + device.getName() + " " + mBluetoothSet.size(),  TAG);
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    LogUtil.debug( " revBroadcast discover end  " + mBluetoothSet.size(),  TAG);
                    dismissConnectWait();
                    // With no devices found, a toast is shown; otherwise the set is copied into
                    // mBluetoothList in the set's iteration order and shown, and that copy is
                    // reused by later searches.
                    if (mBluetoothSet.size() == 0) {
                        ToastU.show(activityWebView, "搜索不到蓝牙打印机");
                        dismissConnectWait();
                    } else {
                        mBluetoothList = new ArrayList<>();
                        mBluetoothList.addAll(mBluetoothSet);
                        showBluetoothPop(mBluetoothList);
                    }
                    unRegBlueReceiver();
                }
            }
        }
    }


    /**
     * 解除绑定服务
     */
    private void unbindPrintService() {
        // Unbinds only while the activity is alive, but printConn is cleared in every case, so
        // isNewConnection will bind again next time.
        LogUtil.debug( "disconnectPrint begin " + (printConn != null),  TAG);
        if (printConn != null) {
            WebViewActivity activityWebView = getWebActivity();
            if(activityWebView != null){
                activityWebView.unbindService(printConn);
            }
        }
        printConn = null;
    }


    /**
     * If the printer reports command type 0 (ESC mode), an ESC init and status query is sent
     * before the label commands; any error, including a missing service, is logged and printing
     * goes on.
     */
    public void resetPrinterCommandType(){
        try {
            int type = mGpService.getPrinterCommandType(mPrinterIndex);
            // 0: ESC command mode
            if(type == 0){
                sendNullEscCmd();
            }
        }catch(Exception e){
            LogUtil.error(e, TAG);
        }
    }
    /**
     * Returns true once a status query has been sent for a pending single-URL job. In every other
     * case, and on a remote error, it unregisters the printer receiver and returns false.
     */
    public boolean reqPrinterObjLabel(){
        boolean result = false;
        if (printObj != null) {
            if (StringUtils.isNotEmpty(printObj.qrUrl) || StringUtils.isNotEmpty(printObj.brUrl) ){
                try{
                    LogUtil.debug( "reqPrinterObjLabel ",  TAG);
                    mGpService.queryPrinterStatus(mPrinterIndex, 1000, REQUEST_PRINT_LABEL);
                    return true;
                }catch(RemoteException e){
                    LogUtil.error(e,  TAG);
                }
            }
        }
        unRegPrinterReceiver();
        return result;
    }

    /**
     * Handles one label per call, in this priority: QR URL, then barcode URL, then the bulk list.
     * isPrintOk only means a send was attempted; send errors show up as toasts from printQRCode
     * and printBar, not in the return value.
     */
    public boolean printObjLabel(){
        boolean isPrintOk = false;
        boolean isBulk = false;
        if(this.printObj != null) {
            try {
                if (StringUtils.isNotEmpty(printObj.qrUrl)) {
                    resetPrinterCommandType();
                    printQRCode(printObj.qrUrl);
                    isPrintOk = true;
                }else if(StringUtils.isNotEmpty(printObj.brUrl)){
                    resetPrinterCommandType();
                    printBar(printObj.brUrl);
                    isPrintOk = true;
                }else if(this.printObj.brUrlArr.size() > 0){
                    resetPrinterCommandType();
                    // Removes entries until one is non-empty and prints it. For example,
                    // ["","A","B"] drops "" and "A", prints "A" and leaves ["B"] for the next
                    // label response.
                    while(printObj.brUrlArr.size() > 0) {
                        String barUrlTmp = printObj.brUrlArr.remove(0);
                        if (StringUtils.isNotEmpty(barUrlTmp)) {
                            printBar(barUrlTmp);
                            isPrintOk = true;
                            isBulk = true;
                            break;
                        }
                    }
                }
                // A single-URL job is finished once sent and is cleared here; a bulk job stays so
                // the next label response can continue it.
                if(isPrintOk == true){
                    if(isBulk == false) {
                        this.printObj = null;
                    }
                }
            }catch(Exception e ){
                LogUtil.error(e,  TAG);
            }
        }
        if(isPrintOk == false) {
            LogUtil.error("Exception printerObj not ok "  + (this.printObj != null),  TAG);
        }
        return isPrintOk;
    }


    /**
     * Builds one QR label of size 40x30 with gap 2. It prints in BACKWARD direction from origin
     * (0,0), with response mode on so the printer answers with the label response that drives
     * printerStatusBroadcastReceiver.
     */
    void printQRCode(String qrUrl) {

        if (mGpService != null) {
            LabelCommand tsc = new LabelCommand();
            // 设置标签尺寸宽高，按照实际尺寸设置
            tsc.addSize(40, 30);
            // 设置标签间隙，按照实际尺寸设置；如果为无间隙纸可以设置0
            tsc.addGap(2);
            // 设置打印方向
            tsc.addDirection(LabelCommand.DIRECTION.BACKWARD, LabelCommand.MIRROR.NORMAL);
            // 开启带Response的打印，用于连续打印
            tsc.addQueryPrinterStatus(LabelCommand.RESPONSE_MODE.ON);
            // 设置原点坐标
            tsc.addReference(0, 0);
            // 撕纸模式开启
            tsc.addTear(EscCommand.ENABLE.ON);
            // 清除打印缓冲区
            tsc.addCls();
            // 绘制二维码
            tsc.addQRCode(5, 5, LabelCommand.EEC.LEVEL_L, 4, LabelCommand.ROTATION.ROTATION_0, qrUrl);
            // 打印标签
            tsc.addPrint(1, 1);
            // 打印标签后 蜂鸣器响
            tsc.addSound(2, 100);
            // The command bytes are turned into a primitive array and Base64-encoded, because the
            // service takes label commands as a Base64 string.
            Vector<Byte> datas = tsc.getCommand();

            // 发送数据
            String str = Base64.encodeToString(GpUtils.ByteTo_byte(datas), Base64.DEFAULT);


            try {
                LogUtil.debug( "printQRCode send "  + qrUrl,  TAG);
                int rel = mGpService.sendLabelCommand(mPrinterIndex, str);
                // The service's int result is used as an index into ERROR_CODE; any non-success
                // code is shown to the user as a toast.
                GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rel];
                if (r != GpCom.ERROR_CODE.SUCCESS) {
                    showToast(GpCom.getErrorText(r));
                }
            } catch (RemoteException e) {
                LogUtil.error(e,  TAG);
            }

        }
    }

    /**
     * Same label setup as printQRCode, but in FORWARD direction with the origin moved to x 10, and
     * a Code128 barcode with human-readable text drawn at (20,40) with height 100.
     */
    void printBar(String brStr) {
        LogUtil.debug( "printBar begin " +brStr,  TAG);
        if (mGpService != null) {
            LabelCommand tsc = new LabelCommand();
            // 设置标签尺寸，按照实际尺寸设置
            tsc.addSize(40, 30);
            // 设置标签间隙，按照实际尺寸设置，如果为无间隙纸则设置为0
            tsc.addGap(2);
            // 设置打印方向
            tsc.addDirection(LabelCommand.DIRECTION.FORWARD, LabelCommand.MIRROR.NORMAL);
            // 开启带Response的打印，用于连续打印
            tsc.addQueryPrinterStatus(LabelCommand.RESPONSE_MODE.ON);
            // 设置原点坐标
            tsc.addReference(10, 0);
            // 撕纸模式开启
            tsc.addTear(EscCommand.ENABLE.ON);
            // 清除打印缓冲区
            tsc.addCls();

            tsc.add1DBarcode(20, 40, LabelCommand.BARCODETYPE.CODE128, 100, LabelCommand.READABEL.EANBEL, LabelCommand.ROTATION.ROTATION_0, brStr);
            // 打印标签
            tsc.addPrint(1, 1);
            // 打印标签后 蜂鸣器响
            tsc.addSound(2, 100);
            Vector<Byte> datas = tsc.getCommand();

            // 发送数据
            String str = Base64.encodeToString(GpUtils.ByteTo_byte(datas), Base64.DEFAULT);


            try {
                LogUtil.debug( "printBar send "  + brStr,  TAG);
                // Each call sends one label (addPrint(1, 1)); a bulk job relies on the
                // response-mode reply to send the next one.
                int rel = mGpService.sendLabelCommand(mPrinterIndex, str);
                GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rel];
                if (r != GpCom.ERROR_CODE.SUCCESS) {
                    showToast(GpCom.getErrorText(r));
                }
            } catch (RemoteException e) {
                LogUtil.error(e,  TAG);
            }

        }

    }


    /**
     * Resets a printer left in ESC mode: it sends initialize plus a status query and reports a
     * non-success result as a toast.
     */
    void sendNullEscCmd() {
        LogUtil.debug( "sendNullEscCmd begin ",  TAG);
        if (mGpService != null) {
            EscCommand esc = new EscCommand();
            esc.addInitializePrinter();
            esc.addQueryPrinterStatus();
            Vector<Byte> datas = esc.getCommand();
            byte[] bytes = GpUtils.ByteTo_byte(datas);
            String base64Cmd = Base64.encodeToString(bytes, Base64.DEFAULT);
            try {
                int rs = mGpService.sendEscCommand(mPrinterIndex, base64Cmd);
                GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rs];
                if (r != GpCom.ERROR_CODE.SUCCESS) {
                    showToast(GpCom.getErrorText(r));
                }
            } catch (RemoteException e) {
                LogUtil.error(e,  TAG);
            }
        }
    }

    /**
     * Logs every message, but toasts only a non-empty one and only while the activity is alive.
     */
    public void showToast(String msg) {
        LogUtil.debug( "showToast "  + msg,  TAG);
        if (!TextUtils.isEmpty(msg)) {
            WebViewActivity  activityWebView =getWebActivity();
            if (activityWebView != null) {
                ToastU.show(activityWebView, msg);
            }
        }
    }

    /**
     * 打印
     */
    void sendReceiptWithResponse() {
        // Builds and sends a fixed sample receipt in ESC mode: enlarged centred title, plain text,
        // GB2312 text, absolute positioning, a Code128 barcode and a QR code. It ends with a
        // status query for continuous printing.
        LogUtil.debug( "sendReceiptWithResponse begin ",  TAG);
        if (mGpService != null) {
            EscCommand esc = new EscCommand();
            esc.addInitializePrinter();
            esc.addPrintAndFeedLines((byte) 3);
            esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
            esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF);// 设置为倍高倍宽
            esc.addText("Sample\n"); // 打印文字
            esc.addPrintAndLineFeed();

	        /* 打印文字 */
            esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);// 取消倍高倍宽
            esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);// 设置打印左对齐
            esc.addText("Print text\n"); // 打印文字
            esc.addText("Welcome to use SMARNET printer!\n"); // 打印文字

	        /* 打印繁体中文 需要打印机支持繁体字库 */
            String message = "佳博智匯票據打印機\n";
            // This text is encoded as GB2312 before sending; the printer needs the matching
            // character set to print it, as the comment above notes.
            esc.addText(message, "GB2312");
            esc.addPrintAndLineFeed();

	        /* 绝对位置 */
            esc.addText("test");
            // Sets the motion units used by the absolute print positions 6 and 10 that follow.
            esc.addSetHorAndVerMotionUnits((byte) 7, (byte) 0);
            esc.addSetAbsolutePrintPosition((short) 6);
            esc.addText("设备");
            esc.addSetAbsolutePrintPosition((short) 10);
            esc.addText("测试");
            esc.addPrintAndLineFeed();

	        /* 打印一维条码 */
            esc.addText("Print code128\n"); // 打印文字
            // 设置条码可识别字符位置在条码下方
            esc.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.BELOW);
            esc.addSetBarcodeHeight((byte) 60); // 设置条码高度为60点
            esc.addSetBarcodeWidth((byte) 1); // 设置条码单元宽度为1
            // genCodeB turns the text into Code128 code-set B data before addCODE128 adds the
            // barcode command.
            esc.addCODE128(esc.genCodeB("SMARNET")); // 打印Code128码
            esc.addPrintAndLineFeed();

	        /*
             * QRCode命令打印 此命令只在支持QRCode命令打印的机型才能使用。 在不支持二维码指令打印的机型上，则需要发送二维条码图片
	         */
            esc.addText("Print QRcode\n"); // 打印文字
            esc.addSelectErrorCorrectionLevelForQRCode((byte) 0x31); // 设置纠错等级
            esc.addSelectSizeOfModuleForQRCode((byte) 3);// 设置qrcode模块大小
            esc.addStoreQRCodeData("www.smarnet.cc");// 设置qrcode内容
            esc.addPrintQRCode(); // 打印QRCode
            esc.addPrintAndLineFeed();

	        /* 打印文字 */
            esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);// 设置打印居中
            esc.addText("Completed!\r\n"); // 打印结束


            // 加入查询打印机状态，用于连续打印
            esc.addQueryPrinterStatus();

            Vector<Byte> datas = esc.getCommand(); // 发送数据
            byte[] bytes = GpUtils.ByteTo_byte(datas);
            String base64Cmd = Base64.encodeToString(bytes, Base64.DEFAULT);
            try {
                int rs = mGpService.sendEscCommand(mPrinterIndex, base64Cmd);
                // Uses the same result mapping as the label sends: the index into ERROR_CODE picks
                // the message shown for any failure.
                GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rs];
                if (r != GpCom.ERROR_CODE.SUCCESS) {
                    showToast(GpCom.getErrorText(r));
                }
            } catch (RemoteException e) {
                LogUtil.error(e,  TAG);
            }

        }
    }
}
