/*
 * Resolves a web request URI to a file in FileHub's web cache directory, or fetches it over HTTP
 * with OkHttp and caches a copy. getResource builds localPath from a vue route, a cdnPath query or
 * the plain path, then opens the file only if its canonical path stays inside the cache directory.
 * netResource returns the downloaded bytes as an in-memory stream and hands the disk write to
 * ThreadPool through WriteFileThread.
 */
package com.pelvelio.zingmsg.web;

import android.net.Uri;

import com.pelvelio.zingmsg.http.OkHttpUtils;
import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.task.ThreadPool;
import com.pelvelio.zingmsg.tools.FileHub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URL;

import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public class QuickConnection {

    private static final String TAG = "QuickConnection";
    private Uri uri;
    PipedInputStream pipedInputStream;
    PipedOutputStream pipedOutputStream;
    String method,cookie;
    String localPath;

    public QuickConnection(Uri uri, String method, String cookie){
        this.uri = uri;
        this.method = method;
        this.cookie = cookie;
    }

    /**
     * 初始化管道流
     */
    public void initPipeStream() throws IOException{
        // Building the output pipe on the input pipe connects the two, so bytes written to one are
        // read from the other.
        pipedInputStream = new PipedInputStream();
        pipedOutputStream = new PipedOutputStream(pipedInputStream);
    }


    /**
     * 读取本地缓存资源
     */
    public InputStream getResource() throws Exception{
        String uriQuery = uri.getQuery();

        if (FileUtil.isVueRouter(uri.getPath())) {  //vue路由规则解析
            // The page file is cached, not the route, so "/a/index.html#/home" maps to cache path
            // + "/a/index.html".
            localPath = FileHub.get().getWebCatchPath()+ FileUtil.getVueRouterPath(uri.getPath());
        } else {
            if (StringUtils.isNotEmpty(uriQuery)) {
                if (FileUtil.isCdnPath(uriQuery)) {
                    String pathTmp=FileUtil.getCdnPath(uriQuery);
                    // Mall assets live under ZingVue/, so "ZingMall/js/a.js" maps to cache path +
                    // "ZingVue/js/a.js".
                    if(FileUtil.isZingMall(uriQuery)){
                        pathTmp= pathTmp.replace("ZingMall/","ZingVue/");
                    }
                    localPath=FileHub.get().getWebCatchPath()+pathTmp;
                    LogUtil.debug("%s getResource is cdnpath %s ",TAG,uriQuery,localPath);
                }else{
                    localPath=FileHub.get().getWebCatchPath()+uri.getPath();
                }
            } else {    //默认请求规则解析
                localPath=FileHub.get().getWebCatchPath()+uri.getPath();
            }
        }

        // A localPath that resolves outside the cache through ".." or a symlink yields null, the
        // same as a missing file.
        FileInputStream fileCache = isInsideCache(FileHub.get().getWebCatchPath(), localPath) ? FileUtil.readFile(localPath) : null;
        if (fileCache != null) {
            LogUtil.debug("getResource local：%s",TAG, localPath);
        } else{   //缓存里没有
            String uriStr=uri.toString();
            LogUtil.debugI("getResource not local ：%s %s",TAG,localPath,uriStr);

            if(FileUtil.isZingMall(uriStr)){
                fileCache=null;
            }else{
                //去掉_ttl和_ctk_参数
                String ttl= uri.getQueryParameter("_ttl");
                if(StringUtils.isNotEmpty(ttl)){
                    uriStr=uriStr.replace("_ttl="+ttl,"1=1");
                }
                String cackeTimeKey= uri.getQueryParameter("_ctk_");
                if(StringUtils.isNotEmpty(cackeTimeKey)){
                    uriStr=uriStr.replace("_ctk_="+cackeTimeKey,"2=2");
                }

                LogUtil.debug("getResource ttl uri ："+uriStr+" ttl:"+ttl,TAG);
                fileCache=null;
            }
        }
        return fileCache;
    }

    /**
     * 如果是网络资源
     * @return
     */
    private InputStream netResource() {
        ByteArrayInputStream byteArrayInputStream=null;
        try {
            // Any method other than GET, a failed response or an exception returns null.
            if(StringUtils.isNotEmpty(method)&&method.equalsIgnoreCase("GET")){
                URL url = new URL(uri.toString());
                Response response = OkHttpUtils.get().url(uri.toString()).build().execute();
                byte[] saveData = null;
                if (response != null && response.isSuccessful()) {
                    try {
                        // Reading the whole body before close keeps the returned stream
                        // independent of the response.
                        saveData = response.body().bytes();
                    } finally {
                        response.close();
                    }
                    LogUtil.debug("netResource ret:"+ response.isRedirect()+" "+uri.toString()+" ",TAG);
                }else{
                    if (response != null) response.close();
                    return byteArrayInputStream;
                }

                byteArrayInputStream = new ByteArrayInputStream(saveData);

                String cachePath = FileHub.get().getWebCatchPath();
                // The copy is saved only when the target resolves inside the cache directory; the
                // bytes are returned either way.
                if (isInsideCache(cachePath, cachePath + url.getPath())) {
                    String file=urlToName(url.getPath());
                    // writeFile does not create directories, so the parent is made here:
                    // "/a/b/c.js" gives cache path + "/a/b/".
                    String dirPath=StringUtils.removeEnd(cachePath+url.getPath(), file);
                    File dir = new File(dirPath);
                    if(!dir.exists()){
                        dir.mkdirs();
                    }

                    // The disk write runs on the pool, so the caller gets the stream without
                    // waiting for it.
                    ThreadPool.go(new WriteFileThread(cachePath + url.getPath(), saveData));
                }

            }

        }catch (Exception e){
            LogUtil.error(e,TAG);

        }
        return byteArrayInputStream;

    }


    private static boolean isInsideCache(String base, String path) throws IOException {
        // Canonical paths resolve ".", ".." and symlinks, and the added separator stops
        // "/cache2/x" from matching base "/cache".
        String basePath = new File(base).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return target.equals(basePath) || target.startsWith(prefix);
    }

    String urlToName(String url) {
        // With no '/', lastIndexOf gives -1 and the whole string is returned.
        int index = url.lastIndexOf('/');
        String str=url.substring(index + 1, url.length());
        LogUtil.debug("urlToName file:" + str,TAG);
        return str;
    }

}
