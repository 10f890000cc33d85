/*
 * Runs background start-up work for the page: on a version-check request it asks the server which
 * page packages exist, then downloads and unzips full or diff zips, or extracts the zips bundled
 * under assets/page, into a private unzip folder. initVersion calls procPageUpdate, which calls
 * setupOnePkg or unzipAppPkg; each successful install stores pageVerName and verGenTime through
 * ZUtil, and the next check sends those values. Progress reaches the UI as BROADCAST_ZINGBIZ
 * intents whose DOWHAT_KEY extra holds a WorkerServiceConstants action. Static flags keep a second
 * request from starting a check while one is running.
 */
package com.pelvelio.zingmsg.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.pelvelio.zingmsg.http.OkHttpUtils;
import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.tools.Constants;
import com.pelvelio.zingmsg.tools.FileHub;
import com.pelvelio.zingmsg.tools.JSONU;
import com.pelvelio.zingmsg.tools.ToolBox;
import com.pelvelio.zingmsg.tools.UidUtil;
import com.pelvelio.zingmsg.tools.ZUtil;
import com.pelvelio.zingmsg.web.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * 一些后台初始事务的处理
 */
public class WorkerService extends Service {
    private static final String TAG = "WorkerService";

    /**
     * Static, so it holds across every onStartCommand in the process; it is set before the worker
     * thread starts and cleared once initVersion returns, so a repeat request during a check only
     * logs.
     */
    private static boolean isCheckingVersion = false;
    /**
     * When false, the version thread sends the FINISH broadcast itself; when true, onStartCommand
     * sends it straight away.
     */
    private static boolean isUseCrossWalk = false;
    /**
     * Guards the CrossWalk thread the same way isCheckingVersion guards the version thread.
     */
    private static boolean isDealingCrossWalk = false;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started with intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.initLogger("zingserv");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A new map for each command, filled by this command's worker threads under the keys
        // isVerRefresh and isCrossWalkfresh.
        final Map<String, Boolean> refreshRetMap=new HashMap<>();
        if (Constants.IS_LOCAL_PAGE) {
            if(intent!=null) {
                // Only REQUEST_CHECK_VERSION in the DOWHAT_KEY extra is acted on; a null intent
                // skips all local-page work.
                String dowhat = intent.getStringExtra("DOWHAT_KEY");
                if (WorkerServiceConstants.REQUEST_CHECK_VERSION.equals(dowhat)) {
                    if (!isCheckingVersion) {
                        isCheckingVersion = true;
                        // onStartCommand runs on the main thread, so the network check and any
                        // unzipping happen on a separate thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                LogUtil.debug("onStartCommand " + WorkerServiceConstants.ACTION_VERSION_CHECK_START + " ", TAG);
                                sendBroadcast(WorkerServiceConstants.ACTION_VERSION_CHECK_START, null);

                                if (initVersion()) {
                                    refreshRetMap.put("isVerRefresh", true);
                                } else {
                                    refreshRetMap.put("isVerRefresh", false);
                                }
                                // Cleared before the FINISH broadcast, so a request that arrives
                                // after this point starts a fresh check.
                                isCheckingVersion = false;

                                LogUtil.debug("onStartCommand " + WorkerServiceConstants.ACTION_VERSION_CHECK_FINISH, TAG);
                                if(!isUseCrossWalk){
                                    String data=null;
                                    try {
                                        // && binds tighter than ||, so data becomes "REFLASH" when
                                        // either key maps to true; for example, initVersion
                                        // returning true gives "REFLASH", and both false gives
                                        // null.
                                        if (refreshRetMap.containsKey("isVerRefresh") && refreshRetMap.get("isVerRefresh") == true||refreshRetMap.containsKey("isCrossWalkfresh") && refreshRetMap.get("isCrossWalkfresh") == true) {
                                            data = "REFLASH";
                                        }
                                        sendBroadcast(WorkerServiceConstants.ACTION_VERSION_CHECK_FINISH, data);
                                    } catch (Exception e) {
                                        LogUtil.error(e, TAG);
                                    }
                                }
                            }

                        }).start();
                    } else {
                        LogUtil.debug("onStartCommand !isCheckVersion " + isCheckingVersion, TAG);
                    }
                    // The CrossWalk check runs on its own thread, alongside the version check.
                    if(isUseCrossWalk&&!isDealingCrossWalk) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                LogUtil.debug("CrossWalk check begin", TAG);
                                isDealingCrossWalk = true;
                                if (initCrossWalk()) {
                                    refreshRetMap.put("isCrossWalkfresh", true);
                                } else {
                                    refreshRetMap.put("isCrossWalkfresh", false);
                                }
                                isDealingCrossWalk = false;
                                LogUtil.debug("CrossWalk check end", TAG);
                            }
                        }).start();
                    }else{
                        LogUtil.debug("CrossWalk is checking ", TAG);
                    }
                }
            }
        }
        //非离线页面或使用CrossWalk时直接通知版本检查完成
        if (!Constants.IS_LOCAL_PAGE||isUseCrossWalk) {
            String data=null;
            try {
                if (refreshRetMap.containsKey("isVerRefresh") && refreshRetMap.get("isVerRefresh") == true||refreshRetMap.containsKey("isCrossWalkfresh") && refreshRetMap.get("isCrossWalkfresh") == true) {
                    data = "REFLASH";
                }
                sendBroadcast(WorkerServiceConstants.ACTION_VERSION_CHECK_FINISH, data);
            } catch (Exception e) {
                LogUtil.error(e, TAG);
            }
        }
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns true only when procPageUpdate installed something. A non-success response sends
     * SERVICE_REQUEST_ERROR with null data, and an exception sends it with the exception text;
     * both cases return false.
     */
    boolean initVersion() {
        boolean isVerRefresh = false;
        try {
            LogUtil.debug("initVersion begin ", TAG);

            String inAppVerName=null;
            String verTimeStr = ZUtil.getString(getApplicationContext(), "verGenTime");
            String verName = ZUtil.getString(getApplicationContext(), "pageVerName");
            // No stored name marks a first run: the version read from the assets becomes
            // inAppVerName, which tells procPageUpdate to extract the bundled zips.
            if(StringUtils.isEmpty(verName)){//第一次进入应用
                verName=FileUtil.parseAssetsVer(getApplicationContext(),"page");
                inAppVerName=verName;
            }

            LogUtil.debug("initVersion：" + "verTime:" + verTimeStr + " verName:" + verName+" inAppVerName:"+inAppVerName, TAG);
            // Nulls become "", so "ver" is always sent, while "verTime" is added only when a time
            // was stored.
            if (StringUtils.isEmpty(verName)) {
                verName = "";
            }
            if (StringUtils.isEmpty(verTimeStr)) {
                verTimeStr = "";
            }
            Map<String, String> para = new HashMap<>(4);
            if(StringUtils.isNotEmpty(verTimeStr)) {
                para.put("verTime", verTimeStr);
            }

            para.put("ver", verName);
            para.put("isDownloadFull", "true");//一律下载全部包
            // Each request gets a different query string.
            para.put("time", String.valueOf(System.currentTimeMillis()));

            Response okRes = OkHttpUtils.get().url(Constants.LOAD_VER_URL).params(para).build().execute();
            if (okRes != null && okRes.isSuccessful()) {
                boolean isPageUpdate = procPageUpdate(okRes.body().string(),inAppVerName);
                // isVerRefresh is still false here, so it simply takes isPageUpdate.
                if (isVerRefresh == false) {
                    isVerRefresh = isPageUpdate;
                }
                okRes.close();
            } else {
                LogUtil.error("Exception ver check ret " + (okRes != null ? ("code:" + okRes.code() + " msg:" + okRes.message()) : "null"), TAG);
                // FINISH still follows from the caller after this error broadcast.
                sendBroadcast(WorkerServiceConstants.ACTION_VERSION_CHECK_SERVICE_REQUEST_ERROR, null);
                if (okRes != null) okRes.close();

            }
        } catch (Exception e) {
            LogUtil.error(e, TAG);
            sendBroadcast(WorkerServiceConstants.ACTION_VERSION_CHECK_SERVICE_REQUEST_ERROR, e.toString());
        }
        return isVerRefresh;
    }

    /**
     * zip包解压至私有空间
     */
    public boolean unzipAppPkg(String verName) throws IOException {
        // Every entry under assets/page is opened as a zip and extracted. The result is true if at
        // least one entry exists; with an empty listing nothing is stored and the result is false.
        String[] fileNames = getApplicationContext().getAssets().list("page");
        boolean isOK=false;
        if (fileNames.length > 0) {
            for (String fileName : fileNames) {
                InputStream inputStream = getApplicationContext().getAssets().open("page/" + fileName, AssetManager.ACCESS_BUFFER);
                ZipInputStream zipInputStream = new ZipInputStream(inputStream);
                ToolBox.unZip(zipInputStream, FileHub.get().getUnzipPath(), true);
                isOK=true;
                if(StringUtils.isNotEmpty(verName)){
                    ZUtil.putString(getApplicationContext(), "pageVerName", verName);
                }
            }
        }
        return isOK;
    }

    /**
     * 静默升级单个pkg
     */
    public boolean setupOnePkg(String pkgType, Map pkgInfoMap) throws IOException {
        // String.valueOf turns a numeric version 2 into "2" for the file name.
        String verGenTime = String.valueOf(pkgInfoMap.get("date"));
        String ver = String.valueOf(pkgInfoMap.get("version"));
        return setupOnePkg(pkgType, ver, verGenTime);
    }

    /**
     * Builds "app.<ver>.zip" for pkgType "full" and "discrepancy.<ver>.zip" for anything else,
     * including null. For example, ver "3" that is not full fetches PAGE_UPDATE_URL +
     * "discrepancy.3.zip". It downloads to zingmsg.diff, unzips the file, then records the
     * version.
     */
    public boolean setupOnePkg(String pkgType, String ver, String verGenTime) throws IOException {
        String pkgName = null;
        boolean isSetupOk=false;
        if (StringUtils.isNotEmpty(ver) && StringUtils.isNotEmpty(verGenTime)) {
            if ("full".equals(pkgType)) {
                //任意全量包的升级
                pkgName = "app." + ver + ".zip";
            } else {
                //差异包的升级
                pkgName = "discrepancy." + ver + ".zip";
            }
            String pkgUrl = Constants.PAGE_UPDATE_URL + pkgName;
            LogUtil.debug(" begin download pkg ：" + verGenTime + "  url:" + pkgUrl, TAG);

            File file = OkHttpUtils.get().url(pkgUrl).build().executeToFile(FileHub.get().getUpdateDiffPath(), "zingmsg.diff");
            // A null file counts as a failed download: it returns false and leaves the stored
            // version and time unchanged.
            if (file != null) {
                LogUtil.debug(verGenTime + " pkg download ok ", TAG);
                ToolBox.unZip(file.getPath(), FileHub.get().getUnzipPath(), true);
                LogUtil.debug(verGenTime + " pkg unzip ok ", TAG);

                // Written only after the unzip, so the next initVersion reports this version to
                // the server.
                ZUtil.putString(getApplicationContext(), "pageVerName", ver);
                ZUtil.putString(getApplicationContext(), "verGenTime", verGenTime);
                isSetupOk=true;
                LogUtil.debug(verGenTime + "pkg update ok " + ver, TAG);
            } else {
                LogUtil.error(verGenTime + " Exception pkg download fail" + pkgUrl, TAG);
            }
        }
        return isSetupOk;
    }

    /**
     * 有新的升级包，静默升级后返回 true，需要刷新页面。
     * 没有可用的升级包且无需解压内置包时返回 false。
     *
     * @param response 示例
     *                {"uuid":"0123456789abcdef0123456789abcdef","verList":[{"date":"2017-06-14","version":2},{"date":"2017-06-15","version":3}]}
     */
    public boolean procPageUpdate(String response,String unzipVerName) throws IOException {

        // Stores the response's uuid through UidUtil. For pkgType "full", it installs only the
        // first verList entry. Otherwise it extracts the bundled zips on a first run, then walks
        // verList from the last entry to the first; entries [v2, v3] try discrepancy.3.zip first,
        // then discrepancy.2.zip.
        boolean isVerRefresh=false;
        try {
            LogUtil.debug("procPageUpdate ret：" + response+" unzipVerName:"+unzipVerName, TAG);
            Map retMap = JSONU.stringToJSON(response, Map.class);

            if (retMap != null && retMap.containsKey("uuid") && retMap.get("uuid") != null) {
                String uuid = String.valueOf(retMap.get("uuid"));
                UidUtil.setUid(uuid);
            }
            if (retMap != null && retMap.containsKey("verList") && retMap.get("verList") != null) {
                List verArr = (List) retMap.get("verList");
                String pkgType = null;
                if (retMap.get("pkgType") != null) {
                    pkgType = String.valueOf(retMap.get("pkgType"));
                }
                if (verArr != null && verArr.size() > 0) {
                    LogUtil.debug("procPageUpdate update pkg count：" + verArr.size() + " pkgType:" + pkgType, TAG);
                    if (StringUtils.isNotEmpty(pkgType) && pkgType.equals("full")) {
                        Object verTmp = verArr.get(0);
                        // Entries without a "date" key are skipped, in both the full and the diff
                        // branch.
                        if (verTmp != null && verTmp instanceof Map && ((Map) verTmp).containsKey("date")) {
                            isVerRefresh = setupOnePkg(pkgType, (Map) verTmp);
                        } else {
                            LogUtil.error("Exception procPageUpdate verInfo is not map", TAG);
                        }
                    } else {
                        if(StringUtils.isNotEmpty(unzipVerName)) {
                            isVerRefresh = unzipAppPkg(unzipVerName);
                        }
                        for (int i = verArr.size() - 1; i >= 0; i--) {
                            Object verTmp = verArr.get(i);
                            if (verTmp != null && verTmp instanceof Map && ((Map) verTmp).containsKey("date")) {
                                String verGenTime = String.valueOf(((Map) verTmp).get("date"));
                                String ver = String.valueOf(((Map) verTmp).get("version"));
                                // a missing diff stops the rest; the next check goes on from the last one set up
                                if (!setupOnePkg(pkgType, ver, verGenTime)) {
                                    break;
                                }
                                isVerRefresh = true;
                            }
                        }
                    }
                    LogUtil.debug(" all pkg ok ", TAG);
                }
            }
        } catch (Exception e) {
            LogUtil.error(e, TAG);
        }finally {
            // Runs even after a caught exception or an empty verList: if nothing was installed on
            // a first run, the bundled zips are extracted so the page still has files; an
            // IOException thrown here reaches the caller.
            if(isVerRefresh==false&&StringUtils.isNotEmpty(unzipVerName)){
                isVerRefresh=unzipAppPkg(unzipVerName);
            }
        }
        return isVerRefresh;
    }
    //初始化Xwalk
    public boolean initCrossWalk() {
        boolean isCrosswalk=false;
        try {
            String rs = ZUtil.getString(getApplicationContext(), WorkerServiceConstants.IS_CROSSWALK, "true");
            rs="false";
            // "true" ensures the native libs are present and broadcasts IS_CROSSWALK "true";
            // "false" stores and broadcasts "false".
            if ("true".equals(rs)){
                //不需要提示升级
                loadCrossWalkSo();
                sendBroadcast(WorkerServiceConstants.IS_CROSSWALK, "true");
                return true;
            }else if ("false".equals(rs)){
                ZUtil.putString(getApplicationContext(), WorkerServiceConstants.IS_CROSSWALK, "false");
                sendBroadcast(WorkerServiceConstants.IS_CROSSWALK, "false");
                return false;
            }else if ("null".equals(rs)){
                // For the "null" value, the server's minimum androidVer decides the outcome.
                Map<String, String> para = new HashMap<>();
                para.put("time", String.valueOf(System.currentTimeMillis()));
                Response okRes = OkHttpUtils.get().url(Constants.LOAD_OLD_VER_URL).params(para).build().execute();
                if (okRes != null && okRes.isSuccessful()) {
                    String resStr = okRes.body().string();
                    if (StringUtils.isNotEmpty(resStr)) {
                        Map resMap = JSONU.stringToJSON(resStr, Map.class);
                        if (resMap != null && resMap.containsKey("androidVer") && resMap.get("androidVer") != null) {
                            String androidVer = String.valueOf(resMap.get("androidVer"));
                            if(StringUtils.isNotEmpty(androidVer)){
                                // For example, androidVer "21" on a device with SDK_INT 19 stores
                                // "true" and returns true.
                                if (Build.VERSION.SDK_INT < Integer.parseInt(androidVer)) {
                                    //需要提示升级
                                    ZUtil.putString(getApplicationContext(), WorkerServiceConstants.IS_CROSSWALK, "true");
                                    isCrosswalk=true;
                                }
                            }
                        }
                    }
                    okRes.close();
                }else{
                    LogUtil.error("Exception initCrossWalk LOAD_OLD_VER_URL ", TAG);
                }
            }

        }catch (Exception e){
            LogUtil.error(e, TAG);
        }
        // Any result other than a positive SDK check stores "false", including HTTP failures and
        // exceptions.
        if(!isCrosswalk){
            ZUtil.putString(getApplicationContext(), WorkerServiceConstants.IS_CROSSWALK, "false");
        }
        return isCrosswalk;
    }


    //libs目录中没有so库时下载并解压

    void loadCrossWalkSo(){
        // getDir returns a private "libs" folder; the download runs only when that folder has no
        // file longer than 10 bytes.
        File dir = this.getDir("libs", Context.MODE_PRIVATE);
        if(!isLoadSoFile(dir)) {
            downJniLib();
        }
    }

    private void downJniLib() {
        // The zip is saved as crossworkjni.zip in the cache folder, then unzipped into the libs
        // folder.
        String urlDown = Constants.CROSS_URL + "32.zip";
        OkHttpUtils.get().url(urlDown).build().executeToFile(getCacheDir().getAbsolutePath(), "crossworkjni.zip");
        LogUtil.debug("downJniLib ："+urlDown,TAG);
        ToolBox.unZip(getCacheDir().getAbsolutePath() + "/" + "crossworkjni.zip", this.getDir("libs",Context.MODE_PRIVATE).getAbsolutePath() + "/");
        LogUtil.debug("unzip downJniLib",TAG);
    }


    public  boolean isLoadSoFile(File dir) {
        boolean hasSoFile = false;
        File currentFiles[] = dir.listFiles();
        // listFiles gives null when the path cannot be listed, which counts as having no libs.
        if(currentFiles==null) {
            return false;
        }
        for (int i = 0; i < currentFiles.length; ++i) {
            // Any file over 10 bytes counts; a folder holding only one 5-byte file returns false.
            if (currentFiles[i].length() > 10) {
                hasSoFile = true;
            }
        }

        LogUtil.debug("isLoadSoFile ："+hasSoFile,TAG);
        return hasSoFile;
    }

    /**
     * Receivers tell events apart by DOWHAT_KEY; DATA_KEY carries "REFLASH", an error text,
     * "true"/"false", or null.
     */
    void sendBroadcast(String action, String data) {
        LogUtil.debug("sendBroadcast ："+action,TAG);
        Intent intent = new Intent("BROADCAST_ZINGBIZ");
        intent.putExtra("DOWHAT_KEY", action);
        intent.putExtra("DATA_KEY", data);
        sendBroadcast(intent);
    }

}
