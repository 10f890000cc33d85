/*
 * Settings object read by LogUtil.initLogger; each setter returns this, so a config is built in
 * one chain, and fields left unset stay false or null.
 */
package com.pelvelio.zingmsg.log;

/**
 * Settings for LogUtil.initLogger: logcat (debug), file output and its folder and name, server
 * upload. The setters chain.
 */
public class LogConfig {

    /**
     * The flags are independent; nothing here checks that logFilePath and logName are set when
     * logFile is true.
     */
    private boolean debug;
    private boolean logFile;
    private boolean logHttp;
    private String logFilePath;
    private String logName;

    public boolean isDebug() {
        return debug;
    }

    public LogConfig setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public boolean isLogFile() {
        return logFile;
    }

    public LogConfig setLogFile(boolean logFile) {
        this.logFile = logFile;
        return this;
    }

    public boolean isLogHttp() {
        return logHttp;
    }

    public LogConfig setLogHttp(boolean logHttp) {
        this.logHttp = logHttp;
        return this;
    }

    public String getLogFilePath() {
        return logFilePath;
    }

    public LogConfig setLogFilePath(String logFilePath) {
        this.logFilePath = logFilePath;
        return this;
    }

    public String getLogName() {
        return logName;
    }

    public LogConfig setLogName(String logName) {
        this.logName = logName;
        return this;
    }
}
