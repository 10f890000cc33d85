// Stand-in for the BGA QR code scanning library (a camera scan view; not served by any registry).
// The zxing flavour of the scanning view; the decoding itself is the subclass's processData, on the
// real zxing library.
package cn.bingoogolapple.qrcode.zxing;

import android.content.Context;
import android.util.AttributeSet;

import cn.bingoogolapple.qrcode.core.QRCodeView;

public abstract class ZXingView extends QRCodeView {

    public ZXingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZXingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
