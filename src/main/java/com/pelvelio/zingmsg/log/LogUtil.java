/*
 * Routes each log message to up to three sinks: a logback rolling file, Android logcat and a queue
 * of maps for a log server. Each log method builds the tag "z4_" plus the caller's tag and usually
 * appends a short caller stack. It then consults the three string switches, which initLogger sets
 * from a LogConfig and which otherwise default on first check. The file logger is built lazily by
 * getLogger once logName is set, and it is cached in loggerMap. While isAlive holds, LogTask
 * drains servLogQueue and uploads leftover files from FileHub.LOG_FILE_PATH, and LogCatTask copies
 * logcat output back into this log.
 */
package com.pelvelio.zingmsg.log;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.StatusPrinter;

import com.alibaba.fastjson.JSON;
import com.pelvelio.zingmsg.http.OkHttpUtils;
import com.pelvelio.zingmsg.http.builder.PostFormBuilder;
import com.pelvelio.zingmsg.http.callback.StringCallback;
import com.pelvelio.zingmsg.tools.Constants;
import com.pelvelio.zingmsg.tools.FileHub;
import com.pelvelio.zingmsg.tools.ToolBox;
import com.pelvelio.zingmsg.web.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtil {

    public static Logger logger;
    /**
     * Uid attached to server entries: every log method passes it to log2Serv, which also falls
     * back to it when the uid it is given is empty.
     */
    public static String uid;

    public static Thread logThread;

    public static final String TAG = "LogUtil";
    /**
     * Marker that debugI and errorI put in front of the message text.
     */
    public static final String TAGI = " [[iiii]] ";

    public static final String PKG_NAME = "com.pelvelio";
    public static final String TAG_PREFIX = "z4_";
    public static final String TAG_LOGCAT = "cat";

    /**
     * Index of the innermost stack frame that appendStack prints; with PRINT_STACK_COUTN it prints
     * at most three frames, indices 4 to 6.
     */
    private static final int START_STACK_INDEX = 4;
    private static final int PRINT_STACK_COUTN = 2;

    /**
     * Cache of built loggers keyed by logName, so newLogger (which resets the logback context)
     * runs once per name.
     */
    public static ConcurrentHashMap<String, Logger> loggerMap = new ConcurrentHashMap<String, Logger>();
    /**
     * Filled by log2Serv and polled by LogTask, one entry per pass.
     */
    public static ConcurrentLinkedQueue<Map> servLogQueue = new ConcurrentLinkedQueue<Map>();

    /**
     * Each switch holds "noinit", "true" or "false"; initLogger sets it, and the matching check
     * method turns "noinit" into its default (logcat and file on, http off).
     */
    public static String isLogCat = "noinit";//是否安卓日志记录
    public static String isFile = "noinit";//是否输出文件
    public static String isHttp = "noinit";//是否服务器保存
    /**
     * Folder for newLogger's files; when empty, newLogger uses the external storage directory
     * instead.
     */
    public static String logFilePath;
    /**
     * While this is empty, getLogger returns null, so file output is dropped without notice;
     * LogTask also skips the file <logName>.log.
     */
    public static String logName;
    /**
     * LogTask keeps looping while this is true; setting it false ends the worker after its current
     * pass.
     */
    public static boolean isAlive = true;

    public static String level = "debug";

    public static LogCatTask catTask = null;

    /**
     * Shorthand config: file logging and logcat on, server upload off, files under
     * FileHub.LOG_FILE_PATH.
     */
    public static void initLogger(String logName) {
        String filePath = FileHub.LOG_FILE_PATH;
        LogConfig logConfig = new LogConfig().setLogFile(true).setLogFilePath(filePath).setLogHttp(false).setDebug(true).setLogName(logName);

        initLogger(logConfig);
    }

    /**
     * A null config changes nothing. An empty path or name keeps the earlier value, so a later
     * call can switch the flags without losing the file location.
     */
    public static synchronized void initLogger(LogConfig logConfig) {
        if(logConfig != null) {
            if(logConfig.isDebug()) {
                isLogCat = "true";
            } else {
                isLogCat = "false";
            }

            if(logConfig.isLogFile()) {
                isFile = "true";
            } else {
                isFile = "false";
            }

            if(logConfig.isLogHttp()) {
                isHttp = "true";
            } else {
                isHttp = "false";
            }

            if(StringUtils.isNotEmpty(logConfig.getLogFilePath())) {
                logFilePath = logConfig.getLogFilePath();
            }

            if(StringUtils.isNotEmpty(logConfig.getLogName())) {
                logName = logConfig.getLogName();
            }

            Log.i(TAG, " initLogger " + logName);
        }

    }

    /**
     * Builds the file logger: folder/<name>.log is the active file, and rolled files follow
     * <name>.%d.log in the same folder. logName wins over fileName, and getLogger passes logName,
     * so both are the same. Any exception is printed and null is returned, so getLogger does not
     * cache it and tries again on the next call.
     */
    private static synchronized Logger newLogger(String fileName, int pid) {
        Logger ret = null;

        try {
            File folder = Environment.getExternalStorageDirectory();
            if(StringUtils.isNotEmpty(logFilePath)) {
                folder = new File(logFilePath);
            }

            String logNameTmp = null;
            if(StringUtils.isNotEmpty(logName)) {
                logNameTmp = logName + ".log";
            } else {
                logNameTmp = fileName + ".log";
            }

            String rollingPattern = null;
            if(StringUtils.isNotEmpty(logName)) {
                rollingPattern = logName + ".%d.log";
            } else {
                rollingPattern = fileName + ".%d.log";
            }

            File logFile = new File(folder, logNameTmp);
            String logPattern = folder.getPath() + "/" + rollingPattern;

            LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
            // The reset drops all earlier logback configuration, including an appender from a
            // previous newLogger call. Building a logger for a new logName therefore detaches the
            // old file.
            context.reset();

            // create a new rolling file appender
            RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<ILoggingEvent>();
            rollingFileAppender.setAppend(true);
            rollingFileAppender.setContext(context);
            rollingFileAppender.setFile(logFile.getPath());

            SizeBasedTriggeringPolicy<ILoggingEvent> sizePolicy = new SizeBasedTriggeringPolicy<>();
            sizePolicy.setContext(context);
            sizePolicy.setMaxFileSize("5mb");
            sizePolicy.start();

            rollingFileAppender.setTriggeringPolicy(sizePolicy);

            // create a new time based rolling file policy to roll daily
            TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<>();
            // A %d with no date format rolls over once per day; maxHistory 8 keeps the last eight
            // periods and removes older rolled files.
            rollingPolicy.setFileNamePattern(logPattern);
            rollingPolicy.setMaxHistory(8);
            rollingPolicy.setParent(rollingFileAppender);
            rollingPolicy.setContext(context);
            rollingPolicy.start();

            // add the new rolling policy to appender
            rollingFileAppender.setRollingPolicy(rollingPolicy);

            PatternLayoutEncoder encoder = new PatternLayoutEncoder();
            // Each line is the date, "`_`", the thread name, "` - " and the message. The message
            // itself starts with the tag and "_" as written by the log methods.
            encoder.setPattern("%date" + "`_`" + "%thread" + "` - %msg%n");
            encoder.setContext(context);
            encoder.start();

            rollingFileAppender.setEncoder(encoder);
            rollingFileAppender.start();

            // add the appender to the root logger
            ch.qos.logback.classic.Logger _root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);

            // ALL on the root logger lets log.debug reach the file; which calls are written
            // depends only on checkIsFile.
            _root.setLevel(Level.ALL);
            _root.addAppender(rollingFileAppender);

            // print any status messages (warnings, etc) encountered in logback config
            StatusPrinter.print(context);

            // The returned logger is named after LogUtil and writes through the root appender just
            // attached.
            ret = LoggerFactory.getLogger(LogUtil.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static synchronized void init() {
    }

    private LogUtil() {

    }

    /**
     * Synchronized, so two threads logging at once cannot both run newLogger and reset the context
     * twice. The first successful build writes one info line with the pid straight to the file,
     * bypassing logcat and the server queue.
     */
    private static synchronized Logger getLogger() {
        Logger ret = null;
        int pid = android.os.Process.myPid();

        if (StringUtils.isEmpty(logName)) {
            return ret;
        }

        String logNameTmp = logName;
        if (loggerMap.containsKey(logNameTmp)) {
            ret = loggerMap.get(logNameTmp);
        } else {
            ret = newLogger(logNameTmp, pid);

            if (ret != null) {
                loggerMap.put(logNameTmp, ret);
                ret.info("LogUtil init LogUtil pid:" + pid + " name:" + logNameTmp);
            }
        }

        return ret;
    }

    /**
     * Builds the text as: the message, then the cause's message and a newline if there is a cause,
     * then toString and a newline, then one stack frame per line. Because of string concatenation,
     * a null message is appended as the text "null".
     */
    public static String fmtErr(Exception e) {
        String buf = "";
        buf += e.getMessage();

        if (e.getCause() != null) {
            buf += e.getCause().getMessage() + "\n";
        }

        StackTraceElement[] stackTraces = e.getStackTrace();
        buf += e.toString() + "\n";

        for (int i = 0; i < stackTraces.length; i++) {
            buf += stackTraces[i].toString() + "\n";
        }

        return buf;
    }

    /**
     * Same layout as fmtErr, for any Throwable.
     */
    public static String fmtThrowable(Throwable e) {
        String buf = "";
        buf += e.getMessage();

        if (e.getCause() != null) {
            buf += e.getCause().getMessage() + "\n";
        }

        StackTraceElement[] stackTraces = e.getStackTrace();
        buf += e.toString() + "\n";

        for (int i = 0; i < stackTraces.length; i++) {
            buf += stackTraces[i].toString() + "\n";
        }

        return buf;
    }

    /**
     * Entries tagged "LoggerInterceptor" or "LogUtil" (with TAG_PREFIX, as the log methods pass
     * them) are not queued, so the upload's own logging is not uploaded again. An empty uid falls
     * back to the stored one, and a missing uid or name is sent as "".
     */
    public static void log2Serv(String str, String TAG, String level, String uid, String realName) {
        // TAG must be non-null. The log methods always pass the prefixed tag, so a LogTask or
        // LogStrCallback message (tag "z4_LogUtil") is never queued and cannot trigger an upload
        // of itself.
        if(LogUtil.checkIsHttp() && !TAG.equals(TAG_PREFIX + "LoggerInterceptor") && !TAG.equals(TAG_PREFIX + LogUtil.TAG)) {
            if (StringUtils.isEmpty(uid)) {
                uid = LogUtil.uid;
            }

            Map para = new HashMap();
            para.put("log", str);
            para.put("tag", TAG);
            para.put("level", level);
            para.put("uid", StringUtils.isEmpty(uid) ? "" : uid);
            para.put("name", StringUtils.isEmpty(realName) ? "" : realName);

            // The queue is concurrent on its own; the lock only keeps two threads from each
            // creating a new queue if the field was set to null.
            synchronized (LogUtil.class) {
                if (servLogQueue == null) {
                    servLogQueue = new ConcurrentLinkedQueue<Map>();
                }
                servLogQueue.add(para);
            }
        }
    }

    /**
     * Order is stack, tag, file, logcat, server. For example, info("hi", "Net") writes "z4_Net_hi"
     * followed by the caller lines from appendStack to the file, and logcat gets tag "z4_Net" with
     * the same text. An empty TAG leaves the tag as just "z4_".
     */
    public static void info(String str, String TAG) {
        StringBuilder sb = new StringBuilder().append(str);
        appendStack(sb);

        str = sb.toString();

        String tag = TAG_PREFIX;
        if (StringUtils.isNotEmpty(TAG)) {
            tag += TAG;
        }

        if(checkIsFile()) {
            Logger log = LogUtil.getLogger();
            if (log != null) {// 判断是否初始化
                log.info(tag + "_" + str);
            }
        }

        if(checkIsLogCat()) {
            Log.i(tag, str);
        }

        log2Serv(str, tag, "info", LogUtil.uid, null);

    }

    /**
     * Unlike info, debug and error, warn adds no caller stack to the text.
     */
    public static void warn(String str, String TAG) {
        String tag = TAG_PREFIX;
        if (StringUtils.isNotEmpty(TAG)) {
            tag += TAG;
        }

        if(checkIsFile()) {
            Logger log = LogUtil.getLogger();
            if (log != null) {// 判断是否初始化
                log.warn(tag + "_" + str);
            }
        }

        if(checkIsLogCat()) {
            Log.w(tag, str);
        }

        log2Serv(str, tag, "warn", LogUtil.uid, null);

    }

    /**
     * Only reached when format arguments are given; a plain debug(text, tag) call picks the
     * two-argument overload, so its text is never passed to String.format.
     */
    public static void debug(String debug, String TAG, Object... objs) {
        debug(String.format(debug, objs), TAG);
    }

    public static void debugI(String debug, String TAG, Object... objs) {
        debugI(String.format(debug, objs), TAG);
    }

    /**
     * Puts TAGI before the text and logs it through debug.
     */
    public static void debugI(String debug, String TAG) {
        debug(TAGI + debug, TAG);
    }

    /**
     * Same path as info at debug level; the file line uses log.debug, logcat uses Log.d, and the
     * server entry's level is "debug".
     */
    public static void debug(String debug, String TAG) {
        StringBuilder sb = new StringBuilder().append(debug);
        appendStack(sb);

        debug = sb.toString();

        String tag = TAG_PREFIX;
        if (StringUtils.isNotEmpty(TAG)) {
            tag += TAG;
        }

        if(checkIsFile()) {
            Logger log = LogUtil.getLogger();
            if (log != null) {// 判断是否初始化
                log.debug(tag + "_" + debug);
            }
        }

        if(checkIsLogCat()) {
            Log.d(tag, debug);
        }

        log2Serv(debug, tag, "debug", LogUtil.uid, null);

    }

    /**
     * Same as debug, except that logcat output is written even when isLogCat is "false".
     */
    public static void bdebug(String debug, String TAG) {
        StringBuilder sb = new StringBuilder().append(debug);
        appendStack(sb);

        debug = sb.toString();

        String tag = TAG_PREFIX;
        if (StringUtils.isNotEmpty(TAG)) {
            tag += TAG;
        }

        if(checkIsFile()) {
            Logger log = LogUtil.getLogger();
            if (log != null) {// 判断是否初始化
                log.debug(tag + "_" + debug);
            }
        }

        Log.d(tag, debug);

        log2Serv(debug, tag, "debug", LogUtil.uid, null);

    }

    /**
     * Formats the text with String.format, then logs it through errorI.
     */
    public static void errorI(String str, String TAG, Object... objs) {
        errorI(String.format(str, objs), TAG);
    }

    /**
     * Puts TAGI before the text and logs it through error.
     */
    public static void errorI(String str, String TAG) {
        error(TAGI + str, TAG);
    }

    /**
     * Same path as info at error level, with Log.e for logcat and "error" as the server level.
     */
    public static void error(String str, String TAG) {
        StringBuilder sb = new StringBuilder().append(str);
        appendStack(sb);
        str = sb.toString();

        String tag = TAG_PREFIX;
        if (StringUtils.isNotEmpty(TAG)) {
            tag += TAG;
        }

        if(checkIsFile()) {
            Logger log = LogUtil.getLogger();
            if (log != null) {// 判断是否初始化
                log.error(tag + "_" + str);
            }
        }

        if(checkIsLogCat()) {
            Log.e(tag, str);
        }

        log2Serv(str, tag, "error", LogUtil.uid, null);

    }

    /**
     * Unlike error(String), the caller stack comes first, then the formatted exception from
     * fmtErr. appendStack ends with a newline, so the exception text starts on its own line.
     */
    public static void error(Exception e, String TAG) {
        String tag = TAG_PREFIX;
        if (StringUtils.isNotEmpty(TAG)) {
            tag += TAG;
        }

        String fmtEStr = null;
        fmtEStr = LogUtil.fmtErr(e);

        StringBuilder sb = new StringBuilder();
        appendStack(sb);
        sb.append(fmtEStr);
        fmtEStr = sb.toString();

        if(checkIsFile()) {
            Logger log = LogUtil.getLogger();
            if (log != null) {// 判断是否初始化
                log.error(tag + "_" + fmtEStr);
            }
        }

        if(checkIsLogCat()) {
            Log.e(tag, fmtEStr);
        }

        log2Serv(fmtEStr, tag, "error", LogUtil.uid, null);

    }

    /**
     * A null object gives null, not the JSON text "null".
     */
    public static String toJson(Object obj) {
        if (obj == null) {
            return null;
        }

        return JSON.toJSONString(obj);
    }

    /**
     * Prints frames from index min(length - 1, 6) down to 4, outermost first, each as
     * "File(line)->", with the file name cut at its first dot; then comes the method name of frame
     * 4. For example, frames A.java:10, B.java:20 and C.java:30 in method run give
     * "\nA(10)->B(20)->C(30)->run\n". With four or fewer frames, only "\n" is added.
     */
    private static void appendStack(StringBuilder sb) {
        StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
        if (stacks != null && stacks.length > START_STACK_INDEX) {
            int lastIndex = Math.min(stacks.length - 1, START_STACK_INDEX + PRINT_STACK_COUTN);
            sb.append('\n');
            for (int i = lastIndex; i >= START_STACK_INDEX; i--) {
                if (stacks[i] != null) {
                    String fileName = stacks[i].getFileName();
                    if (fileName != null) {
                        int dotIndx = fileName.indexOf('.');
                        if (dotIndx > 0) {
                            fileName = fileName.substring(0, dotIndx);
                        }
                    }
                    sb.append(fileName);
                    sb.append('(');
                    sb.append(stacks[i].getLineNumber());
                    sb.append(")");
                    sb.append("->");
                }
            }

            sb.append(stacks[START_STACK_INDEX].getMethodName());
        }

        sb.append('\n');

    }

    /**
     * The flag is set before debug is called: debug calls checkIsLogCat again, and the switch must
     * already read "true" to stop that call from recursing.
     */
    public static boolean checkIsLogCat() {
        if(isLogCat.equals("noinit")) {
            isLogCat = "true";
            debug("checkIsLogCat not init set true ", TAG);
        }

        return isLogCat.equals("true");
    }

    /**
     * As in checkIsLogCat, the flag is set first so that the nested debug call sees "true" and
     * does not recurse.
     */
    public static boolean checkIsFile() {
        if(isFile.equals("noinit")) {
            isFile = "true";
            debug("checkIsFile not init set true ", TAG);
        }

        return isFile.equals("true");
    }

    /**
     * Set to "false" before debug runs; debug then reaches log2Serv, which sees false and queues
     * nothing.
     */
    public static boolean checkIsHttp() {
        if(isHttp.equals("noinit")) {
            isHttp = "false";
            debug("checkIsHttp not init set false ", TAG);
        }

        return isHttp.equals("true");
    }

    //上传一个log文件
    public static void nowLogFile2Serv() {
        File f = new File(FileHub.LOG_FILE_PATH);
        File[] files = null;
        if(f.exists()) {
            files = f.listFiles();
        }

        if(files != null && files.length > 0) {
            File fileTmp = files[0];
            if(fileTmp != null && fileTmp.exists()) {
                String fileName = fileTmp.getName();
                debug("logFile2Serv file:" + fileName, TAG);

                if(!ToolBox.isDateLog(fileName)) {
                    LogStrCallback callBack = new LogStrCallback();

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("isApp", "true");

                    PostFormBuilder temp = OkHttpUtils.post().addFile("files", fileName, fileTmp);
                    temp = temp.url(Constants.SERV_LOG_URL2);
                    temp.params(params).build().execute(callBack);
                }
            }
        }
    }

    /**
     * Copies this app's logcat lines into LogUtil under the tag "cat", then clears logcat.
     */
    static class LogCatTask implements Runnable {
        public WeakReference<Activity> ctxRef;
        public String pid;
        public String pkgName;

        // An argument list runs without a shell, so the lines are filtered in execatCmd.
        public String[] getFilterCmd() {
            return new String[]{ "logcat", "-v", "time"};
        }

        /**
         * Clears the logcat buffer; its output ends by itself, so the read loop stops at end of
         * stream.
         */
        public String[] getCleanCmd() {
            return new String[]{ "logcat", "-c"};
        }

        public void execatCmd(String[] logCmd, String filter) {
            BufferedReader reader = null;
            Process mLogcatProc = null;

            try {
                // marker line that ends the read loop once it shows up in the output
                String tmpKey = "zing400_logcat_stop_" + System.currentTimeMillis();
                // Writing the marker before starting logcat places it in the buffer ahead of the
                // read. logcat without -d keeps streaming, so reaching the marker is what ends the
                // loop. The 1.2 s sleep leaves time for the lines to land.
                Log.e(tmpKey, TAG_LOGCAT);
                Log.e(tmpKey, TAG_LOGCAT);
                Log.e(tmpKey, TAG_LOGCAT);
                Log.e(tmpKey, TAG_LOGCAT);

                Thread.sleep(1200);

                // Every line read that holds the filter (all lines when it is null) is passed back
                // through LogUtil.debug under the "cat" tag. Copied logcat output therefore lands in
                // the file log and, when enabled, in the server queue.
                mLogcatProc = Runtime.getRuntime().exec(logCmd);
                reader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));

                String line = null;
                while ((line = reader.readLine()) != null) {
                    // A marker line that also holds the filter is copied before the loop breaks;
                    // lines logged after the marker, including the copies this loop writes, are
                    // not read back.
                    if(filter == null || line.indexOf(filter) != -1) {
                        LogUtil.debug(line, TAG_LOGCAT);
                    }

                    if(line.indexOf(tmpKey) != -1) {
                        break;
                    }
                }
            } catch (Exception e) {
                // A failed command is logged under "cat"; the finally block still destroys the
                // process and closes the reader.
                LogUtil.error(e, TAG_LOGCAT);
            } finally {
                if (mLogcatProc != null) {
                    try {
                        mLogcatProc.destroy();
                    } catch (Exception e) {
                        LogUtil.error(e, TAG_LOGCAT);
                    }
                }

                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        LogUtil.error(e, TAG_LOGCAT);
                    }
                }
            }
        }

        @Override
        public void run() {
            LogUtil.debug("LogCatTask begin", TAG_LOGCAT);

            // One pass: it dumps the lines matching pid, then those matching pkgName, clears
            // logcat, shows a toast and waits 1.5 s. A failed pass is logged.
            while (true) {
                try {
                    execatCmd(getFilterCmd(), pid); //pid
                    execatCmd(getFilterCmd(), pkgName); //pkg

                    execatCmd(getCleanCmd(), null);

                    // Only a weak reference to the activity is held. If the activity has been
                    // collected, the toast is skipped.
                    Activity activity = ctxRef.get();
                    if (activity != null) {
                        // Shows the toast directly on the main thread and posts it through
                        // runOnUiThread from any other thread.
                        if("main".equalsIgnoreCase(Thread.currentThread().getName())){
                            Toast.makeText(activity,"导出结束",Toast.LENGTH_SHORT).show();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, "导出结束", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }

                    LogUtil.debug("LogCatTask stop " + activity, TAG_LOGCAT);

                    Thread.sleep(1500);
                } catch (Exception e) {
                    LogUtil.error(e, TAG_LOGCAT);
                }
                // The break ends the loop after its single pass, whether that pass succeeded or
                // failed.
                break;
            }
        }
    }

    /**
     * Each pass sends at most one queued entry and at most one leftover file, then sleeps 1.5 s.
     * With ten queued entries, the queue takes about ten passes, around 15 s. The URL, including
     * its timestamp, is built once when the worker starts.
     */
    static class LogTask implements Runnable {

        public void run() {
            String url = Constants.SERV_LOG_URL + "?_t=" + System.currentTimeMillis() + "&isApp=true";
            while (isAlive) {
                try {
                    if (LogUtil.servLogQueue != null) {

                        // The entry is removed before sending; the post is asynchronous, and a
                        // failure is only logged by LogStrCallback, not queued again.
                        Map logTmp = LogUtil.servLogQueue.poll();

                        if (logTmp != null) {
                            try {
                                LogStrCallback callBack = new LogStrCallback();

                                OkHttpUtils.post().url(url).params(logTmp).build().execute(callBack);
                            } catch (Exception e) {
                                LogUtil.error(e, TAG);
                            }
                        }

                    }

                    // Uses FileHub.LOG_FILE_PATH, not logFilePath; the two match only when
                    // initLogger(String) was used.
                    File f = new File(FileHub.LOG_FILE_PATH);
                    File[] files = null;
                    if(f.exists()) {
                        // The file the appender is writing (<logName>.log) is left to it.
                        files = f.listFiles((dir, name) -> !name.equals(logName + ".log"));
                    }

                    if(files != null && files.length > 0) {
                        File fileTmp = files[0];
                        if(fileTmp != null && fileTmp.exists()) {
                            String logMsg = FileUtil.readFile(null, fileTmp);

                            if(StringUtils.isNotEmpty(logMsg)) {
                                // Sent before the next pass and deleted once the server has
                                // accepted it; else it is kept for a later pass.
                                try (Response okRes = OkHttpUtils.postString().url(url).mediaType(MediaType.parse("application/json; charset=utf-8")).content(logMsg).build().execute()) {
                                    if (okRes.isSuccessful()) {
                                        fileTmp.delete();
                                    }
                                } catch (Exception e) {
                                    LogUtil.error(e, TAG);
                                }
                            } else {
                                // A file with no content is deleted without an upload.
                                fileTmp.delete();
                            }
                        }
                    }

                    Thread.sleep(1500);

                } catch (Exception e) {
                    LogUtil.error(e, TAG);
                }
            }

            LogUtil.debug("ServiceWorker stop", TAG);
        }
    }

    /**
     * Its log calls use the tag "z4_LogUtil", which log2Serv skips, so upload results never become
     * new upload entries. onError logs a fixed message without the exception, and onResponse logs
     * the response text.
     */
    public static class LogStrCallback extends StringCallback {
        public float time = 0.0f;

        public String path;

        @Override
        public void onBefore(Request request, int id) {
        }

        @Override
        public void onError(Call call, Exception e, int id) {
            LogUtil.error("Exception LogStrCallback onError", TAG);
        }

        @Override
        public void onResponse(String response, int id) {
            LogUtil.debug("LogStrCallback onResponse complete " + response, TAG);
        }

        @Override
        public void onAfter(int id) {
        }

        @Override
        public void inProgress(float progress, long total, int id) {
        }
    }
}
