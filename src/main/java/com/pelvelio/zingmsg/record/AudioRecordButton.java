/*
 * Makes a push-to-talk button drive a Recorder. A long press calls rStart, and each touch event
 * then sets the Recorder's touch flag and moves the button between normal, recording and
 * want-to-cancel looks. Lifting the finger ends the take as too short, accepted or cancelled,
 * chosen by the elapsed time and the current state. The button passes itself to the Recorder as
 * both the audio stage listener and rBtn, so wellPrepared forwards the prepared signal and rReset
 * can put the button back to STATE_NORMAL.
 */
package com.pelvelio.zingmsg.record;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.pelvelio.zingmsg.R;
import com.pelvelio.zingmsg.log.LogUtil;

public class AudioRecordButton extends Button implements AudioManager.AudioStageListener {

	public static final String TAG = "AudioRecBtn";

	/**
	 * Extra pixels above and below the button that still count as inside before a move turns into
	 * a cancel.
	 */
	public static final int DISTANCE_Y_CANCEL = 50;

	/**
	 * 初始化状态
	 */
	public static final int STATE_NORMAL = 1;

	/**
	 * 录音状态
	 */
	public static final int STATE_RECORDING = 2;

	/**
	 * 取消状态
	 */
	public static final int STATE_WANT_TO_CANCEL = 3;
	/**
	 * 当前按钮的状态
	 */
	public int mCurrentState = STATE_NORMAL;

	private Recorder recorder;

	private Recorder.AudioFinishRecorderListener mListener;

	public AudioRecordButton(Context context, AttributeSet attrs, String cookie) {
		super(context, attrs);
		// The Recorder runs in app mode, so it starts only while a finger is down.
		recorder = new Recorder(getContext(),Recorder.RECORD_MODE_APP,this,this,cookie);

		setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				recorder.rStart();
				// Returning false leaves the long press unconsumed by this listener.
				return false;
			}
		});
	}

	public AudioRecordButton(Context context) {
		// Builds the button with no attributes and a null cookie.
		this(context, null, null);
	}

	/**
	 *  录音完成后的回调
	 */
	public void setAudioFinishRecorderListener(Recorder.AudioFinishRecorderListener listener) {
		mListener = listener;
		// Kept here and handed to the Recorder, which is what calls it.
		recorder.setAudioFinishRecorderListener(listener);
	}

	/**
	 * 准备完毕
	 */
	@Override
	public void wellPrepared() {
		// A delay of -1 makes the Recorder post the prepared message at once rather than delayed.
		recorder.sendRecordMsg(Recorder.MSG_AUDIO_PREPARED, -1);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// 获得触摸坐标
		int x = (int) event.getX();
		int y = (int) event.getY();
		LogUtil.debug("onTouchEvent " + action, TAG);
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// The touch flag must be set before preparation finishes, or the Recorder's
				// prepared handler will not start the take.
				recorder.setIsTouch(true);
				changeState(STATE_RECORDING);
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves only change state once the prepared message has set isRecording.
				if (recorder.isRecording()) {
					// 根据x,y的坐标，判断是否滑出按钮范围
					if (wantToCancel(x, y)) {
						changeState(STATE_WANT_TO_CANCEL);
					} else {
						changeState(STATE_RECORDING);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				recorder.setIsTouch(false);
				// Without a long press rStart never ran, so there is nothing to end; only the
				// state is reset.
				if (!recorder.isBeginRecord()) {
					recorder.rReset();
					return super.onTouchEvent(event);
				}
				// A take under 0.6 s, or one never prepared, is treated as too short; for example
				// 0.5 s goes to rTooShort.
				if (!recorder.isRecording() || recorder.getRTime() < 0.6f) {
					recorder.rTooShort();
				} else if (mCurrentState == STATE_RECORDING) { //正常录制结束
					recorder.rEndOK();
				} else if (mCurrentState == STATE_WANT_TO_CANCEL) {
					recorder.rCancel();
				}
				// Whatever branch ran, the flags are cleared and the button returns to its normal
				// look.
				recorder.setIsRecording(false);
				recorder.rReset();
				break;

			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture only clears the touch flag and resets state and look.
				recorder.setIsTouch(false);
				recorder.rReset();
				break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 判断滑动坐标是否超出按钮范围（上下各多留五十个像素），设置取消
	 */
	private boolean wantToCancel(int x, int y) {
		// 超过按钮的宽度
		if (x < 0 || x > getWidth()) {
			return true;
		}
		// 超过按钮的高度
		if (y < -DISTANCE_Y_CANCEL || y > getHeight() + DISTANCE_Y_CANCEL) {
			return true;
		}
		return false;
	}

	public void changeState(int state) {

		// Repeated moves in the same state change nothing, so the dialog is not refreshed on every
		// event.
		if (mCurrentState != state) {
			mCurrentState = state;

			switch (mCurrentState) {
				case STATE_NORMAL:
					setBackgroundResource(R.drawable.button_recordnormal);
					setText(R.string.normal);

					break;
				case STATE_RECORDING:
					setBackgroundResource(R.drawable.button_recording);
					setText(R.string.recording);
					// The recording dialog is shown only once the take has really begun.
					if(recorder.isRecording()) {
						recorder.recordingDlg();
					}
					break;
				case STATE_WANT_TO_CANCEL:
					setBackgroundResource(R.drawable.button_recording);
					setText(R.string.want_to_cancle);
					recorder.wantToCancelDlg();
					break;
			}
		}
	}

	@Override
	public boolean onPreDraw() {
		// The other stage-listener callback; it always returns false.
		return false;
	}


}
