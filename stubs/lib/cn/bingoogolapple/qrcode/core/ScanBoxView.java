// Stand-in for the BGA QR code scanning library (a camera scan view; not served by any registry).
// The scan box drawn over the view: a centred square, and the points where a code was found.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;

public class ScanBoxView extends View {

    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect framingRect;
    private boolean onlyDecodeScanBoxArea;
    private boolean barcodeStyle;
    private PointF[] locationPoints;

    public ScanBoxView(Context context) {
        super(context);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(4);
        boxPaint.setColor(Color.GREEN);
        pointPaint.setColor(Color.YELLOW);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The size is fixed, unlike the library's box, which is sized by attributes. On 1000x800
        // the side is 480, and the barcode height is 240.
        int side = Math.min(w, h) * 3 / 5;
        int boxHeight = barcodeStyle ? side / 2 : side;
        int left = (w - side) / 2;
        int top = (h - boxHeight) / 2;
        framingRect = new Rect(left, top, left + side, top + boxHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (framingRect != null) {
            canvas.drawRect(framingRect, boxPaint);
        }
        PointF[] points = locationPoints;
        if (points != null) {
            for (PointF p : points) {
                canvas.drawCircle(p.x, p.y, 8, pointPaint);
            }
        }
    }

    /** Decode only what is inside the box (default: the whole frame). */
    public void setOnlyDecodeScanBoxArea(boolean onlyDecodeScanBoxArea) {
        this.onlyDecodeScanBoxArea = onlyDecodeScanBoxArea;
    }

    public boolean getIsBarcode() {
        return barcodeStyle;
    }

    public void setIsBarcode(boolean barcode) {
        barcodeStyle = barcode;
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        postInvalidate();
    }

    void setLocationPoints(PointF[] points) {
        locationPoints = points;
        postInvalidate();
    }

    /**
     * The part of a preview frame {@code previewHeight} rows high that lies in the box, or null when
     * the whole frame is decoded (or the view has no size yet).
     */
    public Rect getScanBoxAreaRect(int previewHeight) {
        if (!onlyDecodeScanBoxArea || framingRect == null || getHeight() == 0) {
            return null;
        }
        float ratio = previewHeight / (float) getHeight();
        return new Rect(Math.round(framingRect.left * ratio), Math.round(framingRect.top * ratio),
                Math.round(framingRect.right * ratio), Math.round(framingRect.bottom * ratio));
    }
}
