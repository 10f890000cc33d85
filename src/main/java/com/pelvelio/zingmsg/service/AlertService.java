/*
 * Runs a long-lived foreground service that keeps a WebSocket push channel open and turns pushed
 * alerts into notifications, VoiceTask announcements and printer jobs. onStartCommand first
 * handles logout and relogin extras. onStart then promotes the service to foreground, schedules a
 * periodic JobScheduler job, starts the CheckVueTask and VoiceTask workers and calls
 * checkAndStartWxTask. That method starts a ThreadPool loop which resolves the server ip and
 * channel phone, subscribes through RxWebSocket, sends periodic check messages and re-polls the
 * voice flag. Pushed text goes through rxRevMsg, parseMsg and procNewMsg, where oldMsgMap
 * suppresses repeats. A receiver on "BROADCAST_ZINGBIZ" lets other app code restart the socket,
 * toggle voice, clear the saved alert or react to Bluetooth ACL disconnects, so fields such as
 * klId, befKlRunTime, wxSubscription and voiceTask are touched from the main thread and from
 * background loops.
 */
package com.pelvelio.zingmsg.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.pelvelio.zingmsg.R;
import com.pelvelio.zingmsg.dhh.websocket.RxWebSocket;
import com.pelvelio.zingmsg.dhh.websocket.WebSocketSubscriber;
import com.pelvelio.zingmsg.domain.AlertInfo;
import com.pelvelio.zingmsg.http.OkHttpUtils;
import com.pelvelio.zingmsg.http.ZingApi;
import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.task.ThreadPool;
import com.pelvelio.zingmsg.tools.Constants;
import com.pelvelio.zingmsg.tools.DLCUtils;
import com.pelvelio.zingmsg.tools.JSONU;
import com.pelvelio.zingmsg.tools.NotificationUtils;
import com.pelvelio.zingmsg.tools.PrinterUtilService;
import com.pelvelio.zingmsg.tools.ServiceManager;
import com.pelvelio.zingmsg.tools.UidUtil;
import com.pelvelio.zingmsg.tools.ZUtil;
import com.pelvelio.zingmsg.ui.WebViewActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.WebSocket;

import okio.ByteString;

import org.apache.commons.lang3.StringUtils;

import rx.Subscription;

public class AlertService extends Service {
	/**
	 * Job id given to JobInfo.Builder; scheduling again with the same id replaces the existing job
	 * instead of adding a second one.
	 */
	protected final static int HASH_CODE = 2;
	public static final String ZINGMH_MSG_NEW = "ZINGMH_MSG_NEW";
	public static final String action_name = "action";
	public static final String action_logout = "logout";
	public static final String action_relogin = "relogin";
	/**
	 * Prefix of the check message the loop sends; procALMsg recognises any incoming text
	 * containing it, and the text after it is the send time in milliseconds.
	 */
	public static final String APP_AL_CHECK = "ZINGMH_MSG_AL_CHECK:";

	private static final String TAG = "AlertService";
	/**
	 * klSleep (10000 ms) is the short loop delay used while the socket is unhealthy; klInternal =
	 * 10000 * 18 = 180000 ms is both the check-send interval and the long delay, and klInternal *
	 * 10 = 1800000 ms (30 min) is the duplicate window used by isOldMsg and cleanOldMap.
	 */
	public static final long klSleep = 10000;
	public static final long klInternal = klSleep * 18;
	// websocket timeout in seconds
	public static final long wxInternal = 540L;
	private StopBroadcastReceiver stopBroadcastReceiver;
	/**
	 * Volatile because the 5 s poll loop reads it from another thread; once true, that loop ends
	 * and checkVoiceTaskStatus(false) no longer sends requests.
	 */
	volatile boolean hasCheckVoice = false;
	/**
	 * befKlRunTime is the last pass of the keylink loop (-1 means never or reset by logout);
	 * befKlSendTime is the last successful check send (-1 means none yet).
	 */
	long befKlRunTime = -1, befKlSendTime = -1;
	/**
	 * Appended to the current millis so two loops started in the same millisecond still get
	 * different ids.
	 */
	static AtomicInteger klCnt = new AtomicInteger(0);
	public Subscription wxSubscription;
	/**
	 * Id of the one keylink loop allowed to keep running; every loop exits after its current pass
	 * once klId stops matching its own id, so assigning a new id or null retires older loops.
	 */
	String klId;
	String wxTo, ip, phone, appToken, isVoiceRunning;
	/**
	 * alertId to the latest AlertInfo seen; created lazily by isOldMsg and pruned by cleanOldMap.
	 */
	ConcurrentHashMap<String, AlertInfo> oldMsgMap;
	long befCleanOldIdTime = -1;

	CheckVueTask vueTask;
	VoiceTask voiceTask;
	Runnable klTask = null, checkVoiceStatusTask = null;

	private boolean isRegBroadcastReceiver = false;
	/**
	 * Dispatches on the DOWHAT_KEY extra; "pos" names the sender and only matters for the
	 * Bluetooth case.
	 */
	BroadcastReceiver		broadcastReceiver	= new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (null != intent) {
				final String dowhat = intent.getStringExtra("DOWHAT_KEY");
				String pos = intent.getStringExtra("pos");

				LogUtil.debug("AlertService rev msg " + dowhat + " pos:" + pos, TAG);
				// cleanWS unsubscribes, so an already running loop sees a broken subscription on
				// its next pass and reconnects with ip and phone read afresh; checkAndStartWxTask
				// only adds a loop if the current one is stale.
				if ("WX_LOGIN_OK".equals(dowhat)) {
					cleanWS();
					checkAndStartWxTask();
				} else if ("START_VOICE_TASK".equals(dowhat)) {
					// Persists VOICE_RUNNING=true, ends server polling so it cannot override the
					// choice, and forces a VoiceTask even if none is running.
					setVoiceTaskStartLocal();
					setIsCheckVoiceTaskStatus(true);
					checkVoiceTask(true);
				} else if ("STOP_VOICE_TASK".equals(dowhat)) {
					// Setting hasCheckVoice true here keeps the server poll from switching voice
					// back on after the user stopped it.
					stopVoiceTaskLocal();
					setIsCheckVoiceTaskStatus(true);
				} else if ("SIGN_DEL_ALERT_BUSS".equals(dowhat)) {
					// saveAlertInfo with null writes an empty string under ALERT_KEY_BUSS_INFO.
					saveAlertInfo(null, getApplicationContext());
				} else if ("BT_ACL_DISCONNECTED".equals(dowhat)) {
					String printer = PrinterUtilService.getInstance(AlertService.this).getDefaultPrinter();
					PrinterUtilService.setPrinterStatus(getApplicationContext(), "false");
					// The disconnect sound plays at most once per 10 s, and only when a default
					// printer is set; bef_acl_time moves only when it plays. Disconnects at t, t+4
					// s and t+12 s play, stay silent, and play.
					long now = System.currentTimeMillis();
					if(!(bef_acl_time > 0 && (now - bef_acl_time) <= 10000) && !TextUtils.isEmpty(printer)){
						//播放 bt_discon
						if(null != voiceTask) {
							voiceTask.playNameVoice("bt_discon");
						}
						bef_acl_time = now;
					}
					// Reconnects only for broadcasts from GpPrintService and only when a default
					// printer exists.
					if(!TextUtils.isEmpty(printer) && StringUtils.isNotEmpty(pos) && pos.equalsIgnoreCase("GpPrintService")){
						PrinterUtilService.getInstance(AlertService.this).connectDefaultPrinter();
					}
				}
			}
		}
	};

	/**
	 * Clears ip and phone so the next setWxTo reads them from storage or the server again; a
	 * failing unsubscribe is logged, not thrown.
	 */
	private void cleanWS() {
		LogUtil.debug("cleanWS begin", TAG);
		ZUtil.cleanPk(getApplicationContext());
		ip = phone = null;
		try {
			if(null != wxSubscription && !wxSubscription.isUnsubscribed()) {
				wxSubscription.unsubscribe();
			}
		} catch (Exception e) {
			LogUtil.error(e, TAG);
		}
	}

	/**
	 * Resetting befKlRunTime makes isKlRunOk false, so the next checkAndStartWxTask starts a fresh
	 * loop and replaces klId.
	 */
	private void onLogout() {
		LogUtil.debug("onLogout begin", TAG);
		cleanWS();
		befKlRunTime = -1;
	}

	/**
	 * The flag prevents unregistering a receiver that was never registered, which Context rejects
	 * with IllegalArgumentException.
	 */
	private void unRegisterReceiver() {
		if(null != broadcastReceiver && isRegBroadcastReceiver) {
			unregisterReceiver(broadcastReceiver);
			isRegBroadcastReceiver = false;
		}
	}

	private void registerReceiver() {
		if(!isRegBroadcastReceiver) {
			// only the app itself sends these (page, printer task, version checks)
			if (Build.VERSION.SDK_INT >= 33) {
				// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app on API 33+.
				registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_ZINGBIZ"), Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_ZINGBIZ"));
			}
			isRegBroadcastReceiver = true;
		}
	}

	/**
	 * API 18 itself takes the last branch. API 19 to 24 uses an empty Notification plus
	 * GrayInnerService, and newer versions use the silent channel notification from
	 * getNotification.
	 */
	private void setServiceForeground(){
		if (Build.VERSION.SDK_INT < 18) {
			startForeground(ServiceManager.GRAY_SERVICE_ID, new Notification());
		} else if(Build.VERSION.SDK_INT > 18 && Build.VERSION.SDK_INT < 25){
			startForeground(ServiceManager.GRAY_SERVICE_ID, new Notification());
			startService(new Intent(this, ServiceManager.GrayInnerService.class));
		}else {
			Notification notification = getNotification().getSilenceChannelNotification();
			startForeground(ServiceManager.GRAY_SERVICE_ID, notification);
		}
	}
	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.debug("onCreate begin", TAG);
		ServiceManager.getInstance().registerReceiver(this);
		try {
			startRegisterReceiver();
			registerReceiver();
			setServiceForeground();
			// Explicitly marks this service component enabled; DONT_KILL_APP keeps the running
			// process alive while the state changes.
			getPackageManager().setComponentEnabledSetting(
					new ComponentName(this.getPackageName(), AlertService.class.getName()),
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			getNotification();
		} catch (Exception e) {
			LogUtil.error(e, TAG);
		}

		setIsCheckVoiceTaskStatus(false);
		startCheckVoiceStatusTask();
		LogUtil.debug("onCreate end", TAG);
	}

	/**
	 * Compares the app token in ZUtil storage with the copy in the "zingdc" DLCUtils store; on
	 * relogin the copy is rewritten only when the local token is non-empty and differs.
	 */
	public void procAlertAction(final Intent intent, int flags, int startId) throws Exception {
		String token = ZUtil.getString(getApplicationContext(), "APP_TOKEN");
		String token2 = DLCUtils.getStr("zingdc", "APP_TOKEN", false);
		LogUtil.debug("procAlertAction t1 " + !TextUtils.isEmpty(token), TAG);
		LogUtil.debug("procAlertAction t2 " + !TextUtils.isEmpty(token2) + " " + (null != intent), TAG);
		if (intent != null) {
			Bundle extras = intent.getExtras();

			if(null != extras) {

				String action = extras.getString(action_name);
				if(action_logout.equals(action)) {
					onLogout();
				} else if(action_relogin.equals(action)) {
					if(!TextUtils.isEmpty(token) && !token.equals(token2)) {
						LogUtil.debug("procAlertAction resave token ", TAG);
						saveToken();
					}
				}
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		try {
			procAlertAction(intent, flags, startId);
			getNotification();
			return onStart(intent, flags, startId);
		} catch (Exception e) {
			LogUtil.error(e, TAG);
		}
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		LogUtil.debug("onTaskRemoved begin", TAG);
		onEnd(rootIntent);
	}

	@Override
	public void onDestroy() {
		LogUtil.debug("onDestroy begin", TAG);
		onEnd(null);
		klId = null;
		setIsCheckVoiceTaskStatus(true);
		if (null != wxSubscription) {
			wxSubscription.unsubscribe();
		}
		if (null != vueTask) {
			vueTask.stopRunning();
		}
		if (null != voiceTask) {
			voiceTask.stopRunning();
		}
		startUnRegisterReceiver();
		unRegisterReceiver();
		PrinterUtilService.getInstance(this).clean();
	}

	/**
	 * Every call re-asserts foreground and restarts the print task; the job and workers are set up
	 * only when vueTask is not running, while checkAndStartWxTask is always called but acts only
	 * when the loop is stale.
	 */
	protected int onStart(final Intent intent, int flags, int startId) {
		boolean isRunning = isWorkRunning();
		LogUtil.debug("onStart begin " + isRunning, TAG);
		setServiceForeground();
		PrinterUtilService.getInstance(this).startPrintTask(true);

		if (!isRunning) {

			if (Build.VERSION.SDK_INT >= 21)
			{
				JobInfo.Builder builder = new JobInfo.Builder(HASH_CODE, new ComponentName(this, JobService.class));
				// On API 24+ the period is replaced by the platform minimum period and flex, so
				// the value from getWakeUpInterval only applies on API 21 to 23.
				builder.setPeriodic(ServiceManager.getWakeUpInterval(60000));
				if (Build.VERSION.SDK_INT >= 24)
					builder.setPeriodic(JobInfo.getMinPeriodMillis(), JobInfo.getMinFlexMillis());
				builder.setPersisted(true);
				JobScheduler mJobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
				mJobScheduler.schedule(builder.build());
			}

			startBindWorkServices();
			startWorkTask();
		}

		checkAndStartWxTask();

		return START_STICKY;
	}

	private void startBindWorkServices() {
	}

	protected void onEnd(Intent rootIntent) {
		LogUtil.debug("onEnd begin", TAG);
		onServiceKilled(rootIntent);
	}

	private void stopService(final Intent intent, int flags, int startId) {
		startUnRegisterReceiver();
		stopWork(intent, flags, startId);
		exit();
	}

	/**
	 * The Handler binds to the calling thread's Looper, so this needs a Looper thread such as the
	 * main thread; after 3 s the service stops and the process exits.
	 */
	private void exit() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable(){
			public void run() {
				stopSelf();
				System.exit(0);
			}
		}, 3000);

	}

	// ///////////////线程相关//////////////////
	/**
	 * background thread to CheckVueTask
	 */
	synchronized void startWorkTask() {
		// VoiceTask is started only if the stored VOICE_RUNNING flag is true; then the
		// CheckVueTask worker is (re)started.
		checkVoiceTask(false);
		checkVueTask();
	}

	/**
	 * A stopped vueTask is discarded and replaced; a running one is left alone.
	 */
	private synchronized void checkVueTask() {
		if (!isWorkRunning()) {
			if (null != vueTask) {
				vueTask.stopRunning();
				vueTask = null;
			}
			vueTask = new CheckVueTask(getApplicationContext());
			ThreadPool.go(vueTask);
		}
	}

	/**
	 * Also caches the stored string in isVoiceRunning; anything other than "true", including null,
	 * counts as off.
	 */
	private boolean isVoiceRunningLocal() {
		isVoiceRunning = ZUtil.getString(getApplicationContext(), "VOICE_RUNNING");
		return "true".equals(isVoiceRunning);
	}

	private void setVoiceTaskStartLocal() {
		LogUtil.debug("start voice local ", TAG);
		ZUtil.putString(getApplicationContext(), "VOICE_RUNNING", "true");
	}

	private void stopVoiceTaskLocal() {
		LogUtil.debug("stop voice local ", TAG);
		ZUtil.putString(getApplicationContext(), "VOICE_RUNNING", "false");
		if(null != voiceTask) {
			voiceTask.stopRunning();
			voiceTask = null;
		}
	}

	/**
	 * 开启后台curl job任务
	 */

	private synchronized void startCheckVoiceStatusTask() {
		// Polls the server every 5 s until hasCheckVoice becomes true; an interrupt is logged and
		// the loop keeps going.
		if(!hasCheckVoice) {
			checkVoiceStatusTask = new Runnable() {
				@Override
				public void run() {
					while (!hasCheckVoice) {
						try {
							checkVoiceTaskStatus(false);
							Thread.sleep(5 * 1000);
						} catch (InterruptedException e) {
							LogUtil.error(e, TAG);
						}
					}
				}
			};

			ThreadPool.go(checkVoiceStatusTask);
		}
	}

	private void setIsCheckVoiceTaskStatus(boolean isCheck) {
		this.hasCheckVoice = isCheck;
	}

	/**
	 * Any body mentioning isAppReceiptVoice ends polling, but only the exact text
	 * "isAppReceiptVoice":true persists VOICE_RUNNING. For example, {"isAppReceiptVoice":false}
	 * stops polling and leaves the stored flag unchanged. Starting the task is left to
	 * checkVoiceTask, which the keylink loop calls.
	 */
	private void checkVoiceTaskStatus(boolean isForce) {
		if(!hasCheckVoice || isForce) {
			try {
				//使用okhttp获取
				Response okRes = OkHttpUtils.get().url(Constants.CHECK_PAY_MSG_URL).build().execute();
				if (null != okRes && okRes.isSuccessful()) {
					String retStr = okRes.body().string();
					LogUtil.debug("hasCheckVoiceTaskStatus " + retStr, TAG);
					if(StringUtils.isNotEmpty(retStr)) {
						if(retStr.contains("isAppReceiptVoice")) {
							setIsCheckVoiceTaskStatus(true);
						}
						if(retStr.contains("\"isAppReceiptVoice\":true")) {
							setVoiceTaskStartLocal();
						}
					}
				} else if (null != okRes) {
					okRes.close();
				}
			} catch (Exception e) {
				LogUtil.error(e, TAG);
			}
		}
	}

	/**
	 * background thread to VoiceTask
	 * @param isNeedStart 是否需要无条件初始化
	 */
	private synchronized void checkVoiceTask(boolean isNeedStart) {
		// Starts a worker only when none is running and either the stored flag is on or
		// isNeedStart forces it.
		if (!checkVoiceTaskRunning() && (isVoiceRunningLocal() || isNeedStart)) {
			if (null != voiceTask) {
				voiceTask.stopRunning();
				voiceTask = null;
			}
			voiceTask = new VoiceTask(getApplicationContext());
			ThreadPool.go(voiceTask);
		}
	}

	// /////////////////////KEYLINK WX TASK////////////////////////////////
	private void saveToken() throws Exception {
		// Mirrors APP_TOKEN into the "zingdc" store; an empty token is not copied, so an older
		// copy survives.
		appToken = ZUtil.getString(getApplicationContext(), "APP_TOKEN");
		if(StringUtils.isNotEmpty(appToken))
			DLCUtils.save("zingdc", "APP_TOKEN", appToken, false, -1);
	}

	private boolean setWxTo() throws Exception {
		if (StringUtils.isEmpty(ip)) {
			ip = ZUtil.getString(getApplicationContext(), "IP_KEY");
			LogUtil.debug("setWxTo ip " + ip, TAG);
			saveToken();
		}

		if (StringUtils.isEmpty(appToken)) {
			saveToken();
		}

		if (StringUtils.isEmpty(phone)) {
			phone = ZUtil.getString(getApplicationContext(), "PHONE_KEY");
			LogUtil.debug("setWxTo phone " + phone, TAG);
			saveToken();
		}

		if (StringUtils.isEmpty(ip) || StringUtils.isEmpty(phone)) {
			String token = ZUtil.getString(getApplicationContext(), "APP_TOKEN");
			if (StringUtils.isNotBlank(token)) {
				Map para = new HashMap<>();
				para.put("t", System.currentTimeMillis());
				para.put("at", "1");
				String postMsg = JSONU.json2pb(JSONU.toJsonStr(para));
				para.clear();
				para.put("msg", postMsg);
				final Response okRes = OkHttpUtils.get().url(Constants.WX_APP_I_URL).params(para).build().execute();
				if (null != okRes && okRes.isSuccessful()) {
					byte[] appiRet = okRes.body().bytes();
                   okRes.close();
					String ret = new String(appiRet, "UTF-8");
					if (StringUtils.isNotEmpty(ret)) {
                        HashMap<String, String> jsParaMap = (HashMap<String, String>) JSON.parseObject(ret, Map.class);
                        LogUtil.debug("wxappi ret " + JSON.toJSONString(jsParaMap), TAG);
						if(null != jsParaMap && jsParaMap.containsKey("phone")) {
							UidUtil.initServTime(jsParaMap, getApplicationContext());
							if(jsParaMap.containsKey("ipe"))
								jsParaMap.put("ip", jsParaMap.get("ipe"));
							ZUtil.savePk(jsParaMap, getApplicationContext());
							phone = ZUtil.getString(getApplicationContext(), "PHONE_KEY");
							LogUtil.debug("checkAndStartWxTask phone 2 " + phone, TAG);
							ip = ZUtil.getString(getApplicationContext(), "IP_KEY");
							LogUtil.debug("checkAndStartWxTask ip 2 " + ip, TAG);
						}
					}
				}  else {
                    LogUtil.error("Exception setWxTo ret " + (null != okRes ? ("code:" + okRes.code() + " msg:" + okRes.message()) : "null"), TAG);
                    if (null != okRes) okRes.close();
                }
			}
		}

		if(!StringUtils.isEmpty(ip) && !StringUtils.isEmpty(phone)) {
			wxTo = "ws://" + ip + "/wst?channels=" + phone;
			return true;
		} else {
			LogUtil.error("checkAndStartWxTask null ip or self " + ip + " " + phone, TAG);
			return false;
		}
	}

	/**
	 * background thread to keylink wx
	 */

	synchronized boolean isKlRunOk(){
		// A loop that runs sleeps at most 180000 ms between updates, well inside the 540000 ms
		// window, so only a dead or never-started loop reads as not OK.
		long now = System.currentTimeMillis();
		return null != klTask && befKlRunTime > 0
				&& (now - befKlRunTime < wxInternal * 1000);
	}

	synchronized void checkAndStartWxTask() {
		try {
			if (!isKlRunOk()) {
				final String myId = "" + System.currentTimeMillis() + klCnt.incrementAndGet();
				klId = myId;
				// Set before the loop runs, inside the synchronized method, so an immediate second
				// call sees a fresh loop and does not start another.
				befKlRunTime = System.currentTimeMillis();
				klTask = new Runnable() {
					@Override
					public void run() {
						while (myId.equals(klId)) {
							try {
								long now = System.currentTimeMillis();
								// True when there is no subscription or it has been unsubscribed,
								// which triggers a reconnect attempt.
								boolean isWxSubscriptionNotOk = !(null != wxSubscription && !wxSubscription.isUnsubscribed());
								boolean isKLOk = befKlRunTime > 0
												&& (now - befKlRunTime < wxInternal * 1000);
								LogUtil.debug(myId + " checkAndStartWxTask " + isKLOk + " " + isWxSubscriptionNotOk, TAG);
								// setWxTo runs only when a reconnect is needed; if it returns
								// false, the pass skips subscribing and retries after klSleep.
								if(isWxSubscriptionNotOk && setWxTo()){
									wxSubscription  = RxWebSocket.get(wxTo, wxInternal, TimeUnit.SECONDS).subscribe(new WebSocketSubscriber(){

										@Override
										public void onOpen(WebSocket webSocket) {
											LogUtil.debug("wx onOpen " + ip + " " + phone, TAG);
										}

										@Override
										public void onMessage(String string) {
											rxRevMsg(string);
											LogUtil.debug(" wx onMessage string end " + string, TAG);
										}

										@Override
										public void onMessage(ByteString byteString) {
											LogUtil.debug("wx onMessage byteString ", TAG);
										}

										@Override
										protected void onReconnect() {
											LogUtil.debug("wx onReconnect ", TAG);
										}

										@Override
										protected void onClose() {
											LogUtil.debug("wx onClose ", TAG);
										}
									});
								}

								// Check messages go out at most every klInternal; befKlSendTime
								// advances only on a successful send, so a failed send is retried
								// on the next pass.
								if(StringUtils.isNotEmpty(wxTo)) {
									if(befKlSendTime == -1 || now - befKlSendTime >= klInternal) {
										if(!RxWebSocket.send(wxTo, APP_AL_CHECK + now)) {
											LogUtil.debug("not send ", TAG);
										} else {
											befKlSendTime = now;
										}
									}
								}

								// Refreshing befKlRunTime before sleeping keeps isKlRunOk true
								// during the long sleep.
								befKlRunTime = now;
								//3分钟是保活 keylink 否则自动探测是否异常
								if(isWxSubscriptionNotOk || befKlSendTime <= 0
										|| (now - befKlSendTime) > wxInternal * 1000) {
									Thread.sleep(klSleep);
								} else {
									Thread.sleep(klInternal);
								}

								// Each pass also re-polls the voice flag, starts VoiceTask if the
								// flag turned on, and prunes the duplicate map.
								checkVoiceTaskStatus(false);
								checkVoiceTask(false);
								cleanOldMap();

							} catch (Exception e) {
								LogUtil.error(e, TAG);
							}
						}
					}
				};

				ThreadPool.go(klTask);

			}

		} catch (Exception e) {
			LogUtil.error(e, TAG);
		}

	}

	/**
	 * Expects outer JSON with a "text" field; text containing "2_3" is decoded with JSONU.hex2Str,
	 * otherwise used as is, and the result is parsed as a second JSON map. Returns null when any
	 * stage is empty or missing.
	 */
	public HashMap<String, String> parseMsg(String msg) throws Exception {
		if (!StringUtils.isEmpty(msg)) {
			HashMap<String, String> msgJ = (HashMap<String, String>) JSON.parseObject(msg, Map.class);
			if (null != msgJ && msgJ.containsKey("text")) {
				String text = String.valueOf(msgJ.get("text"));
				if (StringUtils.isNotEmpty(text)) {
					String msgParse = text.indexOf("2_3") != -1 ? JSONU.hex2Str(text) : text;
					if (StringUtils.isNotEmpty(msgParse)) {
						return (HashMap<String, String>) JSON.parseObject(msgParse, Map.class);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Check-message echoes are only counted. klDebugCnt cycles 0..499 and logs on reaching 100, so
	 * one line per 500 echoes. Other text must pass verifyPushJson before its "msg" field becomes
	 * an AlertInfo.
	 */
	public void rxRevMsg(String msg) {
		try {
			if(StringUtils.isEmpty(msg)){
				LogUtil.error("rxRevMsg emt msg ", TAG);
			} else if(AlertService.procALMsg(msg)){
				klDebugCnt = (klDebugCnt + 1) >= 500 ? 0 : klDebugCnt + 1;
				if (klDebugCnt == 100) {
					LogUtil.debug("kl msg " + 100, TAG);
				}
			} else {
				HashMap<String, String> msgJ = parseMsg(msg);
				if(!JSONU.verifyPushJson(msgJ)) {
					LogUtil.error("Exception onMessage verifyPushJson false " + "drop", TAG);
				} else {
					String msgBody = msgJ.get("msg");
					AlertInfo alertInfo = ZUtil.parseAlertStr(msgBody);
					if(null == alertInfo){
						LogUtil.error("rxRevMsg null msg", TAG);
					} else {
						procNewMsg(alertInfo);
					}
				}
			}
		} catch (Exception e) {
			LogUtil.error(e, TAG);
		}
	}

	int klDebugCnt = 0;

	NotificationUtils notificationUtils = null;

	/**
	 * Built once and reused by every later call; the PendingIntent opens WebViewActivity with
	 * alertAction SIGN_REV_NEW_ALERT, and FLAG_UPDATE_CURRENT refreshes the extras of an existing
	 * intent with request code 3.
	 */
	private NotificationUtils getNotification(){
		if(null == notificationUtils) {
			notificationUtils =  new NotificationUtils(this);

			Intent resultIntent = new Intent(this, WebViewActivity.class);
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			resultIntent.putExtra("alertAction", "SIGN_REV_NEW_ALERT");
			//  这里利用requestCode 来activity区分
			PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 3 /* Request code */, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			notificationUtils.setOngoing(true).setContentIntent(resultPendingIntent).
					setTicker("新消息").
					setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
					.setPriority(Notification.PRIORITY_DEFAULT);
		}

		return notificationUtils;
	}

	/**
	 * Called for every alert with an id before the duplicate check, so repeated deliveries are
	 * still acknowledged to the server.
	 */
	private void sendSyncOK(String alertId) throws Exception {
		if(StringUtils.isEmpty(phone)) {
			phone = ZUtil.getString(getApplicationContext(), "PHONE_KEY");
			LogUtil.debug("sendSyncOK c " + phone, TAG);
		}

		ZingApi.sendSyncOK(alertId, getApplicationContext(), phone, true);
	}

	/**
	 * The first call only records the time; afterwards a sweep runs at most every 300000 ms. It
	 * drops null entries, entries with neither timestamp, and entries whose _ts, or else
	 * _ts_local, is more than 1800000 ms old.
	 */
	private void cleanOldMap() {
		if(null != oldMsgMap) {
			long now = System.currentTimeMillis();
			befCleanOldIdTime = befCleanOldIdTime <= 0 ? now : befCleanOldIdTime;
			if ((now - befCleanOldIdTime) > 300000) {
				Iterator<Map.Entry<String, AlertInfo>> iterator = oldMsgMap.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, AlertInfo> item = iterator.next();
					String key = item.getKey();
					AlertInfo val = item.getValue();
					if(null == val) {
						iterator.remove();
					} else {

						if(val._ts > 0) {
							if(now - val._ts > klInternal * 10)
								iterator.remove();
						} else if (val._ts_local > 0){
							if(now - val._ts_local > klInternal * 10)
								iterator.remove();
						} else {
							iterator.remove();
						}
					}
				}

				befCleanOldIdTime = now;
			}
		}
	}

	/**
	 * Always stores the newest AlertInfo under its id. A server _ts counts as a repeat only if it
	 * equals the old one. Otherwise local times within 30 min count as a repeat: old _ts_local T
	 * and new T+20 min is a duplicate, while T+40 min is treated as new.
	 */
	private synchronized  boolean isOldMsg(AlertInfo alertInfo){
		if(null == oldMsgMap){
			oldMsgMap = new ConcurrentHashMap<>();
		}

		if(oldMsgMap.containsKey(alertInfo.alertId)) {
			AlertInfo alertInfoOld = oldMsgMap.get(alertInfo.alertId);
			oldMsgMap.put(alertInfo.alertId, alertInfo);

			if(null == alertInfoOld){
				return false;
			}

			if(alertInfo._ts > 0) {
				return alertInfo._ts == alertInfoOld._ts;
			} else if (alertInfo._ts_local > 0 && alertInfoOld._ts_local > 0){
				return (alertInfo._ts_local - alertInfoOld._ts_local) <= klInternal * 10;
			} else {
				return false;
			}
		} else {
			oldMsgMap.put(alertInfo.alertId, alertInfo);
			return false;
		}
	}

	/**
	 * Title and content fall back to the app name and "新消息". Only alerts with a title choose a
	 * sound: money reads the content aloud, silences the notification and copies status into
	 * tarType. WM_SHOP plays "shop" and queues a print job, but only when voiceTask exists. Rider
	 * types play their lower-cased tarType. Every non-duplicate is saved and notified.
	 */
	private void procNewMsg(AlertInfo alertInfo) throws Exception {
		boolean isSound = true;
		String title = getString(R.string.app_name), content = "新消息";
		if(!TextUtils.isEmpty(alertInfo.alertId)) {
			sendSyncOK(alertInfo.alertId);
			LogUtil.debug("procNewMsg " + LogUtil.toJson(alertInfo), TAG);

			if(!isOldMsg(alertInfo)) {
				if (!TextUtils.isEmpty(alertInfo.title)) {
					title = TextUtils.isEmpty(alertInfo.title) ? title : alertInfo.title;
					content = TextUtils.isEmpty(alertInfo.content) ? content : alertInfo.content;

					if("money".equals(alertInfo.status) && !TextUtils.isEmpty(content)) {
						//这个时候只要播放
						if(null != voiceTask && !TextUtils.isEmpty(content)) {
							voiceTask.playNum(content, false);
						}
						isSound = false;
						alertInfo.tarType = alertInfo.status;
					} else if("WM_SHOP".equals(alertInfo.tarType)) {
						if(null != voiceTask && !TextUtils.isEmpty(content)) {
							voiceTask.playNameVoice("shop");
							if(!TextUtils.isEmpty(alertInfo.tarId) && !TextUtils.isEmpty(alertInfo.pb)){
								PrinterUtilService.getInstance(this).addTask(alertInfo.tarId, "shop", alertInfo.pb);
							} else {
								LogUtil.error("procNewMsg null param 2 ", TAG);
							}
						} else {
							LogUtil.error("procNewMsg null param ", TAG);
						}
					} else if("wm_rider".equalsIgnoreCase(alertInfo.tarType)
							|| "wm_rider_cancel".equalsIgnoreCase(alertInfo.tarType)
							|| "wm_rider_timeout".equalsIgnoreCase(alertInfo.tarType)
							|| "wm_shop_cancel".equalsIgnoreCase(alertInfo.tarType)){
						if(null != voiceTask && !TextUtils.isEmpty(content)) {
							voiceTask.playNameVoice(alertInfo.tarType.toLowerCase());
						} else {
							LogUtil.error("procNewMsg null param 3 ", TAG);
						}
					}
				}

				LogUtil.debug("procNewMsg Notification " + phone, TAG);
				saveAlertInfo(alertInfo, getApplicationContext());
				getNotification().sendNotification(3, title, content, R.mipmap.ic_launcher, isSound);
			}
		} else {
			LogUtil.error("procNewMsg null alertId " + LogUtil.toJson(alertInfo), TAG);
		}
	}

	/**
	 * Static and synchronized, so saves from the receiver and the socket thread are serialised;
	 * null or an id-less alert clears the stored value.
	 */
	private static synchronized void saveAlertInfo(AlertInfo alertInfo, Context context){
		if(null == alertInfo || TextUtils.isEmpty(alertInfo.alertId)) {
			ZUtil.putString(context, "ALERT_KEY_BUSS_INFO", "");
		} else {
			String alertStr = JSONU.toJsonStr(alertInfo);
			if(!TextUtils.isEmpty(alertStr))
				ZUtil.putString(context, "ALERT_KEY_BUSS_INFO", alertStr);
		}
	}

	public static String getAlertInfo(Context context){
		return ZUtil.getString(context, "ALERT_KEY_BUSS_INFO");
	}

	/**
	 * Static, so the 10 s disconnect-sound window is shared by all instances in the process.
	 */
	public static long bef_acl_time = -1;
	/**
	 * 截取平台服务端返回的命令
	 *  @param msg 参数
	 * @return true 平台命令； false 不是
	 */

	public static boolean procALMsg(String msg) {
		if(msg.contains(APP_AL_CHECK)) {
			String[] msgArr = msg.split(":");
			if(null != msgArr && msgArr.length > 1) {
				String timeStr = msgArr[1];
				LogUtil.debug("procALMsg " + timeStr, TAG);
			}
			return true;
		} else {
			return false;
		}
	}


	//////////////////////不需要修改的函数//////////////////////////////
	public void stopWork(@Nullable Intent intent, int flags, int startId) {
	}

	/**
	 * True only while a CheckVueTask exists and reports itself running; checkVueTask and onStart
	 * use this to avoid duplicate workers.
	 */
	public boolean isWorkRunning() {
		return null != vueTask  && vueTask.isRunning();
	}

	public boolean checkVoiceTaskRunning() {
		return null != voiceTask  && voiceTask.isRunning();
	}

	public void onServiceKilled(Intent rootIntent) {
	}

	private void startRegisterReceiver() {
	}

	private void startUnRegisterReceiver() {
	}

	/**
	 * Each bind gets a binder for a new Messenger whose Handler uses the binding thread's Looper.
	 */
	public IBinder onBindService(final Intent intent,  final Void alwaysNull) {
		return (new Messenger(new Handler())).getBinder();
	}

	@Override
	@Nullable
	public IBinder onBind(Intent intent) {
		return onBindService(intent, null);
	}

	/**
	 * Any broadcast it receives stops the service and schedules process exit 3 s later through
	 * exit.
	 */
	class StopBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			stopService(null, 0, 0);
		}
	}

}
