/*
 * Runs one voice-recording session from start to upload. rStart sets isBeginRecord and prepares
 * the AudioManager; its prepared callback posts MSG_AUDIO_PREPARED to mhandler, which, if a finger
 * is down or the mode is RECORD_MODE_WX_INTERFACE, shows the dialog, sets isRecording and starts a
 * timing thread. That thread adds 0.1 s to rTime every 100 ms and posts MSG_OVERTIME_SEND at 60 s.
 * rEndOK uploads the file with OkHttp, and recordStrCallback reports the result to
 * AudioFinishRecorderListener.onRFinished; errors go through recordHandler (code -4 or overtime)
 * and also end in onRFinished with a retInfo entry. isRecording and rTime are volatile because the
 * timing thread shares them with the caller's thread.
 */
package com.pelvelio.zingmsg.record;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.pelvelio.zingmsg.exception.RetInfoMsg;
import com.pelvelio.zingmsg.http.OkHttpUtils;
import com.pelvelio.zingmsg.http.callback.StringCallback;
import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.tools.Constants;
import com.pelvelio.zingmsg.tools.FileHub;
import com.pelvelio.zingmsg.tools.JSONU;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;

import org.apache.commons.lang3.StringUtils;

public class Recorder {

	public static final String TAG = "Recorder";
	public static final int RECORD_MODE_WX_INTERFACE =1;
	public Context context;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the Recorder, so these
	 * messages are handled there.
	 */
	public final RecHandler mhandler = new RecHandler(this);
	public static final int RECORD_MODE_APP = 2;

	public AudioRecordButton rBtn;

	public int mode;


	/**
	 * Holds the Recorder weakly so that queued delayed messages do not keep it alive; a cleared
	 * reference makes every message a no-op.
	 */
	private static class RecHandler extends Handler {

		private WeakReference<Recorder> recorder;

		public RecHandler(Recorder recorder) {
			this.recorder = new WeakReference<>(recorder);
		}

		@Override
		public void handleMessage(Message msg) {
			Recorder recorder = this.recorder.get();
			try {
				if (recorder != null) {
					switch (msg.what) {
						case Recorder.MSG_AUDIO_PREPARED:
							// AudioManager准备完成，显示Dialog，开启计时线程
							if (recorder.isTouch()) {
								recorder.rTime = 0;
								if(recorder.mode != Recorder.RECORD_MODE_WX_INTERFACE) {
									recorder.mDialogManager.showRecordingDialog();
								}
								recorder.isRecording = true;
								// A new timing thread starts for each prepared take and runs until
								// isRecording turns false.
								new Thread(recorder.mGetVoiceLevelRunnable).start();
							}
							break;
						case Recorder.MSG_VOICE_CHANGE:
							recorder.mDialogManager.updateVoiceLevel(recorder.mAudioManager.getVoiceLevel(3));
							break;
						case Recorder.MSG_DIALOG_DIMISS:
							recorder.isRecording = false;
							recorder.mDialogManager.dimissDialog();
							break;
						case Recorder.MSG_OVERTIME_SEND:
							recorder.mDialogManager.tooLong();
							// The too-long notice stays up until MSG_DIALOG_DIMISS arrives 1300 ms
							// later.
							recorder.sendRecordMsg(Recorder.MSG_DIALOG_DIMISS,1300);
							if (recorder.mListener != null) {
								String aPath = recorder.mAudioManager.getCurrentFilePath();
								File file = new File(aPath);
								// Both branches send MSG_OVERTIME_SEND, so recordHandler releases
								// the audio and reports -15140.
								if (FileHub.isFileExists(file)) {
									recorder.recordHandler.sendEmptyMessage(Recorder.MSG_OVERTIME_SEND);
								} else {
									recorder.recordHandler.sendEmptyMessage(Recorder.MSG_OVERTIME_SEND);
								}
							}
							recorder.rReset();
							break;
						case Recorder.MSG_DIALOG_DIMISS_IS_RECORDING:
							// Posted by rStart when a session is already active; the listener gets
							// MEDIA_RET -15110 with zero seconds and an empty path.
							Map retMap = new HashMap();
							retMap.put("retInfo",RetInfoMsg.MEDIA_RET.getReadOnly(-15110));
							recorder.mListener.onRFinished(0f,"",retMap);
							break;
					}
				}
			} catch (Exception e) {
				LogUtil.error(e, TAG);
			}
		}
	}

	/**
	 * Maximum take length in seconds.
	 */
	public static final int OVERTIME = 60;
	/**
	 * 是否已开始录音
	 */
	public boolean isBeginRecord;
	public AudioFinishRecorderListener mListener;
	public AudioManager mAudioManager;
	public DialogManager mDialogManager;

	public static final int MSG_AUDIO_PREPARED = 110;
	public static final int MSG_VOICE_CHANGE = 111;
	public static final int MSG_DIALOG_DIMISS = 112;
	public static final int MSG_OVERTIME_SEND = 113;
	public static final int MSG_DIALOG_DIMISS_IS_RECORDING = 114;

	public boolean isTouch = false;//onTouchEvent 手指是否按下

	public volatile float rTime = 0;//录制时间

	public String saveDir = FileHub.VOICE_DIR;

	// 录音计时，超时后发送超时消息
	private Runnable mGetVoiceLevelRunnable = new Runnable() {
		@Override
		public void run() {
			// The loop stops once reset, dismissal or overtime clears isRecording. After about 600
			// ticks rTime reaches 60.
			while (isRecording) {
				try {
					Thread.sleep(100);
					rTime += 0.1f;
					if (rTime >= OVERTIME && isRecording) {
						// Clamped so the reported length never goes above 60.
						rTime = OVERTIME;
						LogUtil.error(" MSG_OVERTIME_SEND ", TAG);
						mhandler.sendEmptyMessage(MSG_OVERTIME_SEND);
						// Clearing the flag ends the loop, so the overtime message is sent only
						// once.
						isRecording = false;
					}
				} catch (InterruptedException e) {
					LogUtil.error(e, TAG);
				}
			}
		}
	};

	public Recorder(Context context, int mode,AudioManager.AudioStageListener audioStageListener,AudioRecordButton rBtn,String cookie) {
		this.context = context;
		this.mode = mode;
		this.rBtn = rBtn;
		this.cookie = cookie;
		try {
			mDialogManager = new DialogManager(this.context);
			mAudioManager = AudioManager.getInstance(FileHub.VOICE_DIR);
			mAudioManager.setOnAudioStageListener(audioStageListener);
			// The AudioManager reports errors such as code -4 through recordHandler. A failure in
			// this setup is only logged, leaving later calls to face null managers.
			mAudioManager.setHandle(recordHandler);
		} catch (Exception e) {
			LogUtil.error(e, TAG);
		}
	}

	public void setAudioFinishRecorderListener(AudioFinishRecorderListener listener) {
		mListener = listener;
	}

	public String cbId = null;
	public String jsPara = null;
	public Map jsParaMap = null;
	public String cookie = null;
	public boolean recordStoped = false;

	/**
	 * Throws on what Json2Map rejects. An isAlert value is replaced by its toString so it enters
	 * the upload params as text.
	 */
	public void setJsParam(String aJsPara,String aCbId) throws Exception {
		jsPara = aJsPara;
		cbId = aCbId;
		jsParaMap = (Map) JSONU.Json2Map(jsPara,null);
		if(jsParaMap.containsKey("isAlert")) {
			jsParaMap.put("isAlert", jsParaMap.get("isAlert").toString());
		}
	}

	public void setIsTouch(boolean aTouch) {
		isTouch = aTouch;
	}

	public boolean isTouch() {
		// RECORD_MODE_WX_INTERFACE always counts as touched, so preparation goes ahead without a
		// finger.
		return isTouch || mode == RECORD_MODE_WX_INTERFACE;
	}

	public boolean isBeginRecord() {
		return isBeginRecord;
	}

	public void setIsRecording(boolean aRecording) {
		isRecording = aRecording;
	}

	public boolean isRecording() {
		return isRecording;
	}

	public float getRTime() {
		return rTime;
	}

	public volatile boolean isRecording = false;// 是否正在录音

	/**
	 * A delay of zero or less posts at once.
	 */
	public void sendRecordMsg(int aCode,long delayMS) {
		if(delayMS > 0) {
			mhandler.sendEmptyMessageDelayed(aCode, delayMS);
		} else {
			mhandler.sendEmptyMessage(aCode);
		}
	}

	/**
	 * Goes to recordHandler, which handles -4 and MSG_OVERTIME_SEND.
	 */
	public void sendHandlerMsg(int aCode) {
		recordHandler.sendEmptyMessage(aCode);
	}

	public void rStart() {
		try {
			LogUtil.debug("rStart begin isRecording:"+isRecording + " isBeginRecord:"+isBeginRecord, TAG);
			// mListener must be set before this; if it is null, the call throws, the error is
			// logged and isBeginRecord stays false. A second start during a session is answered
			// with MSG_DIALOG_DIMISS_IS_RECORDING.
			if (!isRecording && !isBeginRecord) {
				mAudioManager.setVocDir(saveDir);
				mListener.onRStart();
				isBeginRecord = true;
				// isBeginRecord is set before prepareAudio, so a start during preparation already
				// takes the else branch.
				mAudioManager.prepareAudio();
			} else {
				sendRecordMsg(Recorder.MSG_DIALOG_DIMISS_IS_RECORDING,-1);
			}
		} catch (Exception ie) {
			LogUtil.error(ie, TAG);
		}
	}

	/**
	 * Returns true only when an active or preparing session was released.
	 */
	public boolean rChangePage() {
		try {
			LogUtil.debug("rChangePage isRecording:"+isRecording + " isBeginRecord:"+isBeginRecord, TAG);
			if(isRecording || isBeginRecord) {
				rRelease();
				return true;
			}
		}catch (Exception e) {
			LogUtil.error(e, TAG);
		}
		return false;
	}

	/**
	 * Does not touch the audio itself; rRelease and rCancel cancel it first. Because it clears
	 * cbId and jsParaMap, file2Serv copies them into the request and callback before the button's
	 * rReset follows rEndOK.
	 */
	public void rReset() {
		LogUtil.debug("rReset", TAG);
		this.isRecording = false;
		this.isBeginRecord = false;
		this.rTime = 0;
		rResetParam();
		if(rBtn != null) {
			rBtn.changeState(AudioRecordButton.STATE_NORMAL);
		}
	}

	public void rResetParam() {
		jsPara = null;
		cbId = null;
		jsParaMap = null;
	}

	/**
	 * Field initializers run before the constructor body, so setHandle in the constructor gets
	 * this handler, not null.
	 */
	private Handler recordHandler = new RecordHandler(this);

	private static class RecordHandler extends Handler {

		private final WeakReference<Recorder> rec;

		public RecordHandler(Recorder tarRec) {
			rec = new WeakReference<>(tarRec);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				Recorder rTmp = rec.get();
				if (rTmp != null) {
					switch (msg.what) {
						// Error path: shows a fixed toast, closes the dialog, releases the audio
						// and reports SYS_RET -1 with zero seconds.
						case -4:
							Toast.makeText(rTmp.context, "\u5f55\u97f3\u6743\u9650\u88ab\u5c4f\u853d\u6216\u8005\u5f55\u97f3\u8bbe\u5907\u635f\u574f\uff01\n\u8bf7\u5728\u8bbe\u7f6e\u4e2d\u68c0\u67e5\u662f\u5426\u5f00\u542f\u6743\u9650\uff01",
									Toast.LENGTH_SHORT).show();

							rTmp.mDialogManager.dimissDialog();
							rTmp.rRelease();
							Map retMap2 = new HashMap();
							retMap2.put("retInfo",RetInfoMsg.SYS_RET.getReadOnly(-1));
							rTmp.mListener.onRFinished(0f,"",retMap2);
							break;
						// Overtime path: releases the take and reports MEDIA_RET -15140 with zero
						// seconds and an empty path.
						case Recorder.MSG_OVERTIME_SEND:
							rTmp.mDialogManager.dimissDialog();
							rTmp.rRelease();
							Map retMap = new HashMap();
							retMap.put("retInfo",RetInfoMsg.MEDIA_RET.getReadOnly(-15140));
							rTmp.mListener.onRFinished(0f,"",retMap);
							break;
					}
				} else {
					LogUtil.error("Exception RecordHandler null rec", TAG);
				}
			} catch (Exception e) {
				LogUtil.error(e, TAG);
			}
		}
	}

	public void rTooShort() {
		mDialogManager.tooShort();
		mAudioManager.cancel();
		rReset();
		// The too-short report (MEDIA_RET -15120) is posted to the main thread, and the dialog
		// closes 1300 ms later.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Map retMap = new HashMap();
				retMap.put("retInfo",RetInfoMsg.MEDIA_RET.getReadOnly(-15120));
				mListener.onRFinished(0f,"",retMap);
			}
		});
		sendRecordMsg(MSG_DIALOG_DIMISS, 1300);
	}

	/**
	 * Created with the main looper whatever thread builds the Recorder.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper()); //得到主线程的handler

	public void rCancel() {
		mAudioManager.cancel();
		mDialogManager.dimissDialog();
		rReset();
	}

	public void rEndOK() {
		try {
			LogUtil.debug("rEndOK isRecording:"+isRecording + " isBeginRecord:"+isBeginRecord+" cbId:"+cbId, TAG);
			if (isRecording || isBeginRecord) {
				// The same 0.6 s floor as the button, checked again for callers that do not go
				// through it.
				if (getRTime() < 0.6f) {
					rTooShort();
				} else {
					mDialogManager.dimissDialog();
					// The audio is released before its file path is read and uploaded.
					mAudioManager.release();
					if (mListener != null) {
						// Rounds half up to one decimal; 4.07 s is reported as 4.1.
						float fTime = new BigDecimal(rTime).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
						String aPath = mAudioManager.getCurrentFilePath();
						File file = new File(aPath);
						if (FileHub.isFileExists(file)) {
							// 上传服务器
							file2Serv(file, aPath, fTime);
						} else {
							LogUtil.error("Exception rEndOK mListener null ", TAG);
							// A missing file is reported as the -4 error.
							sendHandlerMsg(-4);
						}
					} else {
						sendHandlerMsg(-4);
					}
				}
			}
		} catch (Exception e) {
			LogUtil.error(e, TAG);
		}
	}

	/**
	 * Cancels the audio, then resets every flag, the time and the page params.
	 */
	public void rRelease() {
		mAudioManager.cancel();
		rReset();
	}

	public void recordingDlg() {
		mDialogManager.recording();
	}

	public void wantToCancelDlg() {
		mDialogManager.wantToCancel();
	}

	public interface AudioFinishRecorderListener {
		void onRFinished(float seconds, String filePath,Map map);
		void onRStart();
	}

	/**
	 * Inner class, so its results go to the outer mListener; file2Serv fills time, path and
	 * callbackId before the request runs.
	 */
	public class recordStrCallback extends StringCallback {

		public float time = 0;
		public String path;
		public String callbackId;

		public recordStrCallback() {}

		@Override
		public void onBefore(Request request,int aCode) {}

		@Override
		public void onAfter(int aCode) {}

		@Override
		public void onError(Call call, Exception e, int id) {
			LogUtil.error(e,TAG);
			// A failed upload ends the recording too, and the listener gets SYS_RET -1.
			rRelease();
			Map retMap = new HashMap();
			retMap.put("retInfo",RetInfoMsg.SYS_RET.getReadOnly(-1));
			mListener.onRFinished(time,path,retMap);
		}

		@Override
		public void onResponse(String response, int id) {
			Map map = null;
			LogUtil.debug("recordStrCallback onResponse complete " + response,TAG);
			try {
				// The take is released before the result is built. With an empty response dataMap
				// holds only isApp and no isSuccess; a reply Json2Map cannot map gives isSuccess
				// false.
				rRelease();
				Map dataMap = new HashMap();
				dataMap.put("isApp","true");
				if(StringUtils.isNotEmpty(response)) {
					Map resMap   = (Map) JSONU.Json2Map(response,null);
					if(resMap != null) {
						dataMap.put("isSuccess",true);
						dataMap.put("data",resMap);
					} else {
						dataMap.put("isSuccess",false);
					}
				}
				Map retMap = new HashMap();
				retMap.put("callbackId",callbackId);
				// The reply carries the page's callbackId and the data map passed through JSON and
				// json2pb.
				retMap.put("ret",JSONU.json2pb(JSONU.toJsonStr(dataMap)));
				map = retMap;
			} catch (Exception e) {
				LogUtil.error(e,TAG);
			}
			// Any failure above leaves map null, and SYS_RET -1 is reported instead.
			if(map == null) {
				Map retMap = new HashMap();
				retMap.put("retInfo",RetInfoMsg.SYS_RET.getReadOnly(-1));
				map = retMap;
			}
			mListener.onRFinished(time,path,map);
		}

		@Override
		public void inProgress(float progress, long total, int id) {

		}
	}

	public void file2Serv(File file,String aPath,float fTime) {
		LogUtil.debug(fTime + " file2Serv " + aPath,TAG);
		try {
			// The _t timestamp makes each upload URL distinct.
			String url = Constants.FILE_UPLOAD_URL+"?_t="+System.currentTimeMillis();
			Map<String, String> params = new HashMap<>();
			// fileName is the full local path of the recording.
			params.put("fileName", aPath);
			params.put("isApp","true");
			// jsParaMap is null when setJsParam was not called (the button's app mode) or after
			// rReset; the upload then goes without the page's params.
			if (jsParaMap != null) {
				params.putAll(jsParaMap);
			}
			// The callback takes copies of path, time and cbId now, since a later rReset clears
			// cbId.
			recordStrCallback recordCB = new recordStrCallback();
			recordCB.path = aPath;
			recordCB.time = fTime;
			recordCB.callbackId = cbId;
			OkHttpUtils.post()
					.addFile("file", aPath, file)
					.url(url)
					.params(params)
					.build()
					.execute(recordCB);
		} catch (Exception e) {
			LogUtil.error(e,TAG);
			// A failure building or sending the request is reported as the -4 error.
			recordHandler.sendEmptyMessage(-4);
		}
	}

	public void setSaveDir(String dir) {
		// Applied at the next rStart through setVocDir.
		this.saveDir = dir;
	}

}
