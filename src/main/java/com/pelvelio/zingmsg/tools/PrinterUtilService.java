/*
 * Runs a process-wide singleton, tied to an Android Service, that finds Bluetooth printers,
 * connects to one through the bound GpService print service, and prints queued jobs as ESC
 * receipts or TSC labels. Jobs arrive through addTask or a BC_ZING_PRINTER_REV broadcast. They are
 * held both in the in-memory taskCacheList and as JSON in ZUtil string storage, and a failed job
 * can be moved to a separate stored error list. Device discovery fills mBluetoothSet from BLE scan
 * callbacks and classic-discovery broadcasts; onBtSearchEnd then publishes the set into
 * blueToothMap, which checkAndCon2Print reads to drive a ConnectThread that opens the port.
 * Results go out as BC_ZING_PRINTER_SEND broadcasts, and print-service broadcasts handled in
 * printerStatusBroadcastReceiver become printOk or printErr callbacks on the PrinterTask that
 * startPrintTask runs.
 */
package com.pelvelio.zingmsg.tools;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.gprinter.aidl.GpService;
import com.gprinter.command.EscCommand;
import com.gprinter.command.GpCom;
import com.gprinter.command.GpUtils;
import com.gprinter.command.LabelCommand;
import com.gprinter.service.GpPrintService;
import com.pelvelio.zingmsg.domain.BluetoothBean;
import com.pelvelio.zingmsg.domain.PrintObj;
import com.pelvelio.zingmsg.domain.PrinterTaskInfo;
import com.pelvelio.zingmsg.http.OkHttpUtils;
import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.task.PrinterTask;
import com.pelvelio.zingmsg.task.ThreadPool;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.type.TypeReference;

/**
 * 打印机 - 小票 | 标签
 */
public class PrinterUtilService {
    private static final String TAG = "PrinterUtilService";

    /**
     * Volatile so the checked read in getInstance sees a fully built object. clean() resets it to
     * null, so the next getInstance call with a Service builds a fresh instance.
     */
    private static volatile PrinterUtilService mInstance;

    // 当前选择的打印机索引
    public static final int mPrinterIndex = 0;
    // 打印机服务连接对象
    private GpService mGpService = null;
    /**
     * Binding handle for GpPrintService, set when checkAndConGpService requests a bind and cleared
     * by unbindPrintService. mGpService above is assigned and cleared only by this connection's
     * callbacks, so most callers test it for null before use.
     */
    private PrinterServiceConnection printConn = null;

    // 广播接收器
    private BluetoothBroadcastReceiver receiver;
    // 连接线程
    private ConnectThread mThread;

    // 实时状态查询 请求码
    private static final int REQUEST_REAL_PRINT_STATUS = 0xFE;

    // 记录蓝牙设备:蓝牙设备地址 -> 蓝牙设备信息
    private Map<String, BluetoothBean> blueToothMap;
    // BT 相关
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Collects the devices seen during one search. searchBlueToothDevice replaces it with an empty
     * set before each scan, and both scan callbacks and the classic-discovery receiver add to it.
     * Whether a device seen twice is stored once depends on BluetoothBean's equals and hashCode.
     */
    private Set<BluetoothBean> mBluetoothSet;

    // Service弱引用
    private WeakReference<Service> serviceRef;

    /**
     * Pairs the read in getBlueToothListCache with the write in onBtSearchEnd, which swaps
     * blueToothMap and stores the search result string together.
     */
    private ReentrantReadWriteLock lock;

    // 打印任务 打印任务执行现场
    private PrinterTask printerTask;

    // 打印任务缓冲区 读写锁
    private ReentrantReadWriteLock task_lock;

    // 打印任务缓冲区
    private LinkedList<PrinterTaskInfo> taskCacheList;

    /**
     * Current label job. It holds a QR url, a single bar url, or a batch of bar urls that are
     * printed one per finished-label response. printObjLabel releases it after a single code is
     * sent, and the label-response branch clears its single urls.
     */
    private PrintObj printObj;

    // 打印机相关
    private static final String PRINT_LINE = "-------------------------------\n";
    /**
     * Section headers set between dashes. escTest prints LINE_PRODUCT before the goods rows and
     * LINE_OTHER before the extra fees.
     */
    private static final String LINE_PRODUCT = "--------------商品-------------\n";
    private static final String LINE_OTHER = "--------------其它-------------\n";

    public static final int MAX_GOODS_NAME_LENGTH = 66;

    /**
     * Sixteen Chinese characters, so 32 bytes in GBK. escTest2 prints the same text as a literal.
     */
    private static final String PRINT_LINE_WORD_16 = "汉字汉字汉字汉字汉字汉字汉字测试";

    private static final String PRINT_LINE_BAK = "------------------------------------------------\n";
    private static final String LINE_PRODUCT_BAK = "----------------------商品----------------------\n";
    private static final String LINE_OTHER_BAK = "----------------------其它----------------------\n";

    /**
     * escTest divides this by 8 to get 18, the GBK byte limit for the first line of a goods name
     * passed to subStr2Line.
     */
    public static final int PRINT_TOTAL_LENGTH = 144;

    public static final short PRINT_POSITION_0 = 0;
    public static final short PRINT_POSITION_1 = 216;
    /**
     * Right edge used for the quantity column: escTest starts the text at this value minus 12 per
     * byte. For example, "x1" is 2 bytes, so it starts at 264 - 24 = 240.
     */
    public static final short PRINT_POSITION_2 = 264;
    public static final short PRINT_POSITION_3 = 126;

    public static final short PRINT_UNIT = 200;

    public static final short PRINT_POSITION_1_BAK = 78;
    public static final short PRINT_POSITION_2_BAK = 96;

    public static final short PRINT_UNIT_BAK = 43;

    // 是否自动连接打印机
    private boolean isAutoConnPrinter;

    /**
     * Memo of the default printer address, filled by setDefaultPrinter or lazily by the instance
     * getDefaultPrinter(). It is static, so it outlives clean().
     */
    static String defPrinter = null;

    /**
     * 构造函数 - 初始化
     *
     * @param service
     */
    private PrinterUtilService(Service service) {
        // serviceRef must be set before registerPrinterReceiver and checkAndConGpService below,
        // because both use the Service. The reference is weak, so this singleton does not keep the
        // Service alive; getService returns null once it is gone. Task storage is set up
        // afterwards by getInstance through initTaskCache.
        this.serviceRef = new WeakReference<Service>(service);
        lock = new ReentrantReadWriteLock();
        // 重置当前正在打印订单
        this.printObj = null;
        // 默认不自动连接打印机
        isAutoConnPrinter = false;

        // 重置扫描标志
        setStopScanFlag();

        // 注册接收器
        registerPrinterReceiver(service);
        // 绑定打印服务 GpPrintService
        checkAndConGpService();
    }

    /**
     * One-entry memo of the last token fetched by printTask. Printing the same tarId again reuses
     * now_token instead of requesting it again. Both fields are static, so they survive clean().
     */
    private static String now_tarId = null;
    private static String now_token = null;

    // 初始化任务缓存
    private void initTaskCache() {
        // task_lock guards taskCacheList and the stored task and error lists. It is only created
        // here, so the task methods rely on getInstance having called initTaskCache.
        task_lock = new ReentrantReadWriteLock();

        // taskCacheList is the in-memory queue mirroring the stored PRINTER_TASK_CACHE_KEY list.
        // Jobs are read from the head and appended at the tail, so they print in insertion order.
        taskCacheList = (taskCacheList == null) ? new LinkedList<>() : taskCacheList;
        // loadTaskCache inserts the stored jobs at the front of whatever the queue holds.
        loadTaskCache();
    }

    /**
     * 单例模式 获取实例
     *
     * @param service
     * @return
     */
    public synchronized static PrinterUtilService getInstance(Service service) {
        // With no instance yet and a null service, nothing is built and null is returned. A caller
        // passing null therefore only ever gets an instance that already exists.
        boolean isNew = false;
        if (mInstance == null && service != null) {
            synchronized (PrinterUtilService.class) {
                if (mInstance == null) {
                    mInstance = new PrinterUtilService(service);
                    // initTaskCache runs before getInstance returns, so the stored job list is
                    // loaded before the first caller receives the instance.
                    mInstance.initTaskCache();
                    isNew = true;
                }
            }
        }
        if (isNew) {
            debugi("printer create instance");
        }
        return mInstance;
    }

    /*****************************************************************************************************************/

    /**
     * 连接默认打印机
     */
    public synchronized void connectDefaultPrinter() {
        LogUtil.debug("connectDefaultPrinter begin", TAG);
        Service service = getService();
        if (service == null) {
            return;
        }

        // The default printer is stored as a Bluetooth address, the same key blueToothMap uses, so
        // it can be passed straight to isNoNeedReSearch and checkAndCon2Print.
        String printerInfo = getDefaultPrinter(service.getApplicationContext());
        if (TextUtils.isEmpty(printerInfo)) {
            LogUtil.debug("connectDefaultPrinter null ", TAG);
            return;
        }

        // If the last search already found this address, connect at once. Otherwise set
        // isAutoConnPrinter so that onBtSearchEnd calls this method again when the scan ends.
        if (isNoNeedReSearch(printerInfo)) {
            // 不需要刷新蓝牙信息
            checkAndCon2Print(printerInfo);
            isAutoConnPrinter = false;
        } else {
            // 需要刷新BT信息
            isAutoConnPrinter = true;
            // The scan ends on a pool thread 20 s later and does not change blueToothMap before
            // this call returns. The usual way a connection follows from this branch is therefore
            // onBtSearchEnd calling back in while isAutoConnPrinter is still true.
            searchBlueToothDevice(true);
            if (isNoNeedReSearch(printerInfo)) {
                // 不需要刷新蓝牙信息
                checkAndCon2Print(printerInfo);
                isAutoConnPrinter = false;
            }
        }
    }

    /*****************************************************************************************************************/

    /**
     * 打印失败任务转移至正常可以打印任务缓存
     *
     * @param tarId
     */
    public synchronized void errTask2Task(String tarId) {
        LogUtil.debug("err task 2 task " + tarId, TAG);

        if (TextUtils.isEmpty(tarId)) {
            LogUtil.error("errTask2Task null tarId", TAG);
            return;
        }

        boolean isOk = false;
        try {
            // The write lock is held across loading, moving and saving both lists. The early
            // return below still releases it in finally.
            task_lock.writeLock().lock();
            // 获取异常任务列表
            LinkedList<PrinterTaskInfo> errTaskList = loadErrTaskList();
            if (errTaskList == null) {
                LogUtil.error("errTaskList null ", TAG);
                return;
            }
            PrinterTaskInfo errTask = null;
            // Only the first entry with a matching tarId moves; any later duplicate stays in the
            // error list.
            for (PrinterTaskInfo printerTaskInfo : errTaskList) {
                if (tarId.equals(printerTaskInfo.tarId)) {
                    errTask = printerTaskInfo;
                    break;
                }
            }
            if (errTask != null) {
                // The failure count is reset so the job starts fresh in the normal queue. saveTask
                // silently skips a job already queued, but the entry is still removed from the
                // error list below.
                errTask.errCnt = 0;
                // 转移至正常打印任务队列
                saveTask(errTask);
                // The error list is written back only when the removal succeeds; isOk only feeds
                // the log line.
                if (errTaskList.remove(errTask)) {
                    saveErrTaskList(errTaskList);
                    isOk = true;
                }
            }
        } catch (Exception e) {
            LogUtil.error(e, TAG);
        } finally {
            task_lock.writeLock().unlock();
            LogUtil.debug("errTask2Task end " + isOk, TAG);
        }
    }

    /**
     * Appends the job to the end of the stored error list, starting a new list when none is stored
     * or it fails to parse. Returns false for null or on an exception. The job is not removed from
     * the normal queue here.
     */
    public synchronized boolean task2ErrTask(PrinterTaskInfo task) {
        LogUtil.debug("task 2 err task " + LogUtil.toJson(task), TAG);
        boolean ret = false;
        if (task == null) {
            return ret;
        }

        try {
            task_lock.writeLock().lock();
            LinkedList<PrinterTaskInfo> errTaskList = loadErrTaskList();
            if (errTaskList == null) {
                errTaskList = new LinkedList<PrinterTaskInfo>();
            }
            errTaskList.addLast(task);
            saveErrTaskList(errTaskList);
            ret = true;
        } catch (Exception e) {
            LogUtil.error(e, TAG);
        } finally {
            task_lock.writeLock().unlock();
        }
        return ret;
    }

    /**
     * Static read of the raw JSON error list for callers that have only a Context. It uses the
     * same key as loadErrTaskStr.
     */
    public static String getErrTaskList(Context context) {
        LogUtil.debug("getErrTaskList ", TAG);
        String taskListStr = ZUtil.getString(context, "PRINTER_TASK_ERR_KEY");
        return taskListStr;
    }

    /**
     * Moves every stored job, in order, to the end of the error list, then empties both the
     * in-memory queue and the stored queue under the write lock.
     */
    public synchronized void allTask2ErrTask() {
        LogUtil.debug("all task 2 err task ", TAG);
        try {
            task_lock.writeLock().lock();
            LinkedList<PrinterTaskInfo> taskListLocal = loadTaskList();
            // With nothing stored there is nothing to move; the lock is still released in finally.
            if (taskListLocal == null || taskListLocal.size() <= 0) {
                return;
            }
            LinkedList<PrinterTaskInfo> errTaskList = loadErrTaskList();
            if (errTaskList == null) {
                errTaskList = new LinkedList<PrinterTaskInfo>();
            }
            errTaskList.addAll(taskListLocal);
            saveErrTaskList(errTaskList);
            taskCacheList.clear();
            taskListLocal.clear();
            // Persisting the emptied list keeps storage in step with the cleared in-memory queue.
            saveTaskList(taskListLocal);
        } finally {
            task_lock.writeLock().unlock();
        }
    }

    /**
     * 删除 执行打印完毕任务缓存
     */
    public void delTask() {
        LogUtil.debug("del task ", TAG);
        try {
            task_lock.writeLock().lock();
            // 删除打印任务缓存
            PrinterTaskInfo printerTaskInfoCache = taskCacheList.removeFirst();
            if (printerTaskInfoCache != null) {
                LinkedList<PrinterTaskInfo> taskListLocal = loadTaskList();
                if (taskListLocal != null && taskListLocal.size() > 0) {
                    PrinterTaskInfo tmp = taskListLocal.getFirst();
                    // The stored head is removed only when it equals the dropped job, so a stored
                    // list whose head differs from the cache is left as it is.
                    if (tmp != null && tmp.equals(printerTaskInfoCache)) {
                        taskListLocal.removeFirst();
                        saveTaskList(taskListLocal);
                    }
                }
            }
        } finally {
            task_lock.writeLock().unlock();
        }
    }

    /*****************************************************************************************************************/
    /**
     * 开启任务
     */
    public synchronized void startPrintTask(boolean isNeedReCheck) {
        // printerTask is created once per instance and run on ThreadPool. Later calls only log its
        // state; printOk and printErr report job outcomes to it.
        if (printerTask == null) {
            LogUtil.debug("startPrintTask null ", TAG);
            printerTask = new PrinterTask(this);
            ThreadPool.go(printerTask);
        } else {
            LogUtil.debug("startPrintTask ok " + printerTask.isRunning + " " + printerTask.status_ok, TAG);
        }
        // Passes the request on to the running task through resetIsNeedConPrinter.
        if (isNeedReCheck) {
            printerTask.resetIsNeedConPrinter();
        }
    }

    /**
     * Stops the task but keeps the reference, so a later startPrintTask reuses it rather than
     * creating a new one.
     */
    public void stopPrintTask() {
        if (printerTask != null) {
            printerTask.stop();
        }
    }

    /**
     * 获取一个新的打印任务
     *
     * @return
     */
    public PrinterTaskInfo getOneTask() {
        try {
            task_lock.readLock().lock();
            // Peeks without removing: the same job keeps coming back until delTask drops it.
            if (taskCacheList != null && taskCacheList.size() > 0) {
                return taskCacheList.getFirst();
            }
        } finally {
            task_lock.readLock().unlock();
        }
        return null;
    }

    /**
     * 是否还有未完成打印的任务
     *
     * @return
     */
    public boolean hasTask() {
        try {
            task_lock.readLock().lock();
            if (taskCacheList != null && taskCacheList.size() > 0) {
                return true;
            }
        } finally {
            task_lock.readLock().unlock();
        }
        return false;
    }

    /**
     * 添加打印任务
     *
     * @param tarId
     * @param tarType
     */
    public void addTask(String tarId, String tarType, String pb) {
        LogUtil.debug("add task " + tarId + " " + tarType, TAG);
        // A job needs both tarId and tarType. pb may be null on this path, although the broadcast
        // path requires it.
        if (TextUtils.isEmpty(tarId)) {
            return;
        }
        if (TextUtils.isEmpty(tarType)) {
            return;
        }
        try {
            PrinterTaskInfo printerTaskInfo = new PrinterTaskInfo();
            printerTaskInfo.tarId = tarId;
            printerTaskInfo.tarType = tarType;
            printerTaskInfo.pb = pb;
            // saveTask runs under the write lock. startPrintTask afterwards ensures a PrinterTask
            // exists to drain the queue.
            task_lock.writeLock().lock();
            saveTask(printerTaskInfo);
        } finally {
            task_lock.writeLock().unlock();
        }
        startPrintTask(false);
    }

    // 放入打印缓冲区
    public void saveTask(PrinterTaskInfo printerTaskInfo) {
        // The caller must hold task_lock's write lock. Duplicates are judged by
        // PrinterTaskInfo.equals against both the in-memory queue and the stored list, and a
        // duplicate is dropped with only an error log.
        LinkedList<PrinterTaskInfo> taskListLocal = loadTaskList();
        if (taskCacheList.contains(printerTaskInfo)
                || (taskListLocal != null && taskListLocal.contains(printerTaskInfo))) {
            LogUtil.error("saveTask has already ", TAG);
            return;
        }
        taskCacheList.addLast(printerTaskInfo);
        // The job is appended to the stored list when one loads. Otherwise the whole in-memory
        // queue is written as the stored list, which also covers an empty or unreadable store.
        if (taskListLocal != null) {
            taskListLocal.addLast(printerTaskInfo);
            saveTaskList(taskListLocal);
        } else {
            saveTaskList(taskCacheList);
        }
        LogUtil.error("saveTask end ", TAG);
    }

    /**
     * Writes the list as JSON under PRINTER_TASK_ERR_KEY. It does nothing for a null list, a
     * missing Service or an empty JSON string.
     */
    public void saveErrTaskList(List<PrinterTaskInfo> taskList) {
        LogUtil.debug("saveErrTaskList " + LogUtil.toJson(taskList), TAG);
        if (taskList != null) {
            Service service = getService();
            if (service == null) {
                LogUtil.debug("saveErrTaskList null service  ", TAG);
                return;
            }
            String taskListStr = JSONU.toJsonStr(taskList);
            if (!TextUtils.isEmpty(taskListStr)) {
                ZUtil.putString(service.getApplicationContext(), "PRINTER_TASK_ERR_KEY", taskListStr);
                LogUtil.debug("saveErrTaskList end ok " + taskListStr, TAG);
            }
        }
    }

    /**
     * Returns null, not an empty list, when the Service is gone, nothing is stored or parsing
     * fails, so callers must treat null as empty. The elements are PrinterTaskInfo objects built
     * by the TypeReference.
     */
    public LinkedList loadErrTaskList() {
        Service service = getService();
        if (service == null) {
            LogUtil.debug("loadErrTaskList null service", TAG);
            return null;
        }
        String taskStr = loadErrTaskStr(service.getApplicationContext());
        if (!TextUtils.isEmpty(taskStr)) {
            try {
                return JSONU.str2Obj(taskStr, new TypeReference<LinkedList<PrinterTaskInfo>>() {
                });
            } catch (Exception e1) {
                LogUtil.error(e1, TAG);
            }
        }
        return null;
    }

    // 本地存储 打印数据列表
    public void saveTaskList(List<PrinterTaskInfo> taskList) {
        // Same as saveErrTaskList, but under PRINTER_TASK_CACHE_KEY, the store that taskCacheList
        // mirrors.
        LogUtil.debug("saveTaskList " + LogUtil.toJson(taskList), TAG);
        if (taskList != null) {
            Service service = getService();
            if (service == null) {
                LogUtil.debug("saveTaskList null service  ", TAG);
                return;
            }
            String taskListStr = JSONU.toJsonStr(taskList);
            if (!TextUtils.isEmpty(taskListStr)) {
                ZUtil.putString(service.getApplicationContext(), "PRINTER_TASK_CACHE_KEY", taskListStr);
                LogUtil.debug("saveTaskList end ok " + taskListStr, TAG);
            }
        }
    }

    /**
     * Follows the same null-when-missing rule as loadErrTaskList. Each call builds new objects, so
     * the contains and equals checks against the cache depend on PrinterTaskInfo.equals rather
     * than identity.
     */
    public LinkedList loadTaskList() {
        Service service = getService();
        if (service == null) {
            LogUtil.debug("loadTaskList null service", TAG);
            return null;
        }
        String taskStr = loadTaskStr(service.getApplicationContext());
        if (!TextUtils.isEmpty(taskStr)) {
            try {
                return JSONU.str2Obj(taskStr, new TypeReference<LinkedList<PrinterTaskInfo>>() {
                });
            } catch (Exception e1) {
                LogUtil.error(e1, TAG);
            }
        }
        return null;
    }

    // 获取
    public String loadErrTaskStr(Context context) {
        LogUtil.debug("loadErrTaskStr ", TAG);
        String taskListStr = ZUtil.getString(context, "PRINTER_TASK_ERR_KEY");
        return taskListStr;
    }

    // 获取
    public String loadTaskStr(Context context) {
        LogUtil.debug("loadTaskStr ", TAG);
        String taskListStr = ZUtil.getString(context, "PRINTER_TASK_CACHE_KEY");
        return taskListStr;
    }

    /**
     * 加载缓存
     */
    public void loadTaskCache() {
        // Called once from initTaskCache; it takes the write lock itself, so it must not be called
        // while that lock is held by another thread that waits on this one.
        try {
            task_lock.writeLock().lock();
            LinkedList list = loadTaskList();
            if (list != null) {
                // Stored jobs go ahead of anything already cached, so they print first.
                taskCacheList.addAll(0, list);
            }
        } finally {
            task_lock.writeLock().unlock();
        }
    }

    /**
     * 获取曾经连接过的打印机 Map
     *
     * @return
     */
    public static synchronized Map getOldConPrinterMap(Context context) {
        // Returns a map from Bluetooth address to that printer's info map, as written by
        // saveOldConPrinter, or null when nothing is stored or parsing fails.
        String oldPrinterStr = getOldConPrinter(context);
        if (!TextUtils.isEmpty(oldPrinterStr)) {
            try {
                return JSONU.str2Obj(oldPrinterStr, new TypeReference<Map<String, Map<String, String>>>() {
                });
            } catch (Exception e1) {
                LogUtil.error(e1, TAG);
            }
        }
        return null;
    }

    // 获取老连接过的打印机
    public static synchronized String getOldConPrinter(Context context) {
        LogUtil.debug("getOldConPrinter ", TAG);
        String taskListStr = ZUtil.getString(context, "OLD_CON_PRINTER_KEY");
        return taskListStr;
    }

    // 暂存本次连接过的打印机
    public static synchronized void saveOldConPrinter(Context context, Map<String, String> devInfo) {
        LogUtil.debug("saveOldConPrinter " + LogUtil.toJson(devInfo), TAG);
        // History entries are keyed by btAddress, so info without an address is not stored. Saving
        // the same address again replaces the older entry.
        if (devInfo == null || TextUtils.isEmpty(devInfo.get("btAddress"))) {
            return;
        }
        Map map = getOldConPrinterMap(context);
        if (map == null) {
            map = new HashMap();
        }
        map.put(devInfo.get("btAddress"), devInfo);

        String oldMapStr = JSONU.toJsonStr(map);
        if (!TextUtils.isEmpty(oldMapStr)) {
            ZUtil.putString(context, "OLD_CON_PRINTER_KEY", oldMapStr);
            LogUtil.debug("saveOldConPrinter end ok " + oldMapStr, TAG);
        }
    }

    // 删除 已连接过的打印机
    public static synchronized void delOldConPrinter(Context context, String btAddress) {
        LogUtil.debug("delOldConPrinter " + btAddress, TAG);
        if (TextUtils.isEmpty(btAddress)) {
            return;
        }
        Map map = getOldConPrinterMap(context);
        if (map == null) {
            // With no stored history there is nothing to delete.
            return;
        }
        map.remove(btAddress);
        // The remaining map is written back even when the address was not present.
        String oldMapStr = JSONU.toJsonStr(map);
        if (!TextUtils.isEmpty(oldMapStr)) {
            ZUtil.putString(context, "OLD_CON_PRINTER_KEY", oldMapStr);
            LogUtil.debug("delOldConPrinter end ok " + oldMapStr, TAG);
        }
    }

    /**
     * 设置当前打印机连接状态 - 底层
     *
     * @param context
     */
    public static synchronized void setPrinterStatus(Context context, String printerStatus) {
        // Stores the text "true" or "false". ConnectThread writes "true" after openPort succeeds
        // and closePort writes "false"; ConnectThread and the status receiver read it to tell
        // whether a port this app opened may still be open.
        ZUtil.putString(context, "PRINTER_STATUS_KEY", printerStatus);
    }

    /**
     * 获取上次的打印机连接状态
     *
     * @param context
     * @return
     */
    public static synchronized String getPrinterStatus(Context context) {
        String printStatus = ZUtil.getString(context, "PRINTER_STATUS_KEY");
        LogUtil.debug("getPrinterStatus " + printStatus, TAG);
        return printStatus;
    }

    /**
     * 查询打印机实时状态
     */
    public static synchronized void queryPrinterStatus() {
        // Tags the request with REQUEST_REAL_PRINT_STATUS. The reply arrives later as an
        // action.device.real.status broadcast carrying that code, and
        // printerStatusBroadcastReceiver matches the code to recognise its own replies. Without a
        // binder only the log line runs.
        if (mInstance != null && mInstance.mGpService != null) {
            try {
                mInstance.mGpService.queryPrinterStatus(mPrinterIndex, 1500, REQUEST_REAL_PRINT_STATUS);
            } catch (Exception e) {
                LogUtil.error(e, TAG);
            }
        }
        LogUtil.debug("queryPrinterStatus " + (mInstance != null && mInstance.mGpService != null), TAG);
    }

    /**
     * 设置 缺省打印机
     *
     * @param printerInfo
     * @param context
     */
    public static void setDefaultPrinter(String printerInfo, Context context) {
        // Updates storage and the static memo together, so getDefaultPrinter sees the new value
        // without reloading. Empty values are ignored, so this cannot clear the default.
        LogUtil.debug("setDefaultPrinter " + printerInfo, TAG);
        if (TextUtils.isEmpty(printerInfo)) {
            return;
        }
        ZUtil.putString(context, "DEFAULT_PRINTER_ADDRESS", printerInfo);
        defPrinter = printerInfo;
    }

    /**
     * Returns the memo when it is set. Otherwise it loads the value through the Service and
     * memoizes it, returning null when the Service is gone.
     */
    public String getDefaultPrinter() {
        if (!TextUtils.isEmpty(defPrinter)) {
            return defPrinter;
        }
        Service service = getService();
        if (service != null) {
            defPrinter = getDefaultPrinter(service.getApplicationContext());
            return defPrinter;
        }
        return null;
    }

    public static String getDefaultPrinter(Context context) {
        return ZUtil.getString(context, "DEFAULT_PRINTER_ADDRESS");
    }

    /**
     * Stores the value as given; an empty value is ignored.
     */
    public static void setPrintCnt(String addValue, Context context) {
        LogUtil.debug("setPrintCnt " + addValue, TAG);
        if (TextUtils.isEmpty(addValue)) {
            return;
        }
        ZUtil.putString(context, "DEFAULT_PRINTER_PRINT_CNT_KEY", addValue);
    }

    public static String getPrintCnt(Context context) {
        return ZUtil.getString(context, "DEFAULT_PRINTER_PRINT_CNT_KEY");
    }

    /**
     * 获取 BT 缓存信息
     */
    public void getBlueToothListCache(String why) {
        Service service = getService();
        if (service == null) {
            return;
        }
        // 尝试获取 上次BT 和打印机连接信息
        String oldBTInfo;
        try {
            // Pairs with the write lock onBtSearchEnd holds while it replaces blueToothMap and
            // stores the result string.
            lock.readLock().lock();
            // 老BT数据
            oldBTInfo = ZUtil.getString(service.getApplicationContext(), "PRINTER_BLUETOOTH_SEARCH_END");
        } finally {
            lock.readLock().unlock();
        }
        // The cached list is broadcast only when both the stored search result and the in-memory
        // map are non-empty. Otherwise a search request is broadcast, which this instance's own
        // printerStatusBroadcastReceiver turns into searchBlueToothDevice(false); why travels as
        // DATA_KEY.
        if (!TextUtils.isEmpty(oldBTInfo) && blueToothMap != null && blueToothMap.size() > 0) {
            // 有Value值并且缓存中存在 不需要在主activity搜索BT
            printerSendBroadcastOut("GET_CACHE_PRINTER_INFO", oldBTInfo);
        } else {
            // 发广播 - 主动搜索BT信息
            sendBroadcast2Printer("ASK_PRINTER_TO_SEARCH_BT", why);
        }
    }

    /**
     * 停止蓝牙搜索
     */
    public synchronized void stopSearchBlueToothDevice() {
        // Cancels classic discovery only. A running BLE scan is stopped separately by stopScan
        // after its 20 s timer.
        mBluetoothAdapter = getBluetoothAdapter();
        mBluetoothAdapter.cancelDiscovery();
    }

    /**
     * 查询 蓝牙 设备
     */
    public synchronized void searchBlueToothDevice(boolean isBackGround) {
        LogUtil.debug("printer searchBlueToothDevice  begin " + isBackGround, TAG);
        // 检查 蓝牙设备
        mBluetoothAdapter = getBluetoothAdapter();
        // A null adapter means the device has no Bluetooth.
        if (mBluetoothAdapter == null) {
            LogUtil.debug("printer searchBlueToothDevice  PRINTER_NO_BLUETOOTH ", TAG);
            // 不支持蓝牙
            printerSendBroadcastOut("PRINTER_NO_BLUETOOTH", "PRINTER_NO_BLUETOOTH");
            return;
        }

        // 检查蓝牙是否打开
        if (!mBluetoothAdapter.isEnabled()) {
            // The data tells listeners whether the request came from a background reconnect (true
            // when connectDefaultPrinter calls) or from an interactive search.
            LogUtil.debug("printer searchBlueToothDevice  PRINTER_BLUETOOTH_NEED_OPEN ", TAG);
            // 检查蓝牙是否打开
            printerSendBroadcastOut("PRINTER_BLUETOOTH_NEED_OPEN", isBackGround ? "PRINTER_BLUETOOTH_IS_BACKGROUD" : "false");
            return;
        }

        // 蓝牙正在搜索状态
        if (mBluetoothAdapter.isDiscovering()) {
            // A classic discovery already running causes this search to be skipped without any
            // broadcast. An overlapping BLE scan is handled separately by startScan.
            LogUtil.debug("printer searchBlueToothDevice  isDiscovering ", TAG);
            return;
        }

        Service service = getService();
        if (service == null) {
            printerSendBroadcastOut("PRINTER_SEARCH_ERR", "PRINTER_SEARCH_ERR");
            return;
        }
        try {
            // 广播开始搜索
            printerSendBroadcastOut("PRINTER_BEGIN_CHECK", "PRINTER_BEGIN_CHECK");

            // 注册 监听蓝牙广播
            mBluetoothSet = new HashSet<>();
            // mBluetoothSet has just been replaced with an empty set, so this search does not mix
            // with the previous one. The classic-discovery receiver is registered once and then
            // kept. startScan may refuse to start while an earlier scan is still inside its
            // one-minute window.
            if (mBluetoothAdapter.isEnabled()) {
                // 注册 receiver 监听蓝牙设备
                regBlueReceiver(service);
                // 开始查找蓝牙设备
                startScan();
            }
        } catch (Exception e) {
            LogUtil.error(e, TAG);

            printerSendBroadcastOut("PRINTER_SEARCH_ERR", "PRINTER_SEARCH_ERR");
        }
    }

    /*****************************************************************************************************************/
    /*********************************************强引用use************************************************************/

    /**
     * 获取强引用use Service
     *
     * @return
     */
    public Service getService() {
        // The single access point to the Service. It logs every null so that paths running without
        // a Service show up in the log.
        Service ret = null;
        if (serviceRef != null) {
            ret = serviceRef.get();
        }
        if (ret == null) {
            LogUtil.error("getService ret null", TAG);
        }
        return ret;
    }

    /**
     * send 发广播
     *
     * @param doWhat
     * @param data
     */
    public void printerSendBroadcastOut(String doWhat, String data) {
        // Outgoing channel: action BC_ZING_PRINTER_SEND, with DOWHAT_KEY naming the event and
        // DATA_KEY holding its payload. The broadcast is dropped when the Service is gone.
        Service service = getService();
        if (service != null) {
            Intent intent = new Intent("BC_ZING_PRINTER_SEND");
            intent.putExtra("DOWHAT_KEY", doWhat);
            intent.putExtra("DATA_KEY", data);
            service.sendBroadcast(intent);
        }
    }

    /**
     * rev 接收 广播
     *
     * @param doWhat
     * @param data
     */
    public void sendBroadcast2Printer(String doWhat, String data) {
        // Uses the same extras on action BC_ZING_PRINTER_REV, which printerStatusBroadcastReceiver
        // listens for, so this instance receives its own request later through the receiver
        // instead of handling it inline.
        Service service = getService();
        if (service != null) {
            Intent intent = new Intent("BC_ZING_PRINTER_REV");
            intent.putExtra("DOWHAT_KEY", doWhat);
            intent.putExtra("DATA_KEY", data);
            service.sendBroadcast(intent);
        }
    }

    /**
     * 获取 - 本地蓝牙适配器
     *
     * @return
     */
    public BluetoothAdapter getBluetoothAdapter() {
        // getDefaultAdapter returns null on hardware without Bluetooth. A null result is not
        // cached, so each call tries again.
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return mBluetoothAdapter;
    }

    /**
     * 获取打印机 绑定连接
     *
     * @return
     */
    public synchronized boolean checkAndConGpService() {
        // Binds when either the connection object or the binder is missing. It returns true when a
        // bind was requested, not when it completed, because mGpService only arrives later in
        // onServiceConnected.
        if (this.printConn == null || mGpService == null) {
            Service service = getService();
            if (service != null) {
                this.printConn = new PrinterServiceConnection(service);
                Intent intent = new Intent(service, GpPrintService.class);
                service.bindService(intent, this.printConn, Context.BIND_AUTO_CREATE);
                return true;
            }
        }
        return false;
    }

    // 蓝牙广播 - 注册BT连接 广播
    private void regBlueReceiver(Service service) {
        // Registered once; while receiver is non-null, later searches reuse it. Only device-found
        // and discovery-finished actions are acted on; state-change and disconnect actions are
        // only logged by the receiver.
        if (receiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            //发现设备
            intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
            //结束查找
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            //蓝牙状态改变
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            //连接断开
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            receiver = new BluetoothBroadcastReceiver();
            service.registerReceiver(receiver, intentFilter);
        }
    }

    // 蓝牙广播 - 注销
    private void unRegBlueReceiver() {
        LogUtil.debug("unRegBlueReceiver ", TAG);
        Service service = getService();
        if (service == null || receiver == null) {
            return;
        }
        try {
            // 删除 广播监听
            service.unregisterReceiver(receiver);
        } catch (Exception e) {
            LogUtil.error(e, TAG);
        }
        // Reset even when unregistering threw, so the next search registers afresh.
        receiver = null;
    }

    // 开启 蓝牙搜索模式
    public synchronized void blueToothDiscovery() {
        // Starts classic discovery. Its results reach mBluetoothSet through
        // BluetoothBroadcastReceiver once regBlueReceiver has run.
        mBluetoothAdapter = getBluetoothAdapter();
        mBluetoothAdapter.startDiscovery();
        LogUtil.debug("blueToothDiscovery begin", TAG);
    }

    // 扫描开始时间
    private long btScanTime = -1;

    /**
     * -1 marks "no scan running". startScan treats any value of 0 or more that is less than a
     * minute old as a scan still in progress.
     */
    private void setStopScanFlag() {
        btScanTime = -1;
    }

    // 开启 蓝牙 BLE 扫描
    private void startScan() {
        LogUtil.debug("blueToothDiscovery begin", TAG);
        // 上次扫描 未停止
        if (btScanTime >= 0 && System.currentTimeMillis() - btScanTime <= 1 * 60 * 1000) {
            // A scan started less than 60 000 ms ago blocks a new one. stopScan normally resets
            // the flag after 20 s. If that reset never happens, a scan started at t = 0 blocks
            // requests until t = 60 000 ms.
            LogUtil.debug("startScan not end ", TAG);
            return;
        }
        // 扫描开始时间
        btScanTime = System.currentTimeMillis();
        // Below API 21 the adapter's startLeScan with mLeScanCallback is used; from 21 on, the
        // BluetoothLeScanner with mScanCallback is used. stopScan must pick the same branch to
        // stop the right callback.
        try {
            mBluetoothAdapter = getBluetoothAdapter();
            //开启搜索
            if (Build.VERSION.SDK_INT < 21) {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
                mBluetoothAdapter.getBluetoothLeScanner().startScan(mScanCallback);
            }
            // A pool thread ends the scan after 20 s and publishes the results through
            // onBtSearchEnd. It reports PRINTER_CONNECT_ERR when the Service is gone, when
            // onBtSearchEnd returns false, or when anything throws.
            ThreadPool.go(new Runnable() {
                @Override
                public void run() {
                    boolean isBtSearchEnd = false;
                    try {
                        // 扫描 20 秒
                        Thread.sleep(20 * 1000);
                        stopScan();
                        Service service = getService();
                        if (service != null) {
                            isBtSearchEnd = onBtSearchEnd(service);
                        }
                    } catch (Exception e) {
                        LogUtil.error(e, TAG);
                    }
                    if (!isBtSearchEnd) {
                        // 连接打印机失败
                        printerSendBroadcastOut("PRINTER_CONNECT_ERR", "PRINTER_CONNECT_ERR");
                    }
                }
            });
        } catch (Exception e) {
            LogUtil.error(e, TAG);
            // 连接打印机失败
            printerSendBroadcastOut("PRINTER_CONNECT_ERR", "PRINTER_CONNECT_ERR");
        }
    }

    // 更新结束
    private void stopScan() {
        LogUtil.debug("stopScan begin", TAG);
        mBluetoothAdapter = getBluetoothAdapter();
        try {
            // The flag is cleared before stopping, so a new scan is allowed even if stopping
            // throws.
            setStopScanFlag();
            // 停止搜索
            if (mBluetoothAdapter != null) {
                if (Build.VERSION.SDK_INT < 21) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                } else {
                    mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                }
            }
        } catch (Exception e) {
            LogUtil.error(e, TAG);
        }
    }

    // API21 扫描连接回调
    private ScanCallback mScanCallback = new ScanCallback() {
        // Each named device is stored in mBluetoothSet as a BluetoothBean whose device object is
        // fetched again from the adapter by address. Devices whose name is null or empty are
        // dropped.
        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            if (StringUtils.isEmpty(result.getDevice().getName())) {
                LogUtil.debug("mScanCallback drop no name ", TAG);
                return;
            }
            String mBluetoothName = (result.getDevice().getName() == null) ? "N/A" : result.getDevice().getName();
            BluetoothBean bluetoothBean = new BluetoothBean();
            bluetoothBean.mBluetoothName = device.getName();
            bluetoothBean.mBluetoothAddress = device.getAddress();
            bluetoothBean.mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(bluetoothBean.mBluetoothAddress);
            mBluetoothSet.add(bluetoothBean);
            LogUtil.debug(" revBroadcast found " + mBluetoothName + " " + mBluetoothSet.size(), TAG);
        }

        // Batch results are only logged; none are added to the set.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            LogUtil.debug(" onBatchScanResults  end  " + mBluetoothSet.size(), TAG);
        }

        // A failed scan is only logged. The 20 s timer in startScan still runs onBtSearchEnd with
        // whatever was collected.
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            LogUtil.debug(" onScanFailed discover end  " + mBluetoothSet.size(), TAG);
        }
    };

    // 低版本 扫描连接回调
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        // Path for API levels below 21. Unlike mScanCallback, this callback keeps devices without
        // a name, storing a null mBluetoothName.
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String mBluetoothName = (device.getName() == null) ? "N/A" : device.getName();
            LogUtil.debug(" revBroadcast 2 found " + mBluetoothName + " " + mBluetoothSet.size(), TAG);
            BluetoothBean bluetoothBean = new BluetoothBean();
            bluetoothBean.mBluetoothName = device.getName();
            bluetoothBean.mBluetoothAddress = device.getAddress();
            bluetoothBean.mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(bluetoothBean.mBluetoothAddress);
            mBluetoothSet.add(bluetoothBean);
        }
    };

    /**
     * 搜索过程结束 - 发送广播 返回缓存
     *
     * @param service
     * @return
     */
    public synchronized boolean onBtSearchEnd(Service service) {
        // Runs from the scan timer or the discovery-finished broadcast and is synchronized with
        // connectDefaultPrinter and checkAndCon2Print, so blueToothMap is not swapped while either
        // reads it.
        LogUtil.debug(" onBtSearchEnd  " + mBluetoothSet.size(), TAG);
        boolean ret = false;
        try {
            // 转化为 广播发送单位
            String btInfoMapStr = null;
            // An empty result clears the stored list but leaves blueToothMap unchanged. Printers
            // found earlier stay connectable, while getBlueToothListCache will ask for a new
            // search.
            if (mBluetoothSet.size() == 0) {
                // 清空缓存数据
                ZUtil.putString(service.getApplicationContext(), "PRINTER_BLUETOOTH_SEARCH_END", "");
                btInfoMapStr = "";
            } else {
                // btInfoMap (address to info map) is what gets broadcast and stored;
                // blueToothMapTmp (address to bean) replaces blueToothMap under the write lock.
                // When two beans share an address, the one iterated last wins.
                Map<String, Map<String, String>> btInfoMap = new HashMap<>();
                Map<String, BluetoothBean> blueToothMapTmp = new HashMap<>();
                blueToothMap = new HashMap<>();
                // 发送 蓝牙信息
                for (BluetoothBean bluetoothBean : mBluetoothSet) {
                    blueToothMapTmp.put(bluetoothBean.mBluetoothAddress, bluetoothBean);
                    btInfoMap.put(bluetoothBean.mBluetoothAddress, bluetoothBean.getBTInfo());
                }
                btInfoMapStr = JSONU.toJsonStr(btInfoMap);
                if (TextUtils.isEmpty(btInfoMapStr)) {
                    btInfoMapStr = "";
                }

                try {
                    lock.writeLock().lock();
                    blueToothMap = blueToothMapTmp;
                    ZUtil.putString(service.getApplicationContext(), "PRINTER_BLUETOOTH_SEARCH_END", btInfoMapStr);
                } finally {
                    lock.writeLock().unlock();
                }
            }

            // Listeners get PRINTER_BLUETOOTH_SEARCH_END with the JSON map, or an empty string
            // when nothing was found.
            printerSendBroadcastOut("PRINTER_BLUETOOTH_SEARCH_END", btInfoMapStr);
            ret = true;
            // Completes the connect that connectDefaultPrinter deferred. Clearing the flag
            // afterwards limits this to one attempt, even if the nested call starts another
            // search.
            if (isAutoConnPrinter) {
                connectDefaultPrinter();
                isAutoConnPrinter = false;
            }
        } catch (Exception e) {
            LogUtil.error(e, TAG);
        }
        return ret;
    }

    public synchronized void closePort() {
        try {
            LogUtil.debug(" closePort ", TAG);
            if (mGpService != null) {
                mGpService.closePort(mPrinterIndex);

                // Also stores "false" as the connection status, so ConnectThread and the status
                // receiver treat the port as closed. Nothing is written when the binder is
                // missing.
                setPrinterStatus(getService(), "false");
            }
        } catch (Exception e) {
            LogUtil.error(e, TAG);
        }
    }

    // 断开但连接
    public synchronized void disconnect2Print() {
        // Closes the port and cancels any classic discovery. ConnectThread keeps running and opens
        // the port again on its next pass if it is still asked to check.
        LogUtil.debug(" disconnect2Print ", TAG);
        // 关掉 连接
        closePort();
        mBluetoothAdapter = getBluetoothAdapter();
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * True only when the address is non-empty and a past search stored it in blueToothMap. For
     * example, a default printer found by an earlier scan returns true and can be connected
     * without scanning.
     */
    public boolean isNoNeedReSearch(String printerInfo) {
        if (TextUtils.isEmpty(printerInfo) ||
                (blueToothMap == null || !blueToothMap.containsKey(printerInfo))) {
            return false;
        }
        return true;
    }

    /**
     * 连接打印机
     *
     * @param printerInfo
     */
    public synchronized void checkAndCon2Print(String printerInfo) {
        if (isNoNeedReSearch(printerInfo)) {
            BluetoothBean bluetoothBean = blueToothMap.get(printerInfo);
            // A map entry without a device object is reported as a failed connect.
            if (bluetoothBean == null || bluetoothBean.mBluetoothDevice == null) {
                // 连接打印机失败
                printerSendBroadcastOut("PRINTER_CONNECT_ERR", "PRINTER_CONNECT_ERR");

                LogUtil.error("checkAndCon2Print null mBluetoothDevice " + printerInfo, TAG);
                return;
            }

            // A new ConnectThread is started only when none exists or its heartbeat is more than
            // 10 s old. A live thread is reused and just asked to check again.
            if (mThread == null || (!mThread.isRunning())) {
                // 关掉之前线程
                closeThread();
                // The old thread is interrupted and the port closed before the new thread starts.
                // The 700 ms pause separates that close from the new thread's first openPort.
                disconnect2Print();
                try {
                    Thread.sleep(700);
                } catch (Exception e) {
                }
                mThread = new ConnectThread(printerInfo);
                mThread.devInfo = bluetoothBean.getBTInfo();
                mThread.start();
            }
            // devInfo is set again for a reused thread, so its next openPort uses the newly chosen
            // printer's btAddress.
            mThread.devInfo = bluetoothBean.getBTInfo();
            // Sets the request flag the thread's loop polls every second and clears its connected
            // mark. The next pass then checks the connection state and opens the port if needed.
            mThread.askCheckCon();
        } else {
            // 连接打印机失败
            printerSendBroadcastOut("PRINTER_CONNECT_ERR", "PRINTER_CONNECT_ERR");

            LogUtil.error("checkAndCon2Print not contain " + printerInfo, TAG);
        }
    }

    /**
     * Prefixes messages with "[[printer]]" so the main connection steps can be picked out in the
     * log.
     */
    private static void debugi(String msg) {
        msg = "[[printer]] " + msg;
        LogUtil.debug(msg, TAG);
    }

    /**
     * Handles classic discovery. Each named device found is added to mBluetoothSet, and the end of
     * discovery publishes the set through onBtSearchEnd, broadcasting PRINTER_CONNECT_ERR if that
     * returns false.
     */
    public class BluetoothBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Service service = getService();
            if (service == null) {
                return;
            }

            // 获取动作
            String action = intent.getAction();
            LogUtil.debug("blue broadcast " + action, TAG);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Devices without a name are skipped.
                if (device == null || device.getName() == null) {
                    return;
                }
                mBluetoothAdapter = getBluetoothAdapter();
                BluetoothBean bluetoothBean = new BluetoothBean();
                bluetoothBean.mBluetoothName = device.getName();
                bluetoothBean.mBluetoothAddress = device.getAddress();
                bluetoothBean.mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(bluetoothBean.mBluetoothAddress);
                mBluetoothSet.add(bluetoothBean);
                LogUtil.debug(" revBroadcast found " + device.getName() + " " + mBluetoothSet.size(), TAG);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                LogUtil.debug(" revBroadcast discover end  " + mBluetoothSet.size(), TAG);
                // 搜索过程结束 - 发送广播 返回缓存
                if (!onBtSearchEnd(service)) {
                    // 连接打印机失败
                    printerSendBroadcastOut("PRINTER_CONNECT_ERR", "PRINTER_CONNECT_ERR");
                }
            }
        }
    }

    /*****************************************************************************************************************/

    /**
     * 开线程 - 连接list buletooth device
     */
    private class ConnectThread extends Thread {
        /**
         * Heartbeat, refreshed after every loop pass and read by isRunning.
         */
        long time;
        /**
         * Printer info from BluetoothBean.getBTInfo. Its btAddress entry is the address openPort
         * uses, and the whole map is saved to the connected-printer history on success.
         */
        public Map<String, String> devInfo;

        /**
         * Set by askCheckCon and cleared by setStopCheck; while it is false the loop only idles.
         */
        public AtomicBoolean isNeedCheckAndCon;
        /**
         * Becomes true once a connected state is seen. The status receiver reads it to decide
         * whether a STATE_NONE broadcast means a failed connect.
         */
        public AtomicBoolean realConOkStatus;

        public ConnectThread(String btAddress) {
            this.time = System.currentTimeMillis();

            isNeedCheckAndCon = new AtomicBoolean(false);
            realConOkStatus = new AtomicBoolean(false);
        }

        @Override
        public void run() {
            debugi("ConnectThread start");
            try {
                while (true) {
                    boolean isSleep = false;
                    mBluetoothAdapter = getBluetoothAdapter();
                    if (mGpService == null) {
                        LogUtil.debug("ConnectThread mGpService null ", TAG);
                        isSleep = true;
                    }

                    Service service = getService();
                    if (service == null) {
                        LogUtil.error("ConnectThread service null", TAG);
                        isSleep = true;
                    }
                    // Idle pass: with no binder, no Service or no request, the loop only polls the
                    // connection once a second to notice a connection made elsewhere, then
                    // refreshes the heartbeat.
                    if (isSleep || !isNeedCheckAndCon.get()) {
                        if (!realConOkStatus.get()) {
                            String printerRealStatus = isPrinterRealStatusOk();
                            if ("true".equals(printerRealStatus)) {
                                realConOkStatus.set(true);
                            }
                        }
                        Thread.sleep(1000);
                        time = System.currentTimeMillis();
                        continue;
                    }

                    // 开始连接同步
                    boolean isConOk = false;
                    boolean isErr = false;
                    boolean isNeedOpenPort = false;
                    // The integer states follow the log labels below: 0 none, 1 listen, 2
                    // connecting, 3 connected.
                    int state = mGpService.getPrinterConnectStatus(mPrinterIndex);
                    debugi("ConnectThread getPrinterConnectStatus " + state);

                    switch (state) {
                        case 0:
                            debugi("ConnectThread check STATE_NONE");
                            String status = getPrinterStatus(service.getApplicationContext());
                            // A stored "true" with state 0 means a port this app opened earlier
                            // has dropped. It is closed explicitly and given 1100 ms before the
                            // port is reopened.
                            if ("true".equals(status)) {
                                // 当前 打印机连接 未完全断开 关掉 连接 再连接
                                try {
                                    disconnect2Print();
                                    Thread.sleep(1100);
                                } catch (Exception e) {
                                    LogUtil.error(e, TAG);
                                }
                            }
                            isNeedOpenPort = true;
                            break;
                        case 1:
                            // Listening or connecting triggers no open attempt; the wait loop
                            // below then polls up to three times.
                            LogUtil.debug("ConnectThread STATE_LISTEN", TAG);
                            break;
                        case 2:
                            LogUtil.debug("ConnectThread STATE_CONNECTING", TAG);
                            break;
                        case 3:
                            // 已经成功连接 不需要再尝试
                            debugi("ConnectThread STATE_CONNECTED");
                            isConOk = true;
                            realConOkStatus.set(true);
                            break;
                        default:
                            LogUtil.debug("ConnectThread default", TAG);
                            break;
                    }

                    // Port type 4 is Bluetooth, per the inline note. openPort's int result is
                    // mapped to GpCom.ERROR_CODE by ordinal. If openPort throws, rel stays at
                    // FAILED's ordinal, so the failure branch below runs as well.
                    if (isNeedOpenPort) {
                        int rel = GpCom.ERROR_CODE.FAILED.ordinal();
                        try {
                            String btAddress = devInfo.get("btAddress");
                            debugi("ConnectThread btAddress" + btAddress);
                            // 端口类型 4 : 蓝牙
                            rel = mGpService.openPort(mPrinterIndex, 4, btAddress, 0);
                        } catch (Exception e) {
                            // 连接打印机失败
                            printerSendBroadcastOut("PRINTER_CONNECT_ERR", "PRINTER_CONNECT_ERR");
                            LogUtil.error(e, TAG);
                        }
                        // openPort 结果
                        GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rel];
                        LogUtil.debug("ConnectThread result : " + r + " " + GpCom.getErrorText(r), TAG);
                        // On success the connected status is stored and the printer is recorded in
                        // the history under its btAddress.
                        if (r == GpCom.ERROR_CODE.SUCCESS) {
                            setPrinterStatus(service.getApplicationContext(), "true");
                            saveOldConPrinter(service.getApplicationContext(), devInfo);
                        } else {
                            LogUtil.error("ConnectThread send err bc 1", TAG);
                            isErr = true;

                            // 连接打印机失败
                            printerSendBroadcastOut("PRINTER_CONNECT_ERR", "PRINTER_CONNECT_ERR");
                        }
                    }

                    // 等待 连接后状态检查
                    String printerRealStatus = null;
                    int waitCnt = 0;
                    // Unless a connection was already seen or the open failed, this waits up to
                    // three polls 1500 ms apart (4.5 s). For example, a connect that completes at
                    // 2 s is caught on the second poll at 3 s.
                    while (!isConOk && !isErr) {
                        if (waitCnt++ >= 3) {
                            break;
                        }
                        Thread.sleep(1500);
                        printerRealStatus = isPrinterRealStatusOk();
                        if ("true".equals(printerRealStatus)) {
                            realConOkStatus.set(true);
                        }
                    }
                    // Only a confirmed connection clears the request. After a failure or timeout
                    // the request stays set, and the next pass a second later tries again.
                    if (isConOk || "true".equals(printerRealStatus)) {
                        // 连接成功
                        setStopCheck();
                    }
                    Thread.sleep(1000);
                    time = System.currentTimeMillis();
                }
            } catch (Exception e) {
                // 连接打印机失败
                printerSendBroadcastOut("PRINTER_CONNECT_ERR", "PRINTER_CONNECT_ERR");
                // Any exception ends the thread after PRINTER_CONNECT_ERR is sent. This includes
                // the interrupt closeThread delivers during a sleep.
                LogUtil.error(e, TAG);
            }
        }

        // 看门狗
        public boolean isRunning() {
            // The thread counts as stale after 10 s without a heartbeat. A normal pass refreshes
            // time well within that: at most about 1.1 + 4.5 + 1 s of sleeps plus the binder
            // calls.
            if (System.currentTimeMillis() - time > 10 * 1000) {
                return false;
            }
            return true;
        }

        public synchronized void askCheckCon() {
            isNeedCheckAndCon.set(true);
            realConOkStatus.set(false);
        }

        public synchronized void setStopCheck() {
            isNeedCheckAndCon.set(false);
        }
    }

    /**
     * 关闭线程
     */
    private void closeThread() {
        // 当前有线程 关闭 线程
        LogUtil.debug("closeThread ", TAG);
        if (mThread != null) {
            try {
                // interrupt wakes the thread from its sleep, and run's catch turns that into its
                // exit. The reference is dropped at once without waiting for the thread to finish.
                mThread.interrupt();
            } catch (Exception e) {
                LogUtil.error(e, TAG);
            }
            mThread = null;
        }
    }

    /*****************************************************************************************************************/
    boolean isPrinterRevReg = false;

    /**
     * 注册 打印机内部事件监听
     *
     * @param service
     */
    private synchronized void registerPrinterReceiver(Service service) {
        LogUtil.debug("reg printer broadcast alert " + isPrinterRevReg, TAG);
        // Registers once for the print service's connection, label, real-status and receipt
        // broadcasts, plus the app's own BC_ZING_PRINTER_REV requests.
        if (!isPrinterRevReg) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("action.connect.status");
            filter.addAction("action.device.label.response");
            filter.addAction("action.device.real.status");
            filter.addAction("action.device.receipt.response");
            filter.addAction("BC_ZING_PRINTER_REV");
            // From API 33 a runtime receiver must state whether it is exported. Not exported means
            // only broadcasts sent from within this app reach it.
            if (Build.VERSION.SDK_INT >= 33) {
                service.registerReceiver(printerStatusBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                service.registerReceiver(printerStatusBroadcastReceiver, filter);
            }
            isPrinterRevReg = true;
        }
    }

    private synchronized void unRegPrinterReceiver() {
        LogUtil.debug("unRegPrinterReceiver " + isPrinterRevReg, TAG);
        if (isPrinterRevReg) {
            Service service = getService();
            if (service == null) {
                return;
            }
            try {
                service.unregisterReceiver(printerStatusBroadcastReceiver);
                // The flag is cleared only when unregistering succeeds, so a failed attempt can be
                // retried.
                isPrinterRevReg = false;
            } catch (Exception e) {
                LogUtil.error(e, TAG);
            }
        }
    }

    /**
     * Dispatches four print-service broadcast actions and the app's own command broadcasts. Every
     * exception is caught and logged, so one bad intent does not escape onReceive.
     */
    private BroadcastReceiver printerStatusBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                LogUtil.debug("printerStatusBroadcastReceiver action :" + action, TAG);
                if ("action.connect.status".equals(action)) {
                    // The connect.status codes handled follow the log labels: 0 none, 1 listen, 2
                    // connecting, 3 connected, 4 invalid printer, 5 valid printer.
                    int type = intent.getIntExtra("connect.status", 0);
                    intent.getIntExtra("printer.id", 0);
                    if (type == 2) {
                        LogUtil.debug("printerStatusBroadcastReceiver STATE_CONNECTING", TAG);
                    } else if (type == 0) {
                        LogUtil.debug("printerStatusBroadcastReceiver STATE_NONE", TAG);
                        // A drop to state 0 before ConnectThread has seen a connection, while
                        // storage still says "true", counts as a failed connect: the port is
                        // closed and PRINTER_CONNECT_ERR is sent. After a confirmed connection,
                        // this state is ignored here.
                        if (mThread != null && (!mThread.realConOkStatus.get())) {
                            Service service = getService();
                            if (service == null) {
                                return;
                            }
                            String status = getPrinterStatus(service.getApplicationContext());
                            if ("true".equals(status)) {
                                // 当前 打印机连接 未完全断开
                                try {
                                    disconnect2Print();
                                    Thread.sleep(500);
                                } catch (Exception e) {
                                    LogUtil.error(e, TAG);
                                }
                                // 连接打印机失败
                                printerSendBroadcastOut("PRINTER_CONNECT_ERR", "PRINTER_CONNECT_ERR");
                            }
                        }
                    } else if (type == 5) {
                        // Only state 5 announces PRINTER_CONNECT_OK to listeners. State 3 below
                        // just stops ConnectThread's retries and marks the connection as
                        // confirmed.
                        debugi("printerStatusBroadcastReceiver STATE_VALID_PRINTER");
                        // 打印机连接成功
                        printerSendBroadcastOut("PRINTER_CONNECT_OK", "PRINTER_CONNECT_OK");
                    } else if (type == 4) {
                        LogUtil.debug("printerStatusBroadcastReceiver STATE_INVALID_PRINTER", TAG);
                    } else if (type == 3) {
                        LogUtil.debug("printerStatusBroadcastReceiver STATE_CONNECTED", TAG);
                        // 连接成功
                        if (mThread != null) {
                            mThread.setStopCheck();
                        }
                        if (mThread != null) {
                            mThread.realConOkStatus.set(true);
                        }
                    } else if (type == 1) {
                        LogUtil.debug("printerStatusBroadcastReceiver STATE_LISTEN", TAG);
                    } else {
                        LogUtil.debug("printerStatusBroadcastReceiver ACTION_CONNECT_STATUS else ", TAG);
                    }
                } else if ("action.device.real.status".equals(action)) {

                    // 业务逻辑的请求码，对应哪里查询做什么操作
                    final int requestCode = intent.getIntExtra("printer.request_code", -1);
                    // The status defaults to 16 (0x10, the timeout bit below) when the extra is
                    // missing, so a reply without a status counts as an error.
                    int status = intent.getIntExtra("action.printer.real.status", 16);
                    LogUtil.debug("ACTION_DEVICE_REAL_STATUS " + requestCode + " " + status, TAG);
                    // 判断请求码，是则进行业务操作
                    if (requestCode == REQUEST_REAL_PRINT_STATUS) {
                        String str;
                        LogUtil.debug(" REQUEST_REAL_PRINT_STATUS " + status, TAG);
                        // taskIdOk ties the reply to the job printEsc recorded in
                        // queryStatusTaskId. A reply that arrives after PrinterTask.taskId has
                        // moved on is only logged.
                        boolean taskIdOk = (!TextUtils.isEmpty(queryStatusTaskId) && queryStatusTaskId.equals(PrinterTask.taskId));
                        // 0 means ready and completes the job via printOk. Any nonzero value is
                        // decoded bit by bit; for example 0x03 reads offline plus out of paper,
                        // and the job fails via printErr.
                        if (status == 0) {
                            str = "打印机正常";
                            if (taskIdOk) {
                                // 收到应答 reset超时check time 保证连接 status
                                printOk("printer ok query real ");
                            }
                        } else {
                            str = "打印机 ";
                            if ((status & 0x01) > 0) {
                                str += "脱机";
                            }
                            if ((status & 0x02) > 0) {
                                str += "缺纸";
                            }
                            if ((status & 0x04) > 0) {
                                str += "打印机开盖";
                            }
                            if ((status & 0x08) > 0) {
                                str += "打印机出错";
                            }
                            if ((status & 0x10) > 0) {
                                str += "查询超时";
                            }
                            if (taskIdOk) {
                                printErr("printer err query real");
                            }
                        }
                        LogUtil.debug("real status " + str + " taskIdOk:" + taskIdOk, TAG);
                    }
                } else if (action.equals("action.device.receipt.response")) {
                    LogUtil.debug("ACTION_RECEIPT_RESPONSE ", TAG);
                    // A receipt response completes the current job only when a PrinterTask exists.
                    if (printerTask == null) {
                        LogUtil.error("ACTION_RECEIPT_RESPONSE null printer task", TAG);
                    } else {
                        printOk("printer ok ACTION_RECEIPT_RESPONSE ");
                    }
                } else if (action.equals("action.device.label.response")) {
                    // The response bytes are read as text, and a character at index 1 equal to 0
                    // marks a finished label.
                    byte[] data = intent.getByteArrayExtra("printer.label.response");
                    int cnt = intent.getIntExtra("printer.label.response.cnt", 1);
                    String d = new String(data, 0, cnt);

                    // isBulk means a batch of bar codes is still queued and no single QR or bar
                    // url is set, so each finished label triggers printObjLabel for the next one.
                    boolean isBulk = false;
                    if (printObj != null && printObj.brUrlArr.size() > 0 &&
                            StringUtils.isEmpty(printObj.brUrl) && StringUtils.isEmpty(printObj.qrUrl)) {
                        isBulk = true;
                    }

                    boolean isUrl = false;
                    // 条形码
                    if (printObj != null && (StringUtils.isNotEmpty(printObj.brUrl)
                            || StringUtils.isNotEmpty(printObj.qrUrl))) {
                        isUrl = true;
                    }
                    LogUtil.debug("ACTION_LABEL_RESPONSE " + d + " " + isBulk, TAG);
                    // 0x00: 打印完成
                    if (d.charAt(1) == 0) {
                        LogUtil.debug("ACTION_LABEL_RESPONSE " + "0x00 " + d + " " + isBulk, TAG);
                        if (isBulk) {
                            printObjLabel();
                        }
                        // 全部打印完之后 在 置空
                        if (isUrl && printObj != null) {
                            // Single-code urls are cleared only after the finished-label response
                            // arrives.
                            printObj.brUrl = null;
                            printObj.qrUrl = null;
                        }
                    }
                } else if (action.equals("BC_ZING_PRINTER_REV")) {
                    // Command channel: DOWHAT_KEY selects the action and DATA_KEY carries its
                    // argument. Requests from sendBroadcast2Printer arrive here.
                    String dowhat = intent.getStringExtra("DOWHAT_KEY");
                    String data = intent.getStringExtra("DATA_KEY");
                    LogUtil.debug("BROADCAST_ZING_PRINTER_REV action:" + dowhat + " data:" + data, TAG);

                    if ("ASK_PRINTER_TO_SEARCH_BT".equals(dowhat)) {
                        searchBlueToothDevice(false);
                    } else if ("ASK_PRINTER_GET_CACHE_INFO".equals(dowhat)) {
                        getBlueToothListCache(data);
                    } else if ("ASK_PRINTER_TO_CONNECT".equals(dowhat)) {
                        if (!TextUtils.isEmpty(data)) {
                            checkAndCon2Print(data);
                        }
                    } else if ("ASK_PRINTER_TO_TEST".equals(dowhat)) {
                        // ASK_PRINTER_TO_TEST prints the fixed sample receipt built by escTest.
                        printNextTask();
                    } else if ("ASK_PRINTER_TO_DISCONNECT".equals(dowhat)) {
                        disconnect2Print();
                    } else if ("ASK_PRINTER_TO_PRINT_ERR_TASK".equals(dowhat)) {
                        if (!TextUtils.isEmpty(data)) {
                            errTask2Task(data);
                        }
                    } else if ("ASK_PRINTER_TO_ADD_TASK".equals(dowhat)) {
                        if (!TextUtils.isEmpty(data)) {
                            // Adding a task needs DATA_KEY as tarId, DATA_KEY1 as pb and DATA_KEY2
                            // as tarType; if any is empty the request is dropped.
                            String pb = intent.getStringExtra("DATA_KEY1");
                            String tarType = intent.getStringExtra("DATA_KEY2");
                            if (!TextUtils.isEmpty(pb) && !TextUtils.isEmpty(tarType)) {
                                addTask(data, tarType, pb);
                            }
                        }
                    } else if ("ASK_PRINTER_TO_GET_PRINTERSTATUS".equals(dowhat)) {
                        // Replies with GET_PRINTER_CON_STATUS carrying "true", "false", or "err"
                        // when there is no binder.
                        String isConOk = isPrinterRealStatusOk();
                        printerSendBroadcastOut("GET_PRINTER_CON_STATUS", isConOk);
                    }
                }
            } catch (Exception e) {
                LogUtil.error(e, TAG);
            }
        }
    };

    public void clean() {
        debugi(" clean printer all  ");
        // Teardown order matters. The port is closed while the binder exists, then the service is
        // unbound, the connect thread stopped and both receivers removed while getService still
        // works. Only after that are the Service reference and the singleton cut.
        disconnect2Print();
        unbindPrintService();
        closeThread();
        unRegBlueReceiver();
        unRegPrinterReceiver();
        serviceRef.clear();
        // 置空静态实例
        mInstance = null;
    }

    /**
     * Returns a string, not a boolean: "true" only in state 3, "err" when the binder is missing,
     * and "false" otherwise, including when the call throws.
     */
    public String isPrinterRealStatusOk() {
        String isOk = "false";
        try {
            if (mGpService == null) {
                return "err";
            }
            int state = mGpService.getPrinterConnectStatus(mPrinterIndex);
            LogUtil.debug("getPrinterRealStatus " + state, TAG);
            switch (state) {
                case 2:
                    LogUtil.debug("getPrinterRealStatus STATE_CONNECTING", TAG);
                    break;
                case 0:
                    debugi("getPrinterRealStatus STATE_NONE");
                    break;
                case 1:
                    LogUtil.debug("getPrinterRealStatus STATE_LISTEN", TAG);
                    break;
                case 3:
                    LogUtil.debug("getPrinterRealStatus STATE_CONNECTED", TAG);
                    isOk = "true";
                    break;
                default:
                    LogUtil.debug("getPrinterRealStatus default", TAG);
                    break;
            }
        } catch (Exception e) {
            LogUtil.error(e, TAG);
        }
        return isOk;
    }


    /**
     * 打印实现监听 server broken
     */
    class PrinterServiceConnection implements ServiceConnection {
        public PrinterServiceConnection(Service service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // 当前意外断开 更新服务连接
            debugi("Printer Service Connection onServiceDisconnected ");
            // Cleared on an unexpected disconnect, so the next checkAndConGpService call binds
            // again.
            mGpService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // 更新 打印服务连接
            debugi("Printer Service Connection onServiceConnected ");
            // The binder becomes usable here, not when bindService returns.
            mGpService = GpService.Stub.asInterface(service);
        }
    }

    private void unbindPrintService() {
        LogUtil.debug("unbindPrintService begin " + (printConn != null), TAG);
        // printConn is cleared even when the Service is gone, so a later checkAndConGpService
        // creates a fresh binding.
        if (printConn != null) {
            Service service = getService();
            if (service != null) {
                service.unbindService(printConn);
            }
        }
        printConn = null;
    }

    public void resetPrinterCommandType() {
        try {
            // Type 0 is ESC mode, per the note below; in that case an initialize-plus-query ESC
            // command is sent before the label. Any other type sends nothing, and a missing binder
            // or failing call is only logged.
            int type = mGpService.getPrinterCommandType(mPrinterIndex);
            // ESC 指令模式
            if (type == 0) {
                sendNullEscCmd();
            }
        } catch (Exception e) {
            LogUtil.error(e, TAG);
        }
    }

    public boolean printObjLabel() {
        boolean isPrintOk = false;
        boolean isBulk = false;
        if (printObj != null) {
            try {
                // Priority is the QR url first, then the single bar url, then the batch of bar
                // urls.
                if (StringUtils.isNotEmpty(printObj.qrUrl)) {
                    resetPrinterCommandType();
                    printQRCode(printObj.qrUrl);
                    isPrintOk = true;
                } else if (StringUtils.isNotEmpty(printObj.brUrl)) {
                    resetPrinterCommandType();
                    printBar(printObj.brUrl);
                    isPrintOk = true;
                } else if (printObj.brUrlArr.size() > 0) {
                    // 条形码 - 集合 只打印一个
                    resetPrinterCommandType();
                    // Takes batch entries from the front, skipping empty ones, and prints just
                    // one. The next one is printed when the finished-label response for this one
                    // arrives.
                    while (printObj.brUrlArr.size() > 0) {
                        String barUrlTmp = printObj.brUrlArr.remove(0);
                        if (StringUtils.isNotEmpty(barUrlTmp)) {
                            printBar(barUrlTmp);
                            isPrintOk = true;
                            isBulk = true;
                            break;
                        }
                    }
                }
                // A single QR or bar job is finished once it is sent, so printObj is released. A
                // batch keeps printObj so later responses can continue it.
                if (isPrintOk) {
                    if (!isBulk) {
                        printObj = null;
                    }
                }
            } catch (Exception e) {
                LogUtil.error(e, TAG);
            }
        }
        // Reached as false when there is no printObj, nothing printable is left, or an exception
        // occurred.
        if (!isPrintOk) {
            LogUtil.error("Exception printerObj not ok " + (printObj != null), TAG);
        }
        return isPrintOk;
    }


    /**
     * 打印二维码
     */
    void printQRCode(String qrCodeStr) {
        // Builds a TSC label command, Base64-encodes its bytes and sends it through
        // sendLabelCommand. Response mode on makes the printer report each finished label, which
        // arrives as action.device.label.response.
        if (mGpService != null) {
            LabelCommand tsc = new LabelCommand();
            //设置标签尺寸，按照实际尺寸设置
            tsc.addSize(40, 30);

            //设置标签间隙，按照实际尺寸设置，如果为无间隙纸则设置为0
            tsc.addGap(2);

            //设置打印方向
            tsc.addDirection(LabelCommand.DIRECTION.BACKWARD, LabelCommand.MIRROR.NORMAL);

            //开启带Response的打印，用于连续打印
            tsc.addQueryPrinterStatus(LabelCommand.RESPONSE_MODE.ON);

            //设置原点坐标
            tsc.addReference(0, 0);
            //撕纸模式开启
            tsc.addTear(EscCommand.ENABLE.ON);
            //清除打印缓冲区
            tsc.addCls();
            // 绘制二维码
            tsc.addQRCode(5, 5, LabelCommand.EEC.LEVEL_L, 4, LabelCommand.ROTATION.ROTATION_0, qrCodeStr);
            //打印标签
            tsc.addPrint(1, 1);
            //打印标签后 蜂鸣器响
            tsc.addSound(2, 100);

            Vector<Byte> datas = tsc.getCommand();
            String str = Base64.encodeToString(GpUtils.ByteTo_byte(datas), Base64.DEFAULT);
            try {
                LogUtil.debug("printQRCode send " + qrCodeStr, TAG);
                int rel = mGpService.sendLabelCommand(mPrinterIndex, str);
                // The int result is mapped to GpCom.ERROR_CODE by ordinal. A failure is broadcast
                // as PRINTER_TASK_ERR but does not call printErr.
                GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rel];
                if (r != GpCom.ERROR_CODE.SUCCESS) {
                    String err = GpCom.getErrorText(r);
                    LogUtil.error("printQRCode " + err, TAG);
                    // 打印任务失败
                    printerSendBroadcastOut("PRINTER_TASK_ERR", err);
                }
            } catch (RemoteException e) {
                LogUtil.error(e, TAG);
            }
        }
    }

    /**
     * 打印条形码
     */
    void printBar(String brCodeStr) {
        LogUtil.debug("printBar begin " + brCodeStr, TAG);
        // Same command shape as printQRCode, but printed forward with the origin moved to x 10 and
        // a CODE128 barcode with readable text. A send failure is broadcast without touching the
        // PrinterTask.
        if (mGpService != null) {
            LabelCommand tsc = new LabelCommand();
            //设置标签尺寸，按照实际尺寸设置
            tsc.addSize(40, 30);

            //设置标签间隙，按照实际尺寸设置，如果为无间隙纸则设置为0
            tsc.addGap(2);

            //设置打印方向
            tsc.addDirection(LabelCommand.DIRECTION.FORWARD, LabelCommand.MIRROR.NORMAL);

            //开启带Response的打印，用于连续打印
            tsc.addQueryPrinterStatus(LabelCommand.RESPONSE_MODE.ON);

            //设置原点坐标
            tsc.addReference(10, 0);

            //撕纸模式开启
            tsc.addTear(EscCommand.ENABLE.ON);

            //清除打印缓冲区
            tsc.addCls();

            //绘制条形码
            tsc.add1DBarcode(20, 40, LabelCommand.BARCODETYPE.CODE128, 100, LabelCommand.READABEL.EANBEL,
                    LabelCommand.ROTATION.ROTATION_0, brCodeStr);
            //打印标签
            tsc.addPrint(1, 1);
            //打印标签后 蜂鸣器响
            tsc.addSound(2, 100);
            Vector<Byte> datas = tsc.getCommand();
            String str = Base64.encodeToString(GpUtils.ByteTo_byte(datas), Base64.DEFAULT);
            try {
                LogUtil.debug("printBar send " + brCodeStr, TAG);
                int rel = mGpService.sendLabelCommand(mPrinterIndex, str);
                GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rel];
                if (r != GpCom.ERROR_CODE.SUCCESS) {
                    String err = GpCom.getErrorText(r);
                    LogUtil.error("printBar " + err, TAG);
                    // 打印任务失败
                    printerSendBroadcastOut("PRINTER_TASK_ERR", err);
                }
            } catch (RemoteException e) {
                LogUtil.error(e, TAG);
            }
        }
    }

    /**
     * 空指令 - 初始化打印机
     */
    void sendNullEscCmd() {
        LogUtil.debug("sendNullEscCmd begin ", TAG);
        // Sends only an initialize command plus a status query, which puts the printer in a known
        // ESC state before a label job.
        if (mGpService != null) {
            EscCommand esc = new EscCommand();
            esc.addInitializePrinter();
            esc.addQueryPrinterStatus();

            Vector<Byte> datas = esc.getCommand();
            byte[] bytes = GpUtils.ByteTo_byte(datas);
            String base64Cmd = Base64.encodeToString(bytes, Base64.DEFAULT);
            int rs;
            try {
                rs = mGpService.sendEscCommand(mPrinterIndex, base64Cmd);
                GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rs];
                if (r != GpCom.ERROR_CODE.SUCCESS) {
                    String err = GpCom.getErrorText(r);
                    LogUtil.error("sendNullEscCmd " + err, TAG);
                    // 打印任务失败
                    printerSendBroadcastOut("PRINTER_TASK_ERR", err);
                }
            } catch (RemoteException e) {
                LogUtil.error(e, TAG);
            }
        }
    }


    /**
     * 打印任务
     *
     * @param task
     */
    public synchronized void printTask(PrinterTaskInfo task) {
        try {
            String printStr = null;
            if (task != null && !TextUtils.isEmpty(task.tarId) && !TextUtils.isEmpty(task.tarType)) {
                // Reuses the cached token when the same tarId is printed again, for example on a
                // retry, without another request.
                if (!TextUtils.isEmpty(now_tarId) && task.tarId.equals(now_tarId) && !TextUtils.isEmpty(now_token)) {
                    printStr = now_token;
                } else {
                    // Otherwise the printable data is fetched from PRINTER_INFO_URL with tarType,
                    // tarId and pb as parameters.
                    Map<String, String> para = new HashMap<>();
                    para.put("tarType", task.tarType);
                    para.put("tarId", task.tarId);
                    para.put("pb", task.pb);
                    Response response = OkHttpUtils.get().
                            url(Constants.PRINTER_INFO_URL).
                            params(para).
                            build().execute();
                    if (response != null && response.isSuccessful()) {
                        // The body is read fully before the response is closed; a non-success
                        // response is closed in the branch below.
                        byte[] btRes = response.body().bytes();
                        response.close();
                        String retStr = new String(btRes, "UTF-8");
                        if (StringUtils.isNotEmpty(retStr)) {
                            HashMap<String, String> retMap = (HashMap) JSON.parseObject(retStr, Map.class);
                            LogUtil.debug("printTask ret " + JSON.toJSONString(retMap), TAG);
                            // A usable response needs a non-empty token field. It becomes both the
                            // memo and the data printed, and printEsc passes it to sendEscCommand
                            // unchanged, the same form the other senders here build with Base64.
                            if (retMap != null && retMap.containsKey("token") && !TextUtils.isEmpty(retMap.get("token"))) {
                                now_tarId = task.tarId;
                                now_token = retMap.get("token");
                                printStr = now_token;
                            }
                        }
                    } else if (response != null) {
                        response.close();
                    }
                }
                if (!TextUtils.isEmpty(printStr)) {
                    printEsc(printStr);
                    return;
                }
            }
        } catch (Exception e) {
            LogUtil.error(e, TAG);
        }
        // Every path that does not reach printEsc falls through to printErr: a bad task, a failed
        // request, a missing token or an exception.
        printErr("printTask not print");
    }

    /**
     * Ignores the task and prints the fixed sample receipt.
     */
    public void escTask(PrinterTaskInfo task) {
        escTest();
    }

    // 当前正在查询 实时状态 task id
    public static String queryStatusTaskId;

    /**
     * 响应正常 - 小票
     *
     * @param from
     */
    void printOk(String from) {
        // Completes the current job through printerEndCallBack; with no PrinterTask only the log
        // remains.
        LogUtil.error("printOk " + from, TAG);
        if (printerTask != null) {
            printerTask.printerEndCallBack();
        }
    }

    /**
     * 响应异常 - 小票
     *
     * @param err
     */
    void printErr(String err) {
        // Broadcasts PRINTER_TASK_ERR with the reason, then fails the job through
        // printerErrCallBack.
        LogUtil.error("printErr " + err, TAG);

        printerSendBroadcastOut("PRINTER_TASK_ERR", err);
        if (printerTask != null) {
            printerTask.printerErrCallBack();
        }
    }


    /**
     * 打印数据 消息内容
     *
     * @param printStr
     */
    void printEsc(String printStr) {
        if (TextUtils.isEmpty(printStr)) {
            printErr("emt printEsc");
            return;
        }
        try {
            // printStr goes to sendEscCommand as it is; the ordinal of the result selects the
            // GpCom.ERROR_CODE.
            int rs = mGpService.sendEscCommand(mPrinterIndex, printStr);
            GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rs];
            LogUtil.debug("printEsc ret " + r + " " + GpCom.getErrorText(r), TAG);
            if (r != GpCom.ERROR_CODE.SUCCESS) {
                String err = GpCom.getErrorText(r);
                LogUtil.error("sendReceiptWithResponse " + err, TAG);
                // 打印任务失败
                printerSendBroadcastOut("PRINTER_TASK_ERR", err);
                printErr("printEsc ret err");
            } else {
                // Records which job the status checks below belong to.
                if (StringUtils.isNotEmpty(PrinterTask.taskId)) {
                    queryStatusTaskId = PrinterTask.taskId;
                }
                // Fallback when no receipt response arrives. At 5 s it asks for real-time status,
                // whose reply may complete or fail the job in the receiver. At 10 s it decides
                // itself from the connection state, but only while PrinterTask.taskId still equals
                // the recorded id.
                ThreadPool.go(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(5000);
                            // 5s 未收到打印完成响应 主动询问一次打印机状态
                            queryPrinterStatus();

                            // 等待 5s
                            Thread.sleep(5000);
                            boolean taskIdOk = (!TextUtils.isEmpty(queryStatusTaskId) && queryStatusTaskId.equals(PrinterTask.taskId));
                            String printerRealStatus = isPrinterRealStatusOk();
                            LogUtil.debug(" printEsc delay task " + taskIdOk + " " + printerRealStatus, TAG);
                            // A job that has moved on (its taskId changed) is left alone.
                            if (taskIdOk) {
                                // 出现异常 打印异常
                                if (!"true".equals(printerRealStatus)) {
                                    printErr("printEsc err end");
                                } else {
                                    // 正常
                                    printOk("printEsc real end ");
                                }
                            }
                        } catch (Exception e) {
                            LogUtil.error(e, TAG);
                        }
                    }
                });
            }
        } catch (Exception e) {
            LogUtil.error(e, TAG);
            printErr(e.getMessage());
        }
    }

    /**
     * Appends a left-aligned, plain-font separator line; escTest puts it between receipt blocks.
     */
    void escLine(EscCommand esc) {
        // 打印内容
        esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
        esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
        esc.addText(PRINT_LINE);
    }

    void printNextTaskTest() {
        // Prints a fixed QR label for testing the label path.
        printQRCode("https://www.sample-shop.example");
    }

    void printNextTask() {
        escTest();
    }


    void escTest2() {
        LogUtil.debug("escTest 2 begin ", TAG);
        // Layout test receipt: characters are placed at fixed absolute positions and at positions
        // derived from GBK byte counts, so the two can be compared on paper.
        try {
            if (mGpService == null) {
                return;
            }

            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss\n");
            EscCommand esc = new EscCommand();
            esc.addInitializePrinter();
            //订单时间
            String nowTimeStr = sDateFormat.format(new Date(System.currentTimeMillis()));
            esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
            esc.addText("汉字汉字汉字汉字汉字汉字汉字测试");
            esc.addPrintAndLineFeed();
            esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
            esc.addText(PRINT_LINE);
            esc.addText(nowTimeStr);
            esc.addText(PRINT_LINE);
            esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
            esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
            // 商品
            esc.addText(LINE_PRODUCT);

            esc.addSetHorAndVerMotionUnits((byte) 200, (byte) 0);
            esc.addSetAbsolutePrintPosition((short) 0);
            esc.addText("零");
            esc.addSetAbsolutePrintPosition((short) 24);
            esc.addText("1");
            esc.addSetAbsolutePrintPosition((short) 36);
            esc.addText("零");
            esc.addSetAbsolutePrintPosition((short) 60);
            esc.addText("壹");
            esc.addSetAbsolutePrintPosition((short) 84);
            esc.addText("贰");
            esc.addSetAbsolutePrintPosition((short) 276);
            esc.addText("三");
            esc.addSetAbsolutePrintPosition((short) 300);
            esc.addText("四");
            esc.addPrintAndLineFeed();

            esc.addSetHorAndVerMotionUnits((byte) 200, (byte) 0);
            esc.addSetAbsolutePrintPosition((short) 0);
            esc.addText("零1零");
            // Position = GBK bytes printed so far × 12. "零1零" is 2 + 1 + 2 = 5 bytes, giving 60,
            // the same offset hard-coded for the third glyph of the row above.
            esc.addSetAbsolutePrintPosition((short) ("零1零".getBytes("GBK").length * 12));
            esc.addText("1");
            esc.addSetAbsolutePrintPosition((short) ("零1零1".getBytes("GBK").length * 12));
            esc.addText("零");
            esc.addSetAbsolutePrintPosition((short) ("零1零1零".getBytes("GBK").length * 12));
            esc.addText("壹");
            esc.addSetAbsolutePrintPosition((short) ("零1零1零壹".getBytes("GBK").length * 12));
            esc.addText("贰");
            esc.addPrintAndLineFeed();

            esc.addSetHorAndVerMotionUnits((byte) 200, (byte) 0);
            esc.addSetAbsolutePrintPosition((short) 0);
            esc.addText("非常好吃的炸鸡排");
            // Uses getBytes() with the platform default charset, not GBK. On Android that is
            // UTF-8, so 8 characters × 3 bytes × 12 + 24 = 312.
            esc.addSetAbsolutePrintPosition((short) ("非常好吃的炸鸡排".getBytes().length * 12 + 24));
            esc.addText("零壹贰");
            esc.addPrintAndLineFeed();

            esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
            esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_2);
            esc.addText("#在线支付(已支付)\n");
            esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
            esc.addText("#在线支付(已支付)\n");
            esc.addSelectPrintModes(EscCommand.FONT.FONTB, EscCommand.ENABLE.ON, EscCommand.ENABLE.ON, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF);
            esc.addText("#在线支付(已支付)");
            esc.addPrintAndLineFeed();

            esc.addQueryPrinterStatus();
            Vector<Byte> datas = esc.getCommand();
            String base64Cmd = Base64.encodeToString(GpUtils.ByteTo_byte(datas), Base64.DEFAULT);
            int rs;
            try {
                rs = mGpService.sendEscCommand(mPrinterIndex, base64Cmd);
                GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rs];
                if (r != GpCom.ERROR_CODE.SUCCESS) {
                    String err = GpCom.getErrorText(r);
                    LogUtil.error("sendReceiptWithResponse " + err, TAG);
                    // 打印任务失败
                    printerSendBroadcastOut("PRINTER_TASK_ERR", err);
                    // A send failure also fails the current job. A RemoteException here is only
                    // logged, unlike escTest, which also reports it.
                    if (printerTask != null) {
                        printerTask.printerErrCallBack();
                    }
                }
            } catch (RemoteException e) {
                LogUtil.error(e, TAG);
            }
        } catch (Exception e) {
            LogUtil.error(e, TAG);
        }
    }

    void escTest() {
        LogUtil.debug("escTest begin ", TAG);
        // Without a binder nothing is built or sent. Any exception while building or sending is
        // broadcast and fails the current job.
        if (mGpService == null) {
            return;
        }
        try {
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss\n");
            EscCommand esc = new EscCommand();
            esc.addInitializePrinter();
            //订单时间
            String nowTimeStr = sDateFormat.format(new Date(System.currentTimeMillis()));

            escLine(esc);
            esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
            esc.addText(nowTimeStr);
            escLine(esc);

            esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
            esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.ON, EscCommand.ENABLE.ON, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF);
            esc.addText("#10英商外卖\n");
            esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
            esc.addText("回味川香(上地店)\n");
            esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_2);
            esc.addText("#在线支付(已支付)");
            esc.addPrintAndLineFeed();
            esc.addPrintAndLineFeed();

            esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
            esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
            esc.addText("订单号码:8888888888888\n"); // 订单号码
            esc.addText("下单时间:" + nowTimeStr + "\n");// 下单时间

            esc.addText(LINE_PRODUCT);

            // 数量 右对齐于 264
            String goods_num = "x1";
            // Right-aligns the quantity to PRINT_POSITION_2: "x1" is 2 bytes, so it starts at 264
            // - 24 = 240.
            short numLength = (short) goods_num.getBytes().length;
            short numPosition = (short) (PRINT_POSITION_2 - numLength * 12);
            // 金额 右对齐于 372
            String goods_amount = "18.8".trim();
            short amountLength = (short) goods_amount.getBytes().length;
            // Right-aligns the amount to 372: "18.8" is 4 bytes, so it starts at 372 - 48 = 324.
            short amountPosition = (short) (372 - amountLength * 12);

            esc.addText("炸酱面");
            esc.addSetHorAndVerMotionUnits((byte) 200, (byte) 0);
            esc.addSetAbsolutePrintPosition(numPosition);
            esc.addText(goods_num);
            esc.addSetAbsolutePrintPosition(amountPosition);
            esc.addText(goods_amount);
            esc.addPrintAndLineFeed();


            String goodsName = "非常好吃的炸鸡排";
            // A name longer than 144 / 8 = 18 GBK bytes is split: the first part goes on the
            // quantity row and the rest on its own line. "非常好吃的炸鸡排" is 8 characters = 16 bytes, so
            // subStr2Line returns null and the name prints whole.
            String goodsNames [] = subStr2Line(goodsName, PRINT_TOTAL_LENGTH / 8);
            if (goodsNames != null) {
                esc.addText(goodsNames[0]);
            } else {
                esc.addText(goodsName);
            }

            goods_num = "x1";
            numLength = (short) goods_num.getBytes().length;
            numPosition = (short) (PRINT_POSITION_2 - numLength * 12);
            goods_amount = "10.8".trim();
            amountLength = (short) goods_amount.getBytes().length;
            amountPosition = (short) (372 - amountLength * 12);
            esc.addSetHorAndVerMotionUnits((byte) 200, (byte) 0);
            esc.addSetAbsolutePrintPosition(numPosition);
            esc.addText(goods_num);
            esc.addSetAbsolutePrintPosition(amountPosition);
            esc.addText(goods_amount);
            esc.addPrintAndLineFeed();
            if (goodsNames != null) {
                esc.addText(goodsNames[1]);
                esc.addPrintAndLineFeed();
            }


            // This name is 8 Chinese characters plus one digit = 17 GBK bytes, also within 18, so
            // it too prints on one line.
            goodsName = "非常好1吃的炸烤肠";
            goodsNames = subStr2Line(goodsName, PRINT_TOTAL_LENGTH / 8);
            if (goodsNames != null) {
                esc.addText(goodsNames[0]);
            } else {
                esc.addText(goodsName);
            }


            goods_num = "x2";
            numLength = (short) goods_num.getBytes().length;
            numPosition = (short) (PRINT_POSITION_2 - numLength * 12);
            // "3" is 1 byte, so the amount starts at 372 - 12 = 360; "x2" is 2 bytes and starts at
            // 240.
            goods_amount = "3".trim();
            amountLength = (short) goods_amount.getBytes().length;
            amountPosition = (short) (372 - amountLength * 12);
            esc.addSetHorAndVerMotionUnits((byte) 200, (byte) 0);
            esc.addSetAbsolutePrintPosition(numPosition);
            esc.addText(goods_num);
            esc.addSetAbsolutePrintPosition(amountPosition);
            esc.addText(goods_amount);
            esc.addPrintAndLineFeed();
            if (goodsNames != null) {
                esc.addText(goodsNames[1]);
                esc.addPrintAndLineFeed();
            }

            esc.addText(LINE_OTHER);
            //其它计费：餐盒费、配送费、使用红包、其它优惠等
            esc.addText("餐盒费: 1.00");
            esc.addPrintAndLineFeed();
            esc.addText("配送费: 1.5");
            esc.addPrintAndLineFeed();
            esc.addText("使用红包: -1.5");
            esc.addPrintAndLineFeed();
            esc.addText("商家其它优惠: -2");
            esc.addPrintAndLineFeed();

            escLine(esc);
            // 总计
            esc.addSelectJustification(EscCommand.JUSTIFICATION.RIGHT);
            esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF);
            esc.addText("总计: ￥34.6\n");
            escLine(esc);
            // 备注
            esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
            esc.addText("备注: 发票、餐具、纸巾\n"); // 备注
            escLine(esc);
            esc.addQueryPrinterStatus();
            Vector<Byte> datas = esc.getCommand();
            String base64Cmd = Base64.encodeToString(GpUtils.ByteTo_byte(datas), Base64.DEFAULT);
            int rs;
            // A send failure here also fails the current job through printerErrCallBack, not just
            // the broadcast.
            rs = mGpService.sendEscCommand(mPrinterIndex, base64Cmd);
            GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rs];
            if (r != GpCom.ERROR_CODE.SUCCESS) {
                String err = GpCom.getErrorText(r);
                LogUtil.error("sendReceiptWithResponse " + err, TAG);
                // 打印任务失败
                printerSendBroadcastOut("PRINTER_TASK_ERR", err);
                if (printerTask != null) {
                    printerTask.printerErrCallBack();
                }
            }
        } catch (Exception e) {
            LogUtil.error(e, TAG);
            printerSendBroadcastOut("PRINTER_TASK_ERR", e.getMessage());
            if (printerTask != null) {
                printerTask.printerErrCallBack();
            }
        }
    }


    /**
     * 打印 收据
     */
    void sendReceiptWithResponse() {
        LogUtil.debug("sendReceiptWithResponse begin ", TAG);
        // Fixed demo receipt with text, a CODE128 barcode and a QR code. A failed send only
        // broadcasts PRINTER_TASK_ERR and leaves the PrinterTask alone.
        if (mGpService != null) {
            EscCommand esc = new EscCommand();
            esc.addInitializePrinter();
            esc.addPrintAndFeedLines((byte) 3);
            esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
            esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF);
            esc.addText("Sample\n");
            esc.addPrintAndLineFeed();

            esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
            esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
            esc.addText("Print text\n");
            esc.addText("Welcome to use SMARNET printer!\n");
            String message = "佳博智匯票據打印機\n";
            esc.addText(message, "GB2312");
            esc.addPrintAndLineFeed();
            esc.addText("test");
            esc.addSetHorAndVerMotionUnits((byte) 7, (byte) 0);
            esc.addSetAbsolutePrintPosition((short) 6);
            esc.addText("设备");
            esc.addSetAbsolutePrintPosition((short) 10);
            esc.addText("测试");
            esc.addPrintAndLineFeed();
            // 打印条码
            esc.addText("Print code128\n");
            esc.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.BELOW);
            esc.addSetBarcodeHeight((byte) 60);
            esc.addSetBarcodeWidth((byte) 1);
            esc.addCODE128(esc.genCodeB("SMARNET")); // 打印Code128码
            esc.addPrintAndLineFeed();
            // QRCode Command
            esc.addText("Print QRcode\n");
            esc.addSelectErrorCorrectionLevelForQRCode((byte) 0x31); // 设置纠错等级
            esc.addSelectSizeOfModuleForQRCode((byte) 3);// 设置qrcode模块大小
            esc.addStoreQRCodeData("www.smarnet.cc");// 设置qrcode内容
            esc.addPrintQRCode();// 打印QRCode
            esc.addPrintAndLineFeed();
            esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
            esc.addText("Completed!\r\n"); // 打印结束
            esc.addQueryPrinterStatus();
            Vector<Byte> datas = esc.getCommand();
            String base64Cmd = Base64.encodeToString(GpUtils.ByteTo_byte(datas), Base64.DEFAULT);
            int rs;
            try {
                rs = mGpService.sendEscCommand(mPrinterIndex, base64Cmd);
                GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rs];
                if (r != GpCom.ERROR_CODE.SUCCESS) {
                    String err = GpCom.getErrorText(r);
                    LogUtil.error("sendReceiptWithResponse " + err, TAG);
                    // 打印任务失败
                    printerSendBroadcastOut("PRINTER_TASK_ERR", err);
                }
            } catch (RemoteException e) {
                LogUtil.error(e, TAG);
            }
        }
    }



    /**
     * Cuts str to at most subSLengthOld GBK bytes on a character boundary. It starts with that
     * many characters and drops one at a time until the bytes fit. For example, "炸鸡排" with limit
     * 4: 3 characters = 6 bytes, then 2 = 4 bytes, so "炸鸡" is returned. A null input gives "".
     */
    public static String subStr(String str, final int subSLengthOld) throws Exception {
        int bytesLen = 0;
        int subSLength = subSLengthOld;
        String subStr = null;
        if (str == null) {
            return "";
        } else {
            subStr = str.substring(0, str.length() < subSLength ? str.length() : subSLength);
            bytesLen = subStr.getBytes("GBK").length;
            // GBK 字节数超出时 逐字缩短
            while (bytesLen > subSLengthOld) {
                subSLength--;
                int subSLengthTemp = subSLength > str.length() ? str.length() : subSLength;
                subStr = str.substring(0, subSLengthTemp);
                bytesLen = subStr.getBytes("GBK").length;
            }
        }
        return subStr;
    }

    /**
     * Returns null when str is empty or fits in subSLength GBK bytes. Otherwise it returns two
     * parts: the cut head and the whole remainder, which is not limited. For example, 12 Chinese
     * characters with limit 18 give 9 characters (18 bytes) and the other 3.
     */
    public static String[] subStr2Line(String str, int subSLength) {
        String[] ss = null;
        if (TextUtils.isEmpty(str)) {
            return ss;
        }
        try {
            if (str.getBytes("GBK").length > subSLength) {
                ss = new String[2];
                ss[0] = subStr(str, subSLength);
                str = str.substring(ss[0].length());
                ss[1] = str;
            }
        } catch (Exception e) {
            LogUtil.error(e, TAG);
        }
        return ss;
    }

    /**
     * Splits str into pieces of at most unitLength GBK bytes; the array size is the byte count
     * divided by unitLength, rounded up. For example, 10 Chinese characters (20 bytes) with unit 6
     * give 4 slots of 3, 3, 3 and 1 characters.
     */
    public static String[] getSubedStrings(final String str, final int unitLength) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        String source = new String(str);
        String result[] = null;
        int arraySize = 0;
        try {
            arraySize = source.getBytes("GBK").length / unitLength;
        } catch (Exception e) {
            LogUtil.error(e, TAG);
        }
        if (source.getBytes(Charset.forName("GBK")).length % unitLength > 0) {
            arraySize++;
        }
        result = new String[arraySize];
        for (int i = 0; i < arraySize; i++) {
            try {
                result[i] = subStr(source, unitLength);
            } catch (Exception e) {
                LogUtil.error(e, TAG);
            }
            source = source.substring(result[i].length());
        }
        return result;
    }

}
