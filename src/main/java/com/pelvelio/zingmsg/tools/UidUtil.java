/*
 * Produces identifiers for the app and estimates the server clock. getUid joins a base string set
 * through setUid with a five-digit counter. It holds the write lock that setUid also uses, and
 * raises needUpdate when the counter nears its limit so a caller can supply a new base.
 * initServTime records a server time, together with the local time it was received, into two
 * stores. getServTimestamp turns that saved pair into the current server time, using values cached
 * in static fields. getShotIntId hands out increasing ints that wrap back after MAX_ID_VAL.
 */
package com.pelvelio.zingmsg.tools;

import android.content.Context;

import com.pelvelio.zingmsg.log.LogUtil;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.StringUtils;

/**
 *  id生成
 */
public class UidUtil {
    public static final String TAG = "Uid";
    /**
     * int val 生成器
     */
    public static AtomicInteger shotIntId = new AtomicInteger(0);

    /**
     *  时间
     */
    public static final String  DLC_KEY_SERV_TIME   = "timeServ" ;
    public static final String  DLC_KEY_LOCALE_TIME = "timeLocale" ;
    /**
     * -1 means not loaded yet; getServTimestamp parses the saved server time into it, and
     * initServTime sets it back to -1.
     */
    public static long          timeServ            = -1 ;
    /**
     * Local clock value saved together with timeServ; both must be positive for an offset to be
     * applied.
     */
    public static long          timeLocale          = -1 ;
    /*基准id*/
    public static volatile String baseUid ;
    /*计数器*/
    public static int uidCounter ;
    /*最大缓冲id数量*/
    public static final int maxtuidval = 9999 ;
    /* uidCounter > uptuidDefaultVal 更新需求*/
    public static final int uptuidDefaultVal = 9960 ;
    /**
     * 是否需要更新基准id标识
     * true  : 需求更新
     * false : 不需更新
     */
    public static boolean needUpdate = false ;
    /*锁*/
    private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock() ;
    /**
     * 初始化防止出现错误
     */
    public static synchronized void init(){
        // The lock is replaced only when null, so repeated init calls keep the one lock that
        // setUid and getUid share.
        lock = (lock==null)?new ReentrantReadWriteLock():lock ;
        // Counter starts at 1 so the first id after init never carries suffix 00000; a value
        // already above 0 is kept and not written back, so an increment made meanwhile under the
        // lock by getUid is not lost.
        if( uidCounter<=0 ) uidCounter = 1 ;
    }
    /*最大Int值*/
    public static final int MAX_ID_VAL = 1000000 ;

    /**
     * 外部干涉设置
     * @param uid
     */
    public static synchronized void setUid(String uid){
        init() ;
        try{
            LogUtil.debug("setUid " + uid , TAG );
            lock.writeLock().lock();
            // Replacing the base clears needUpdate and restarts the counter, so the next getUid
            // returns the new base followed by 00002.
            baseUid = uid ;
            needUpdate = false ;
            uidCounter = 1 ;
        }finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * 获取id
     * @return
     */
    public static String getUid(){
        /* id结构 | 基准id | 计数器(5位,不足补0) |
          */
        init() ;
        String ret = "tuidErr"; //正常情况下无需检测异常问题
        try{
            // The write lock, not the read lock, is taken because every call that produces an id
            // changes uidCounter and may set needUpdate.
            lock.writeLock().lock();
            // With no base set, the result stays "tuidErr" and the counter is not advanced.
            if(StringUtils.isNotEmpty(baseUid)){
                // Once the counter reaches 9999 no more ids are produced: each call only sets
                // needUpdate and returns "tuidErr" until setUid installs a new base.
                if( uidCounter>=maxtuidval){
                    // 需要更新
                    needUpdate=true;
                }else {
                    // The comparison uses the value before the increment: an old value of 9961
                    // sets needUpdate on the call that returns suffix 09962, leaving ids up to
                    // 09999.
                    if( uidCounter++ > uptuidDefaultVal ){
                        needUpdate=true;
                    }
                    // Padding keeps the suffix at five digits: counter 7 gives 00007, 57 gives
                    // 00057 and 9999 gives 09999.
                    if( uidCounter<10 ){
                        ret=baseUid+"0000"+uidCounter;
                    }else if( uidCounter<100 ){
                        ret=baseUid+"000"+uidCounter;
                    }else if( uidCounter<1000 ){
                        ret=baseUid+"00"+uidCounter;
                    }else if(uidCounter<10000){
                        ret=baseUid+"0"+uidCounter;
                    }
                }
            }
        }finally {
            lock.writeLock().unlock();
        }
        return ret ;
    }

    /**
     * 获取服务器时间  DLCServ 保存
     * @param paraMap
     * @param appCtx
     */
    public static void initServTime(Map paraMap,Context appCtx){
        // Nothing is stored unless the map holds a time key.
        if ( paraMap != null && paraMap.containsKey("time") ){
            String timeServ   = String.valueOf(paraMap.get("time"));
            String timeLocale = String.valueOf(System.currentTimeMillis());
            // An empty server value is replaced by the local time, which makes the saved pair
            // equal and the later offset zero: both 5000 leaves the current time unchanged.
            timeServ = StringUtils.isEmpty(timeServ)?timeLocale:timeServ ;
            if( StringUtils.isNotEmpty(timeServ)){
                // The pair goes to DLCUtils storage and to ZUtil storage;
                // getServTimestamp(Context) reads the ZUtil copy, while the two-argument overload
                // falls back to the DLCUtils copy.
                DLCUtils.save( "zingdc" ,DLC_KEY_SERV_TIME ,timeServ,false,-1);
                DLCUtils.save( "zingdc" ,DLC_KEY_LOCALE_TIME,timeLocale,false,-1);
                ZUtil.putString(appCtx,DLC_KEY_SERV_TIME,timeServ);
                ZUtil.putString(appCtx,DLC_KEY_LOCALE_TIME,timeLocale);
                // The cached offset is dropped so that the next getServTimestamp loads the new pair.
                UidUtil.timeServ = -1 ;
            }
        }
    }

    /**
     *   通过保存的服务器时间和本地时间确定当前服务器时间
     * @param appCtx
     */
    public static String getServTimestamp(Context appCtx ){
        String timeServ   = null ;
        String timeLocale = null ;
        String ret        = null ;
        // A cached value or a missing context skips reading ZUtil storage; the overload then uses
        // the cache or its DLCUtils fallback.
        if( UidUtil.timeServ > 0 )
            ret = getServTimestamp(timeServ , timeLocale );
        else if( appCtx == null )
            ret = getServTimestamp(timeServ , timeLocale );
        else{
            timeServ   = ZUtil.getString( appCtx , DLC_KEY_SERV_TIME       );
            timeLocale = ZUtil.getString( appCtx , DLC_KEY_LOCALE_TIME     );
            // If either saved value is empty, nulls are passed, which makes the overload read
            // DLCUtils instead.
            if( StringUtils.isEmpty( timeServ ) || StringUtils.isEmpty( timeLocale ) ){
                ret = getServTimestamp(null, null );
            }
            else
                ret = getServTimestamp(timeServ , timeLocale );
        }
        return ret ;
    }


    /**
     * 计算当前的服务器时间
     * @param timeServ
     * @param timeLocale
     * @return
     */
    public static String getServTimestamp(String timeServ , String timeLocale ){
        long cTime  = System.currentTimeMillis();
        // The local clock is the result whenever no valid pair is known.
        long ret = cTime;
        try {
            // Values are parsed only while the cache is unset; after that the in-memory fields are
            // used until initServTime stores a new pair.
            if( UidUtil.timeServ == -1 ) {
                // If either argument is empty, both values are reloaded from DLCUtils.
                if ( StringUtils.isEmpty( timeServ ) || StringUtils.isEmpty( timeLocale ) ) {
                    timeServ   = DLCUtils.getString( "zingdc" , DLC_KEY_SERV_TIME       );
                    timeLocale = DLCUtils.getString( "zingdc" , DLC_KEY_LOCALE_TIME     );
                }
                if (StringUtils.isNotEmpty(timeServ )) {
                    // A parse failure is logged by the catch below, and a field not yet parsed
                    // keeps its previous value.
                    UidUtil.timeServ = Long.parseLong(timeServ);
                }
                if (StringUtils.isNotEmpty(timeLocale)) {
                    UidUtil.timeLocale = Long.parseLong(timeLocale);
                }
            }
        } catch (Exception e) {
            LogUtil.error(e,TAG);
        }
        // Both branches give the same value, the saved server time plus the local time elapsed
        // since saving: server 1000, local 1500 and now 2000 give 2000 - 500 = 1500.
        if( UidUtil.timeServ > 0 &&  UidUtil.timeLocale > 0 ){
            if( UidUtil.timeLocale >= UidUtil.timeServ ){
                ret = cTime - ( UidUtil.timeLocale - UidUtil.timeServ );
            }else if ( UidUtil.timeServ >  UidUtil.timeLocale ){
                ret = UidUtil.timeServ + (cTime - UidUtil.timeLocale ) ;
            }
        }

        return String.valueOf(ret);
    }

    /**
     *  获取顺序的编号
     * @return
     */
    public static int getShotIntId(){
        // The increment is atomic, so concurrent callers get distinct values until the wrap.
        int ret = shotIntId.incrementAndGet() ;
        /*超过最大值处理*/
        if(ret>MAX_ID_VAL){
            // The check is repeated under the lock so that only one thread resets the counter to
            // 0; the value that crossed the limit, such as 1000001, is still returned, and a later
            // call then gets 1.
            synchronized (shotIntId){
                if( shotIntId.get() > MAX_ID_VAL )
                    shotIntId.set(0);
            }
        }
        return ret ;
    }

}
