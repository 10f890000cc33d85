/*
 * Runs a once-per-second loop that feeds print jobs to a PrinterUtilService one at a time. When
 * idle, each pass checks for a default printer and queued work, asks isNeedReConPrinter whether to
 * reconnect, and otherwise takes a job from nextTask and passes it to printTask. The job in
 * progress is stored as JSON under PRINTER_TASK_NOW_KEY with its end and error counters, so it is
 * repeated or retried before new work is taken. A print ends only when printerEndCallBack or
 * printerErrCallBack runs; until then the loop starts nothing new.
 */
package com.pelvelio.zingmsg.task;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvelio.zingmsg.domain.PrinterTaskInfo;
import com.pelvelio.zingmsg.http.OkHttpUtils;
import com.pelvelio.zingmsg.http.builder.GetBuilder;
import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.tools.Constants;
import com.pelvelio.zingmsg.tools.JSONU;
import com.pelvelio.zingmsg.tools.PrinterUtilService;
import com.pelvelio.zingmsg.tools.ZUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Response;

import org.codehaus.jackson.type.TypeReference;

public class PrinterTask implements Runnable {
    private static final String TAG = "PrinterTask";
    /**
     * Weak, so this task does not keep the service reachable; every use goes through
     * getPrinterUtil and must handle null.
     */
    private WeakReference<PrinterUtilService> printerUtilRef;
    /**
     * Static, so shared by all PrinterTask instances: the tarId of the job being printed, or null
     * when idle.
     */
    public static String taskId;
    /**
     * True means the next isNeedReConPrinter call must query the real printer status; false makes
     * it answer "false" at once.
     */
    public AtomicBoolean isNeedConPrinter;
    public boolean isRunning;
    /**
     * True means idle, as read by isNotPrinting; false from setIsPrinting until the next
     * setIsNotPrinting.
     */
    public boolean status_ok;

    public PrinterTask(PrinterUtilService printerUtilService) {
        printerUtilRef = new WeakReference<>(printerUtilService);
        isNeedConPrinter = new AtomicBoolean(true);
        setIsNotPrinting("init");
        // Must come after setIsNotPrinting, which clears the flag, so the first pass of run checks
        // the printer's real status.
        isNeedConPrinter.set(true);
        isRunning = true;
    }

    public PrinterUtilService getPrinterUtil() {
        PrinterUtilService ret = null;
        if (printerUtilRef != null) {
            ret = printerUtilRef.get();
        }
        if (ret == null) {
            LogUtil.error("getPrinterUtil ret null", TAG);
        }
        return ret;
    }

    /**
     * Used only by isNeedReConPrinter to throttle its log; run keeps its own local cnt for the
     * heartbeat.
     */
    int cnt = 0;

    /**
     * Returns "true" when a reconnect should be tried, "false" when the printer may be used, and
     * "err" otherwise. Example: flag set, status "false", service present and a saved current job
     * gives "true"; the same with no saved job and getOneTask null gives "err".
     */
    public String isNeedReConPrinter() {
        String ret = "err";
        try {
            if (!isNeedConPrinter.get()) {
                // 已经重连过不再重连
                ret = "false";
            } else {
                PrinterUtilService printerUtilService = getPrinterUtil();
                if (printerUtilService != null) {
                    String printerRealStatus = printerUtilService.isPrinterRealStatusOk();
                    if ("true".equals(printerRealStatus)) {
                        isNeedConPrinter.set(false);
                        ret = "false";
                    } else if (!"err".equals(printerRealStatus)) {
                        Service service = printerUtilService.getService();
                        boolean isHasTask = service != null && (hasNowTask(service.getApplicationContext()) || printerUtilService.getOneTask() != null);
                        if (service == null || !isHasTask) {
                            LogUtil.debug(" isNeedReConPrinter  " + (service != null) + " " + isHasTask, TAG);
                        } else {
                            ret = "true";
                        }
                    }
                } else {
                    LogUtil.error("isNeedReConPrinter null print util", TAG);
                }
            }
        } finally {
            // Short-circuit evaluation means cnt advances only on non-"true" results, so every
            // "true" is logged plus every 300th other result, and the count then restarts.
            if ("true".equals(ret) || (++cnt >= 300)) {
                LogUtil.error("isNeedReConPrinter finally " + ret, TAG);
                cnt = 0;
            }
        }
        return ret;
    }

    @Override
    public void run() {
        LogUtil.debug("PrinterTask start ", TAG);

        // When the printer was first seen unusable or being reconnected, or -1 while it works;
        // drives the five-minute log below.
        long printerNotConOrErrTime = -1;
        int cnt = 0;
        while (isRunning) {
            boolean isNotPrintingTmp = isNotPrinting();
            long now = System.currentTimeMillis();

            try {
                if (isNotPrintingTmp) {
                    PrinterUtilService printerUtilService = getPrinterUtil();
                    if (printerUtilService == null) {
                        LogUtil.error("PrinterTask null service", TAG);
                    } else {
                        String defPrinter = printerUtilService.getDefaultPrinter();
                        // With no default printer or no queued job, the pass sleeps and skips the
                        // rest, including the heartbeat count.
                        if (TextUtils.isEmpty(defPrinter) || !printerUtilService.hasTask()) {
                            Thread.sleep(1000);
                            continue;
                        }
                        String isNeedReConPrinter = isNeedReConPrinter();
                        if (isNeedReConPrinter.equals("true")) {
                            printerUtilService.connectDefaultPrinter();
                            // Clearing the flag makes the next isNeedReConPrinter return "false"
                            // without asking the printer, so the following pass goes straight to
                            // nextTask.
                            isNeedConPrinter.set(false);

                            if (printerNotConOrErrTime < 0) {
                                printerNotConOrErrTime = now;
                            }
                        } else if (isNeedReConPrinter.equals("false")) {
                            PrinterTaskInfo task = nextTask(printerUtilService);
                            if (task != null)
                                printTask(task);
                            printerNotConOrErrTime = -1;
                        } else {
                            if (printerNotConOrErrTime < 0) {
                                printerNotConOrErrTime = now;
                            }
                        }

                        // Once the printer has stayed unusable for over 300000 ms (5 minutes),
                        // this logs on each later pass; it does nothing else.
                        if (printerNotConOrErrTime > 0 && (now - printerNotConOrErrTime) > 1000 * 60 * 5) {
                            LogUtil.error("PrinterTask allTask2ErrTask " + (now - printerNotConOrErrTime), TAG);
                        }
                    }
                }
                Thread.sleep(1000);
                // Heartbeat log after 30 passes that reach this point, roughly every 30 seconds.
                if ((++cnt) >= 30) {
                    LogUtil.debug("PrinterTask running", TAG);
                    cnt = 0;
                }
            } catch (Exception e) {
                LogUtil.error(e, TAG);
            }
        }
    }

    public boolean hasNowTask(Context context) {
        PrinterTaskInfo task = loadNowTask(context);
        return (task != null);
    }

    /**
     * Saving null stores an empty string, which loadNowTask reads as no job; delTask is then
     * forwarded to the service if it is still reachable.
     */
    public void delNowTask(Context context) {
        saveNowTask(null, context);

        PrinterUtilService printerUtilService = getPrinterUtil();
        if (printerUtilService != null) {
            printerUtilService.delTask();
        }
    }

    public void saveNowTask(PrinterTaskInfo task, Context context) {
        LogUtil.debug("saveNowTask " + LogUtil.toJson(task), TAG);
        String taskMapStr = "";
        if (task != null) {
            taskMapStr = JSONU.toJsonStr(task);
        }

        if (TextUtils.isEmpty(taskMapStr)) {
            LogUtil.debug("saveNowTask del task ", TAG);
        }
        ZUtil.putString(context, "PRINTER_TASK_NOW_KEY", taskMapStr);
        LogUtil.debug("saveNowTask end ok " + taskMapStr, TAG);
    }

    /**
     * Empty or unparseable stored text yields null; a parse failure is logged but the stored text
     * is left in place.
     */
    public PrinterTaskInfo loadNowTask(Context context) {
        String taskStr = ZUtil.getString(context, "PRINTER_TASK_NOW_KEY");
        if (!TextUtils.isEmpty(taskStr)) {
            try {
                PrinterTaskInfo task = JSONU.str2Obj(taskStr, new TypeReference<PrinterTaskInfo>() {
                });
                return task;
            } catch (Exception e1) {
                LogUtil.error(e1, TAG);
            }
        }
        return null;
    }

    /**
     * Prefers the saved current job over new work. Example with print count "2": a job from
     * getOneTask is saved and printed; after printerEndCallBack nowEndCnt is 1, so the next call
     * bumps nowProcCnt and returns it again; after the second end callback nowEndCnt is 2, the job
     * is deleted and getOneTask supplies the next. An empty or non-numeric count means 1.
     */
    public synchronized PrinterTaskInfo nextTask(PrinterUtilService printerUtilService) {
        PrinterTaskInfo task = null;
        Service service = printerUtilService.getService();
        if (service == null) {
            LogUtil.error("nextTask null service", TAG);
        } else {
            String printCntTmp = PrinterUtilService.getPrintCnt(service.getApplicationContext());
            int printCnt = 1;
            try {
                if (TextUtils.isEmpty(printCntTmp)) {
                } else {
                    printCnt = Integer.parseInt(printCntTmp);
                }
            } catch (NumberFormatException e) {
            }

            task = loadNowTask(service.getApplicationContext());
            if (task != null) {
                // A job with MAX_ERR_CNT or more failures goes to task2ErrTask and is cleared
                // before a new job is fetched.
                if (task.errCnt >= PrinterTaskInfo.MAX_ERR_CNT) {
                    printerUtilService.task2ErrTask(task);
                    delNowTask(service.getApplicationContext());
                } else if (task.nowEndCnt < printCnt) {
                    task.nowProcCnt++;
                    saveNowTask(task, service.getApplicationContext());
                    return task;
                } else {
                    delNowTask(service.getApplicationContext());
                }
            }

            task = printerUtilService.getOneTask();
            if (task != null) {
                // Saved as current before printing so the end and error callbacks can find and
                // update it.
                saveNowTask(task, service.getApplicationContext());
            }
        }
        return task;
    }

    /**
     * Does nothing while a print is in progress; otherwise marks printing with the job's tarId
     * before handing the job over.
     */
    public synchronized void printTask(PrinterTaskInfo task) {
        boolean notPrinting = isNotPrinting();
        LogUtil.debug("printTask begin " + notPrinting, TAG);
        if (notPrinting) {
            setIsPrinting(task.tarId);

            PrinterUtilService printerUtilService = getPrinterUtil();
            if (printerUtilService != null) {
                printerUtilService.printTask(task);
            } else {
                // With no service to print, idle is restored at once; otherwise the loop would
                // keep seeing a print in progress.
                setIsNotPrinting("printTask else");
            }
        }
    }

    public void stop() {
        this.isRunning = false;
    }

    public synchronized boolean isNotPrinting() {
        return status_ok;
    }

    public synchronized void setIsNotPrinting(String pos) {
        LogUtil.debug("setIsNotPrinting " + pos, TAG);
        // Any end of a print also clears the reconnect flag. The constructor and
        // printerErrCallBack set it back to true after this call.
        isNeedConPrinter.set(false);
        status_ok = true;
        taskId = null;
    }

    /**
     * The parameter hides the static field, so the class name is needed to set it.
     */
    public synchronized void setIsPrinting(String taskId) {
        LogUtil.debug("setIsPrinting ", TAG);
        status_ok = false;
        PrinterTask.taskId = taskId;
    }

    public void resetIsNeedConPrinter() {
        LogUtil.debug("resetIsNeedConPrinter ", TAG);
        isNeedConPrinter.set(true);
    }

    /**
     * Counts a failure on the saved job and broadcasts BROADCAST_ZINGBIZ with DOWHAT_KEY
     * BT_ACL_DISCONNECTED. The finally block also runs on the early returns, so the task goes idle
     * and the next pass re-checks the printer; nextTask retries the job until errCnt reaches
     * MAX_ERR_CNT.
     */
    public synchronized void printerErrCallBack() {
        try {
            PrinterUtilService printerUtilService = getPrinterUtil();
            if (printerUtilService == null) {
                LogUtil.error("printerErrCallBack null printer service ", TAG);
                return;
            }
            Service service = printerUtilService.getService();
            if (service == null) {
                LogUtil.error("printerErrCallBack null service ", TAG);
                return;
            }
            PrinterTaskInfo task = loadNowTask(service.getApplicationContext());
            if (task == null) {
                LogUtil.error("printerErrCallBack null task ", TAG);
                return;
            }
            task.errCnt++;
            saveNowTask(task, service.getApplicationContext());

            Intent btDisconIntent = new Intent("BROADCAST_ZINGBIZ");
            btDisconIntent.putExtra("DOWHAT_KEY", "BT_ACL_DISCONNECTED");
            btDisconIntent.putExtra("pos", TAG.toLowerCase());
            service.getApplicationContext().sendBroadcast(btDisconIntent);
            LogUtil.debug("printerErrCallBack save task end", TAG);
        } finally {
            setIsNotPrinting("printerErrCallBack");
            isNeedConPrinter.set(true);
        }
    }

    /**
     * Counts one finished print, then reports tarId and pb to PRINTER_END_URL on the ThreadPool,
     * where the report is dropped with a log if the pool was never initialised. The reconnect flag
     * stays cleared, so the next pass goes straight to nextTask.
     */
    public synchronized void printerEndCallBack() {
        try {
            PrinterUtilService printerUtilService = getPrinterUtil();
            if (printerUtilService == null) {
                LogUtil.error("printerEndCallBack null printer service ", TAG);
                return;
            }
            Service service = printerUtilService.getService();
            if (service == null) {
                LogUtil.error("printerEndCallBack null service ", TAG);
                return;
            }
            PrinterTaskInfo task = loadNowTask(service.getApplicationContext());
            if (task == null) {
                LogUtil.error("printerEndCallBack null task ", TAG);
                return;
            }
            task.nowEndCnt++;
            saveNowTask(task, service.getApplicationContext());

            ThreadPool.go(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, String> para = new HashMap<>();
                        para.put("tarId", task.tarId);
                        para.put("pb", task.pb);

                        GetBuilder builder = OkHttpUtils.get().url(Constants.PRINTER_END_URL);
                        Response okRes = builder.params(para).build().execute();
                        // The response is closed on both paths; a failed or missing response is
                        // only logged and not retried.
                        if (okRes == null || !okRes.isSuccessful()) {
                            LogUtil.error("Exception ver check ret " + (okRes == null ? "null" : ("code:" + okRes.code() + " msg:" + okRes.message())), TAG);
                            if (okRes != null) {
                                okRes.close();
                            }
                        } else {
                            LogUtil.debug("print end ret " + okRes.body().string(), TAG);
                            okRes.close();
                        }
                    } catch (Exception e) {
                        LogUtil.error(e, TAG);
                    }
                }
            });

            LogUtil.debug("printerEndCallBack save task end", TAG);
        } finally {
            setIsNotPrinting("printerEndCallBack");
        }
    }
}
