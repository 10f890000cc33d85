/*
 * Keeps one static MediaPlayer for streamed recordings and moves it through its states under the
 * class lock. playSound creates the player with its listeners on first use, or resets the existing
 * one, then sets the URL and prepares asynchronously, so playback begins in onPrepared rather than
 * in the call. pause and resume only act in the matching state. release frees the player, so the
 * next playSound builds a new one.
 */
package com.pelvelio.zingmsg.tools;

import android.media.MediaPlayer;

import com.pelvelio.zingmsg.log.LogUtil;

/**
 * Plays one recording at a time from its URL (the page's playR/pauseR/resumeR). isPause is true
 * only between a pause and the next resume or play.
 */
public class MediaHelper {

    public static final String TAG = "MediaHelper";

    private static MediaPlayer mPlayer;

    public static boolean isPause = false;

    public static synchronized void playSound(String url) {
        // A new sound clears any earlier pause, so a resume before it is prepared does nothing.
        isPause = false;
        try {
            if (mPlayer == null) {
                mPlayer = new MediaPlayer();
                mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        LogUtil.error("playSound error " + what + " " + extra, TAG);
                        // Resetting returns the player to idle so the next playSound can set a
                        // source; returning true keeps onCompletion from also running.
                        mp.reset();
                        return true;
                    }
                });
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        isPause = false;
                    }
                });
            } else {
                // setDataSource needs the idle state, which reset restores.
                mPlayer.reset();
            }
            mPlayer.setDataSource(url);
            mPlayer.prepareAsync();
            LogUtil.debug("playSound " + url, TAG);
        } catch (Exception e) {
            LogUtil.error(e, TAG);
            mPlayer.reset();
        }
    }

    public static synchronized void pause() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
            isPause = true;
        }
    }

    public static synchronized void resume() {
        if (mPlayer != null && isPause) {
            mPlayer.start();
            isPause = false;
        }
    }

    public static synchronized boolean isPlaying() {
        try {
            // isPlaying can throw IllegalStateException in some player states; that counts as not
            // playing.
            return mPlayer != null && mPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public static synchronized void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        isPause = false;
    }
}
