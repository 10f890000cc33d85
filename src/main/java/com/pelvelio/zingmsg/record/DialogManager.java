/*
 * Builds the recorder dialog from its layout and keeps its icon, level image and label so later
 * calls can switch it between states. recording, wantToCancel, tooShort and tooLong each set all
 * three views through show, while updateVoiceLevel only swaps the level image. All of these do
 * nothing unless the dialog is showing, and dimissDialog drops the dialog, so showRecordingDialog
 * must run again before any view changes.
 */
package com.pelvelio.zingmsg.record;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvelio.zingmsg.R;
import com.pelvelio.zingmsg.log.LogUtil;

/**
 * The dialog shown while the record button is held. Every call but showRecordingDialog only
 * changes a dialog that is showing.
 */
public class DialogManager {

	public static final String TAG = "DialogManager";

	private final Context mContext;
	private Dialog mDialog;
	private ImageView mIcon;
	private ImageView mVoice;
	private TextView mLabel;

	public DialogManager(Context context) {
		mContext = context;
	}

	public void showRecordingDialog() {
		// A failure while building or showing is only logged; mDialog may then be set but not
		// showing, so every later call stays a no-op.
		try {
			mDialog = new Dialog(mContext, R.style.RecorderDialog);
			mDialog.setContentView(R.layout.dialog_recorder);
			mIcon = mDialog.findViewById(R.id.recorder_dialog_icon);
			mVoice = mDialog.findViewById(R.id.recorder_dialog_voice);
			mLabel = mDialog.findViewById(R.id.recorder_dialog_label);
			mDialog.show();
		} catch (Exception e) {
			LogUtil.error(e, TAG);
		}
	}

	private boolean isShowing() {
		return mDialog != null && mDialog.isShowing();
	}

	private void show(int iconId, boolean withVoice, int labelId) {
		if (isShowing()) {
			mIcon.setImageResource(iconId);
			// The level image is hidden in every state but recording, so updateVoiceLevel then
			// changes a hidden view.
			mVoice.setVisibility(withVoice ? View.VISIBLE : View.GONE);
			mLabel.setText(labelId);
		}
	}

	public void recording() {
		show(R.drawable.recorder_mic, true, R.string.record_slide_up);
	}

	public void wantToCancel() {
		show(R.drawable.recorder_cancel, false, R.string.want_to_cancle);
	}

	public void tooShort() {
		show(R.drawable.recorder_too_short, false, R.string.record_too_short);
	}

	public void tooLong() {
		show(R.drawable.recorder_too_short, false, R.string.record_too_long);
	}

	/**
	 * level 1 to 3, as AudioManager.getVoiceLevel(3) gives it.
	 */
	public void updateVoiceLevel(int level) {
		if (isShowing()) {
			// A level of 3 or more takes the top image; 2 takes the middle one; 1, 0 and negatives
			// all take the first.
			int resId = level >= 3 ? R.drawable.recorder_level_3
					: level == 2 ? R.drawable.recorder_level_2 : R.drawable.recorder_level_1;
			mVoice.setImageResource(resId);
		}
	}

	public void dimissDialog() {
		if (isShowing()) {
			mDialog.dismiss();
		}
		// Cleared even when nothing was showing, so isShowing stays false until the next
		// showRecordingDialog.
		mDialog = null;
	}
}
