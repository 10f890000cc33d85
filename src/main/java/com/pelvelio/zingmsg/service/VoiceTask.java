/*
 * Keeps a looping ring sound playing while its loop runs, checking about every 5 seconds and
 * restarting the sound unless it was paused less than 15 seconds ago. playNum and playNameVoice
 * pause the ring, which starts that back-off, and hand their text to VoicePlay together with this
 * task. Player calls are synchronized on the task. When run exits for any reason the player is
 * released. Unlike in NAAlertTask, the run flag belongs to each instance.
 */
package com.pelvelio.zingmsg.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.pelvelio.zingmsg.R;
import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.record.playpay.VoicePlay;

import java.lang.ref.WeakReference;

import org.apache.commons.lang3.StringUtils;

public class VoiceTask implements Runnable {
    private static final String TAG = "VoiceTask";
    private WeakReference<Context> mctx;

    /**
     * Time of the last pause in milliseconds, or -1 when no back-off applies.
     */
    private long stopTime;

    private MediaPlayer mMediaPlayer;
    private AudioManager am = null;

    public boolean flag = true;

    public VoiceTask(Context ctx) {
        if(ctx != null) mctx = new WeakReference<Context>(ctx);
        stopTime = -1;
    }

    public Context getCtx() {
        if(mctx != null) {
            Context tctx = mctx.get();
            if(tctx != null) return tctx;
        }
        return null;
    }

    synchronized public void checkVoice() {
        if (mMediaPlayer == null) {
            mMediaPlayer = MediaPlayer.create(getCtx(), R.raw.ring);
            // Left channel at full volume, right channel silent.
            mMediaPlayer.setVolume(1, 0);
            mMediaPlayer.setLooping(true);
        }
        if(am == null) {
            Context ctx =getCtx();
            if(ctx != null) {
                am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                LogUtil.debug("checkVoice am", TAG);
            }
        }
        if(mMediaPlayer != null && mMediaPlayer.isPlaying() == false) {
            // Example: paused at 0 s, checks at about 5, 10 and 15 s leave it paused because the
            // gap must exceed 15000 ms, and the next check restarts it.
            if(stopTime < 0 || (System.currentTimeMillis() - stopTime) > 15 * 1000) {
                LogUtil.debug("startPlayMusic", TAG);
                startPlayMusic();
                LogUtil.debug("startPlayMusic end", TAG);
            }
        }
    }

    synchronized public void startPlayMusic() {
        mMediaPlayer.start();
        stopTime = -1;
    }

    synchronized public void stopPlayMusic() {
       if(mMediaPlayer != null) {
           // Recorded only when a player exists, so a stop before the first check sets no
           // back-off.
           stopTime = System.currentTimeMillis();
           LogUtil.debug("stopPlayMusic", TAG);
           mMediaPlayer.pause();
       }
    }

    synchronized public void playNum(String money, boolean onlyNum) {
        if(StringUtils.isNotEmpty(money)) {
            stopPlayMusic();
            VoicePlay.with(getCtx(), this).play(money, onlyNum);
        }
    }
    synchronized public void playNameVoice(String voiceName) {

        if(StringUtils.isNotEmpty(voiceName)) {
            stopPlayMusic();
            VoicePlay.with(getCtx(), this).playNameVoice(voiceName);
        }
    }

    @Override
    public void run() {
       try {
           LogUtil.debug(" voice task starting...", TAG);
           int errCnt = 0;
           int tstCnt = 0;
           while (isRunning()) {
               Context ctx = getCtx();
               if(ctx != null) {
                   checkVoice();
                   try {
                       Thread.sleep(5 * 1000);
                   } catch (InterruptedException e) {
                       LogUtil.error(e, TAG);
                   }
                   // errCnt counts consecutive checks that found the player silent, logging from
                   // the second in a row, and wraps to 0 once it passes 1001.
                   if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                       errCnt = 0;
                   } else {
                       if (errCnt > 0) {
                           LogUtil.error("voice task err cnt " + (errCnt + 1), TAG);
                       }
                       errCnt += 1;
                       if (errCnt > 1001) errCnt = 0;
                   }
                   tstCnt += 1;
                   // Heartbeat log every 101 passes, about every 8.5 minutes at 5 s per pass.
                   if(tstCnt > 100) {
                       tstCnt = 0;
                       LogUtil.debug(" voice task is running...", TAG);
                   }
               } else {
                   LogUtil.debug(" ctx is null loop ", TAG);
                   stopRunning();
               }
           }
       } finally {
           // Clears the flag even when the loop exits by an exception.
           stopRunning();
           // Locked so a concurrent synchronized play call cannot touch the player while it is
           // released; nulling it makes a later checkVoice create a new one.
           synchronized (this) {
               if(mMediaPlayer != null) {
                   mMediaPlayer.release();
                   mMediaPlayer = null;
               }
           }
       }
    }

    public synchronized boolean isRunning() {
        return flag;
    }

    public synchronized void stopRunning() {
        flag = false;
    }

}
