package com.pelvelio.zingmsg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.pelvelio.zingmsg.R;
import com.pelvelio.zingmsg.widget.ZingZXingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The scan screen decodes camera frames (made images here) through real zxing and ends with the code. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScanActivityTest {

    /** A grey frame (the luminance plane the camera gives) of the code drawn by zxing's writer. */
    static byte[] frame(String text, BarcodeFormat format, int w, int h) throws Exception {
        BitMatrix m = new MultiFormatWriter().encode(text, format, w, h);
        byte[] y = new byte[w * h];
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                y[r * w + c] = (byte) (m.get(c, r) ? 0 : 255);
            }
        }
        return y;
    }

    @Test
    public void qrCodeAndBarcodeAreDecodedAndReturned() throws Exception {
        ScanActivity a = Robolectric.buildActivity(ScanActivity.class).setup().get();
        ZingZXingView view = a.findViewById(R.id.scan_view);
        assertNull(view.handFrame(new byte[200 * 200], 200, 200)); // nothing in sight: keeps scanning
        assertFalse(a.isFinishing());
        assertEquals("https://shop.example/t?id=7", view.handFrame(frame("https://shop.example/t?id=7", BarcodeFormat.QR_CODE, 200, 200), 200, 200));
        ShadowActivity sa = shadowOf(a);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        assertEquals("https://shop.example/t?id=7", sa.getResultIntent().getStringExtra(ScanActivity.EXTRA_RESULT));

        ScanActivity b = Robolectric.buildActivity(ScanActivity.class).setup().get();
        ZingZXingView bar = b.findViewById(R.id.scan_view);
        byte[] code128 = frame("690123456789", BarcodeFormat.CODE_128, 320, 80);
        assertNull(bar.handFrame(code128, 320, 80)); // QR style reads no barcode
        b.findViewById(R.id.scan_style).performClick();
        assertEquals("690123456789", bar.handFrame(code128, 320, 80));
        assertEquals("690123456789", shadowOf(b).getResultIntent().getStringExtra(ScanActivity.EXTRA_RESULT));
    }
}
