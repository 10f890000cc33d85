package com.pelvelio.zingmsg.record;

import android.media.MediaRecorder;
import android.os.Handler;

import com.pelvelio.zingmsg.log.LogUtil;

import java.io.File;
import java.util.UUID;

/**
 * The microphone side of {@link Recorder}: one MediaRecorder writing an AMR file into the voice
 * folder. A failure to start is reported to the handler given by {@link #setHandle} as code -4.
 */
public class AudioManager {

	public static final String TAG = "AudioManager";

	private static volatile AudioManager mInstance;

	private MediaRecorder mMediaRecorder;
	private String mDir;
	private String mCurrentFilePath;
	private AudioStageListener mListener;
	private Handler mHandler;

	/**
	 * Told once the recorder has started.
	 */
	public interface AudioStageListener {
		void wellPrepared();
	}

	private AudioManager(String dir) {
		mDir = dir;
	}

	/**
	 * Double-checked locking on a volatile field. Only the first call's dir is used; later calls
	 * ignore theirs, so change the folder with setVocDir.
	 */
	public static AudioManager getInstance(String dir) {
		if (mInstance == null) {
			synchronized (AudioManager.class) {
				if (mInstance == null) {
					mInstance = new AudioManager(dir);
				}
			}
		}
		return mInstance;
	}

	public void setOnAudioStageListener(AudioStageListener listener) {
		mListener = listener;
	}

	public void setHandle(Handler handler) {
		mHandler = handler;
	}

	public void setVocDir(String dir) {
		mDir = dir;
	}

	public void prepareAudio() {
		try {
			File dir = new File(mDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// A random UUID name keeps recordings from overwriting each other.
			File file = new File(dir, UUID.randomUUID().toString() + ".amr");
			// The file exists from the start; the recorder writes into it.
			file.createNewFile();
			mCurrentFilePath = file.getAbsolutePath();

			mMediaRecorder = new MediaRecorder();
			// MediaRecorder needs this order: source, format, encoder, output file, prepare,
			// start. Out of order it throws IllegalStateException.
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mMediaRecorder.setOutputFile(mCurrentFilePath);
			mMediaRecorder.prepare();
			mMediaRecorder.start();
			LogUtil.debug("prepareAudio " + mCurrentFilePath, TAG);
			if (mListener != null) {
				mListener.wellPrepared();
			}
		} catch (Exception e) {
			// mCurrentFilePath still names the created file, so cancel() can delete it after a
			// failed start.
			LogUtil.error(e, TAG);
			freeRecorder();
			if (mHandler != null) {
				mHandler.sendEmptyMessage(-4);
			}
		}
	}

	/**
	 * The loudness since the last call, from 1 up to maxLevel.
	 */
	public int getVoiceLevel(int maxLevel) {
		if (mMediaRecorder != null) {
			try {
				// getMaxAmplitude gives the peak since the last call, 0..32767. Multiplying first
				// keeps integer precision: maxLevel 7 with amplitude 16384 gives 7*16384/32768+1 =
				// 4, and the top is 7.
				return maxLevel * mMediaRecorder.getMaxAmplitude() / 32768 + 1;
			} catch (Exception e) {
				LogUtil.error(e, TAG);
			}
		}
		return 1;
	}

	public String getCurrentFilePath() {
		return mCurrentFilePath;
	}

	/**
	 * Stops the recording and keeps the file.
	 */
	public void release() {
		if (mMediaRecorder != null) {
			try {
				// stop throws when nothing was recorded yet. The error is logged and the recorder
				// is still freed.
				mMediaRecorder.stop();
			} catch (Exception e) {
				LogUtil.error(e, TAG);
			}
			freeRecorder();
		}
	}

	/**
	 * Stops the recording and deletes its file.
	 */
	public void cancel() {
		// Stops the recorder first so it no longer writes the file being deleted.
		release();
		if (mCurrentFilePath != null) {
			new File(mCurrentFilePath).delete();
			mCurrentFilePath = null;
		}
	}

	private void freeRecorder() {
		if (mMediaRecorder != null) {
			mMediaRecorder.release();
			// Nulling the field makes later release or cancel calls do nothing.
			mMediaRecorder = null;
		}
	}
}
