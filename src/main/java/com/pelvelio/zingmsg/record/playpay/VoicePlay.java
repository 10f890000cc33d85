/*
 * Turns an amount string or an alert name into a list of raw sound ids and plays them one after
 * another through a single MediaPlayer shared by all instances. amountVoices builds the list,
 * enqueue appends it to the static queue, and playNext starts the next sound that can be created.
 * Each completion or error releases that player and calls playNext again. The queue and the player
 * field are guarded by the class lock. Once the queue is empty, playNext calls stopPlayMusic on
 * the voice task of the instance it runs on.
 */
package com.pelvelio.zingmsg.record.playpay;

import android.content.Context;
import android.media.MediaPlayer;

import com.pelvelio.zingmsg.R;
import com.pelvelio.zingmsg.service.VoiceTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Speaks amounts ("收款成功" + the amount in Chinese digit sounds + "元") and named alerts from raw
 * sounds. All voices go through one queue, so two alerts never talk over each other. When the
 * queue runs dry the voice task's ring is paused again, so its quiet window starts after the
 * speech.
 */
public class VoicePlay {
    private static final int[] DIGITS = {R.raw.tts_0, R.raw.tts_1, R.raw.tts_2, R.raw.tts_3,
            R.raw.tts_4, R.raw.tts_5, R.raw.tts_6, R.raw.tts_7, R.raw.tts_8, R.raw.tts_9};
    private static final Map<String, Integer> NAMED = new HashMap<>();
    private static final Pattern AMOUNT = Pattern.compile("\\d+(\\.\\d+)?");

    static {
        NAMED.put("shop", R.raw.shop);
        NAMED.put("bt_discon", R.raw.bt_discon);
        NAMED.put("wm_rider", R.raw.wm_rider);
        NAMED.put("wm_rider_cancel", R.raw.wm_rider_cancel);
        NAMED.put("wm_rider_timeout", R.raw.wm_rider_timeout);
        NAMED.put("wm_shop_cancel", R.raw.wm_shop_cancel);
    }

    /**
     * Shared by every instance, so ids queued by one instance are played by whichever instance's
     * completion chain is running.
     */
    private static final LinkedList<Integer> queue = new LinkedList<>();
    private static MediaPlayer player;

    private final Context ctx;
    private final VoiceTask voiceTask;

    private VoicePlay(Context ctx, VoiceTask voiceTask) {
        // A null context makes enqueue drop everything.
        this.ctx = ctx == null ? null : ctx.getApplicationContext();
        this.voiceTask = voiceTask;
    }

    public static VoicePlay with(Context ctx, VoiceTask voiceTask) {
        return new VoicePlay(ctx, voiceTask);
    }

    /**
     * Speaks the first number found in money; onlyNum leaves out the "收款成功" before it and the
     * "元" after it.
     */
    public void play(String money, boolean onlyNum) {
        enqueue(amountVoices(money, onlyNum));
    }

    /**
     * Plays the sound of that name; an unknown name plays nothing.
     */
    public void playNameVoice(String name) {
        Integer id = NAMED.get(name);
        if (id != null) {
            List<Integer> ids = new ArrayList<>();
            ids.add(id);
            enqueue(ids);
        }
    }

    static List<Integer> amountVoices(String money, boolean onlyNum) {
        List<Integer> ids = new ArrayList<>();
        // The first run of digits anywhere in the text is used, so "收款12.50元" reads 12.50. Null or
        // digit-free text gives an empty list; then nothing plays and stopPlayMusic is not called.
        Matcher m = AMOUNT.matcher(money == null ? "" : money);
        if (!m.find()) {
            return ids;
        }
        String[] parts = m.group().split("\\.");
        // Trailing fraction zeros go: 12.50 speaks 十二点五, 3.00 just 三.
        String decimals = parts.length > 1 ? parts[1].replaceAll("0+$", "") : "";
        // Leading zeros go, but one digit stays: 007 becomes 7, 000 becomes 0.
        String integer = parts[0].replaceFirst("^0+(?=\\d)", "");
        if (!onlyNum) {
            ids.add(R.raw.tts_success);
        }
        // Past eight digits the amount is read digit by digit without units, which also keeps
        // parseInt within int range: 123456789 is 一二三四五六七八九.
        if (integer.length() > 8) {
            for (char c : integer.toCharArray()) {
                ids.add(DIGITS[c - '0']);
            }
        } else {
            int n = Integer.parseInt(integer);
            if (n >= 10000) {
                readSection(n / 10000, ids);
                ids.add(R.raw.tts_ten_thousand);
                int low = n % 10000;
                // A low part under 1000 leaves a gap after 万: 10010 gives 一, 万, 零, then 一十, read
                // as 一万零一十.
                if (low > 0 && low < 1000) {
                    ids.add(R.raw.tts_0);
                }
                if (low > 0) {
                    readSection(low, ids, true);
                }
            } else if (n == 0) {
                ids.add(R.raw.tts_0);
            } else {
                readSection(n, ids);
            }
        }
        if (!decimals.isEmpty()) {
            ids.add(R.raw.tts_dot);
            for (char c : decimals.toCharArray()) {
                ids.add(DIGITS[c - '0']);
            }
        }
        if (!onlyNum) {
            ids.add(R.raw.tts_yuan);
        }
        return ids;
    }

    private static void readSection(int n, List<Integer> ids) {
        readSection(n, ids, false);
    }

    /**
     * Reads 1..9999: 1005 is 一千零五, 1050 一千零五十, 10 十 (一十 after a higher unit).
     */
    private static void readSection(int n, List<Integer> ids, boolean afterHigher) {
        int[] units = {R.raw.tts_thousand, R.raw.tts_hundred, R.raw.tts_ten, 0};
        int[] divs = {1000, 100, 10, 1};
        boolean started = false;
        boolean zero = false;
        for (int i = 0; i < 4; i++) {
            int d = n / divs[i] % 10;
            if (d == 0) {
                // A zero only counts once a higher digit was spoken. Leading zeros are silent, a
                // run of zeros gives one 零 before the next nonzero digit, and trailing zeros say
                // nothing.
                zero = started;
                continue;
            }
            if (zero) {
                ids.add(R.raw.tts_0);
                zero = false;
            }
            // The 一 of 一十 is dropped only when ten is the leading place of a standalone section:
            // 15 is 十五, but 115 is 一百一十五.
            if (!(d == 1 && i == 2 && !started && !afterHigher)) {
                ids.add(DIGITS[d]);
            }
            if (units[i] != 0) {
                ids.add(units[i]);
            }
            started = true;
        }
    }

    private void enqueue(List<Integer> ids) {
        if (ids.isEmpty() || ctx == null) {
            return;
        }
        synchronized (VoicePlay.class) {
            queue.addAll(ids);
            // A sound is already playing; its completion listener will reach the new ids.
            if (player != null) {
                return;
            }
        }
        playNext();
    }

    private void playNext() {
        synchronized (VoicePlay.class) {
            while (!queue.isEmpty()) {
                MediaPlayer mp = MediaPlayer.create(ctx, queue.poll());
                // create returns null when the sound can't be prepared; that id is skipped and the
                // next one is tried.
                if (mp == null) {
                    continue;
                }
                MediaPlayer.OnCompletionListener next = new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer done) {
                        // Each player plays one sound. The field is cleared before playNext, so it
                        // can create the next player.
                        done.release();
                        synchronized (VoicePlay.class) {
                            player = null;
                        }
                        playNext();
                    }
                };
                mp.setOnCompletionListener(next);
                mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer failed, int what, int extra) {
                        // An error is handled like an end so the queue moves on. Returning true
                        // marks the error as handled, so onCompletion is not called a second time.
                        next.onCompletion(failed);
                        return true;
                    }
                });
                player = mp;
                mp.start();
                return;
            }
        }
        // Reached only with an empty queue, after the last sound or when none of the queued sounds
        // could be created.
        if (voiceTask != null) {
            voiceTask.stopPlayMusic();
        }
    }
}
