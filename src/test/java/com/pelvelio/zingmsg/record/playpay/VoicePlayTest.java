/*
 * Checks VoicePlay.amountVoices by turning each returned sound resource id back into its entry
 * name and comparing the joined names. The cases cover Chinese unit words, the zeros kept between
 * digits, decimals read digit by digit, text around the number, long numbers and input with no
 * digits.
 */
package com.pelvelio.zingmsg.record.playpay;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** How an amount is read out: Chinese units with their zeros, decimals digit by digit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VoicePlayTest {

    /**
     * The "tts_" prefix is dropped and the names are joined with spaces, so an empty id list gives
     * "".
     */
    private static String read(String money, boolean onlyNum) {
        List<String> names = new ArrayList<>();
        for (int id : VoicePlay.amountVoices(money, onlyNum)) {
            names.add(RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id).replace("tts_", ""));
        }
        return String.join(" ", names);
    }

    @Test
    public void amountsAreReadWithTheirUnitsAndZeros() {
        assertEquals("1 thousand 0 5", read("1005", true));
        assertEquals("1 thousand 0 5 ten", read("1050", true));
        assertEquals("ten 2", read("12", true));
        assertEquals("1 hundred 1 ten", read("110", true));
        // The trailing zero of ".050" is not voiced, giving "dot 0 5".
        assertEquals("1 ten_thousand 0 1 ten dot 0 5", read("10010.050", true));
        assertEquals("ten ten_thousand", read("100000", true));
        // With onlyNum false, the text before and after the number is voiced as well.
        assertEquals("success 0 dot 5 yuan", read("收款0.50元", false));
        // Nine digits are read one by one, with no unit words.
        assertEquals("1 2 3 4 5 6 7 8 9", read("123456789", true));
        assertEquals("", read("无", false));
    }
}
