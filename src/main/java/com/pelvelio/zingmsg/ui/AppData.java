/*
 * Application class that prepares shared services for two kinds of process: the main app process
 * and the process hosting AlertService. The thread pool is started in attachBaseContext. onCreate
 * then detects the process kind, does the push or logger setup synchronously, and starts a
 * background thread for the crash handler and, in the main process only, image loading and
 * picking. It also keeps a static stack of activities for finishing them. The login token is held
 * in memory and written to both ZUtil and DLCUtils storage, and each change is reported to the
 * alert service as a logout or relogin action.
 */
package com.pelvelio.zingmsg.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.lqr.imagepicker.ImagePicker;
import com.mixpush.core.MixPushClient;
import com.mixpush.core.MixPushLogger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.smtt.sdk.QbSdk;
import com.pelvelio.zingmsg.exception.CrashHandler;
import com.pelvelio.zingmsg.loader.UILImageLoader;
import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.receiver.ZMixPushReceiver;
import com.pelvelio.zingmsg.service.AlertService;
import com.pelvelio.zingmsg.target.PushTargetManager;
import com.pelvelio.zingmsg.task.ThreadPool;
import com.pelvelio.zingmsg.tools.DLCUtils;
import com.pelvelio.zingmsg.tools.RomUtils;
import com.pelvelio.zingmsg.tools.ServiceManager;
import com.pelvelio.zingmsg.tools.ZUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;

public class AppData  extends MultiDexApplication {

    public static final String TAG = "AppData";

    public String cookie="" ;
    /**
     * In-memory token; setToken stores it as given, and getToken prefers it when it is non-empty.
     */
    public String token=""  ;
    /**
     * Assigned only after sync and async loading have started in onCreate, so getInstance returns
     * null until then.
     */
    private static AppData app ;
    /**
     * Created lazily by addActivity; currentActivity and the finishing methods use it without a
     * null check, so addActivity must have run first.
     */
    private static Stack<Activity> activityStack ;

    @Override
    public void onCreate() {

        super.onCreate();

        // The process kind decides which setup onSyncLoad and onAsyncLoad perform.
        boolean mainProc = isMainProc(getApplicationContext());
        Log.d(TAG,"onCreate begin " + mainProc ) ;
        onSyncLoad(mainProc);
        onAsyncLoad(mainProc) ;
        app = this ;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Log.d(TAG, "attachBaseContext begin "  ) ;
        // Runs before onCreate, so the pool exists before any of the setup there.
        initThreadPool();
    }

    /**
     *  同步加载必要的数据信息
     */
    private void onSyncLoad(boolean mainProc){
        Log.d(TAG, "onSyncLoad begin " + mainProc + " " + getServiceName()  ) ;
        if( mainProc ){
            // Push setup runs in the main process only.
            PushTargetManager.getInstance().init( this );

            /* 非华为设备使用 mix push */
            if (!RomUtils.isHuawei(getApplicationContext())) {
                // The logger and receiver are set before register, so output produced during
                // registration already goes to LogUtil.
                MixPushClient.getInstance().setLogger(new MixPushLogger() {

                    @Override
                    public void log(String tag, String content, Throwable throwable) {
                        LogUtil.debug("tag:"+tag + " content:" + content + " err:" + LogUtil.fmtThrowable( throwable ) , TAG );
                    }

                    @Override
                    public void log(String tag, String content ) {
                        LogUtil.debug("tag:"+tag + " content:" + content , TAG );
                    }

                });
                MixPushClient.getInstance().setPushReceiver(new ZMixPushReceiver());
                MixPushClient.getInstance().register(this);
            }
        }else {
            // The service process only sets up its own logger, under the name zingserv.
            LogUtil.initLogger("zingserv");
        }
    }


    public void onAsyncLoad(boolean mainProc ){

        // This work runs concurrently with the rest of startup, so the image loader and picker may
        // not be ready when onCreate returns.
        new Thread( new Runnable() {
            public void run() {
                initCrashHandler() ;
                if( mainProc ) {
                    initUniversalImageLoader();
                    initImagePicker();
                }
            }
        }, "ApplicationAsyncLoad" ).start(); ;
    }

    /**
     * 添加Activity到堆栈
     */
    public void addActivity(Activity activity) {
        if (activityStack == null) {
            activityStack = new Stack<Activity>();
        }
        // The newest activity sits at the top, which is what currentActivity and finishActivity()
        // read; lastElement throws on an empty stack.
        activityStack.add(activity);
    }


    // 当前Activity
    public Activity currentActivity() {
        Activity activity = activityStack.lastElement();
        return activity;
    }

    private void initUniversalImageLoader() {
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(getApplicationContext());
        //全局初始化此配置
        ImageLoader.getInstance().init(configuration);
    }

    private void initImagePicker(){
        ImagePicker imagePicker = ImagePicker.getInstance();
        // Configured for a single selection without cropping, with the camera button shown.
        imagePicker.setImageLoader(new UILImageLoader());   //设置图片加载器
        imagePicker.setShowCamera(true);  //显示拍照按钮
      imagePicker.setCrop(false);        //不进行裁剪
        imagePicker.setSaveRectangle(true); //是否按矩形区域保存
        imagePicker.setSelectLimit(1);    //选中数量限制
        imagePicker.setFocusWidth(800);   //裁剪框的宽度。单位像素（圆形自动取宽高最小值）
        imagePicker.setFocusHeight(800);  //裁剪框的高度。单位像素（圆形自动取宽高最小值）
        imagePicker.setOutPutX(1000);//保存文件的宽度。单位像素
        imagePicker.setOutPutY(1000);//保存文件的高度。单位像素
    }
    /**
     *  x5内核初始化
     */
    private void initx5(){
        QbSdk.PreInitCallback cb =  new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean arg0) {
                // x5內核初始化完成的回调
                Log.d(TAG, "onViewInitFinished " + arg0 ) ;
            }

            @Override
            public void onCoreInitFinished() {
                Log.d(TAG, "onCoreInitFinished " ) ;
                // Completion of core init is recorded under IS_X5_INSTALL_OK in both stores.
                ZUtil.putString( getApplicationContext() , "IS_X5_INSTALL_OK" , "true" );
                DLCUtils.save( "zingdc" , "IS_X5_INSTALL_OK" , "true" , false , -1 );
            }
        };

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        // The settings map is passed before initX5Environment starts initialisation with the
        // callback above.
        QbSdk.initTbsSettings(map);
        QbSdk.setDownloadWithoutWifi(true);
        QbSdk.initX5Environment( getApplicationContext(), cb);
    }
    /**
     * 结束当前Activity
     */
    public void finishActivity() {
        Activity activity = activityStack.lastElement();
        finishActivity(activity);
    }

    /**
     * 结束指定的Activity
     */
    public void finishActivity(Activity activity) {
        if (activity != null) {
            // A null activity is ignored; otherwise the activity leaves the stack before it is
            // finished.
            activityStack.remove(activity);
            activity.finish();
        }
    }

    /**
     * 结束指定类的Activity
     */
    public void finishActivity(Class<?> cls) {
        // A copy is iterated, as finishActivity removes each match from the stack.
        for (Activity activity : activityStack.toArray(new Activity[0])) {
            if (activity.getClass().equals(cls)) {
                finishActivity(activity);
            }
        }
    }

    /**
     *  设置登录令牌
     * @param token
     */
    public void setToken(String token, String inId){
        LogUtil.debug(  inId + " app setToken " + StringUtils.isNotEmpty(token) , TAG ) ;
        // The field keeps the value as passed, while storage receives a single space for an empty
        // or null token.
        this.token = token ;
        if( StringUtils.isEmpty(token) ){
            token = " ";
        }
        //同步写入磁盘
        ZUtil.putString(getApplicationContext(),"APP_TOKEN" , token );
        DLCUtils.save("zingdc","APP_TOKEN",token,false,-1);
        // Trimming makes that space count as logged out: setToken("") stores a space and sends
        // action logout, and any other token sends relogin.
        if(StringUtils.isEmpty(token.trim())){
            //用户登出 不存在token
            ServiceManager.getInstance().startAlertServiceParam( getApplicationContext(), new HashMap<String, String>(){{
                put("action", "logout");
            }});
        }else {
            ServiceManager.getInstance().startAlertServiceParam( getApplicationContext(), new HashMap<String, String>(){{
                put("action", "relogin");
            }});
        }
    }

    /**
     *  获取登录令牌
     */
    public String getToken(){
        String token = null ;
        // Storage is read only when the field is empty, and what is read is not copied back, so
        // each such call reads storage again.
        if( StringUtils.isNotEmpty(this.token) ){
            token = this.token ;
        }else {
            try {
                token = ZUtil.getString( getApplicationContext(), "APP_TOKEN");
                // ZUtil storage is tried first, then DLCUtils; trimming turns a stored space into
                // an empty string, so after a logout this returns an empty string rather than
                // null.
                token = StringUtils.isEmpty(token) ? DLCUtils.getStr("zingdc", "APP_TOKEN", false) : token;
                if( StringUtils.isNotEmpty(token) )
                    token = token.trim();
                return token ;
            } catch (Exception e) {
                LogUtil.error(e, TAG);
            } finally {
                LogUtil.debug(" getToken finally " + StringUtils.isNotEmpty(token) , TAG );
            }
            // Reached only when reading storage throws; the result is then null.
            LogUtil.debug("app getToken return null " , TAG );
            token = null ;
        }
        return token;
    }

    /**
     *   获取 版本名称,无名   1.0版本
     * @return
     */
    public String getVerName(){
        String ret = null ;
        ret = ZUtil.getString( getApplicationContext() , "pageVerName" );
        // An empty or missing stored name gives 1.0.
        ret = StringUtils.isEmpty(ret)?"1.0":ret;
        return ret ;
    }

    /**
     * 结束所有Activity
     */
    public void finishAllActivity() {
        // Each non-null entry is finished in stack order, and then the stack is emptied without
        // calling finishActivity.
        int len = activityStack.size();
        for (int i = 0; i < len; i++) {
            if (null != activityStack.get(i)) {
                activityStack.get(i).finish();
            }
        }
        activityStack.clear();
    }

    // 退出APP
    public void AppExit() {
        try {
            // Any exception from finishAllActivity, including one from a stack that was never
            // created, is ignored.
            finishAllActivity();
        } catch (Exception e) {

        }
    }

    protected void initCrashHandler() {
        Context context = getApplicationContext();
        CrashHandler.init( context );
    }


    /**
     * 线程池初始化
     */
    protected void initThreadPool() {
        ThreadPool.initThreadPool(-1);
    }


    public static AppData getInstance(){
        return app ;
    }

    /**
     * 判断是否为主进程
     * true:主进程
     * false:服务进程
     * @param context
     * @return
     */
    private boolean isMainProc( Context context  ){
        // The default is the main process; only a name equal to alertservice, ignoring case, gives
        // false.
        boolean bRet = true ;
        String processName = null;
        try {
            ActivityManager am = ( (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE ) ) ;
            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
            if ( list != null ) {
                for (ActivityManager.RunningAppProcessInfo info : list) {
                    Log.d( TAG , "getProcessName : " + info.processName + " " + info.pid + " " + android.os.Process.myPid() );
                    // The running process whose pid matches this one supplies the name.
                    if (info.pid == android.os.Process.myPid() && !TextUtils.isEmpty(info.processName)) {
                        processName = info.processName ;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // A missing name, or one containing :alertServ, is replaced by getServiceName, which
            // maps a running AlertService in this pid to alertservice; if no service of this pid
            // is listed, the name becomes null and the process counts as main.
            if( StringUtils.isEmpty( processName) || processName.contains(":alertServ")){
                processName = getServiceName();
                Log.d(TAG, "getServiceName ret " + processName );
            }
        }
        if( !StringUtils.isEmpty( processName) && processName.equalsIgnoreCase( "alertservice" ) )
            bRet = false ;
        return bRet ;
    }

    private String getServiceName() {
        String processName = null ;
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        // The first listed service of this process that has a class name decides the result:
        // AlertService maps to alertservice, and any other keeps its class name.
        for (ActivityManager.RunningServiceInfo service :  manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.pid == android.os.Process.myPid() && !TextUtils.isEmpty(service.service.getClassName())) {
                Log.d( TAG , "getServiceName : " + service.service.getClassName() );
                processName = AlertService.class.getName().equals( service.service.getClassName())?"alertservice":service.service.getClassName();
                break ;
            }
        }
        return processName ;
    }

}
