// Stand-in for the BGA QR code scanning library (a camera scan view; not served by any registry).
// The scanning view: it holds the scan box, takes preview frames while spotting, has them decoded
// by processData (the subclass's decoder) and tells its delegate what was found. There is no camera
// here: frames come in through handFrame (a run or test hands them in).
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class QRCodeView extends FrameLayout {

    /** Told about scan results, on the main thread. */
    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onScanQRCodeOpenCameraError();
    }

    protected ScanBoxView mScanBoxView;
    protected Delegate mDelegate;
    private boolean cameraOn;
    private boolean spotting;
    private boolean showLocationPoint;
    private boolean autoZoom;
    private int frameWidth;
    private int frameHeight;

    public QRCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QRCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mScanBoxView = new ScanBoxView(context);
        mScanBoxView.setVisibility(GONE);
        addView(mScanBoxView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Decodes one preview frame (luminance bytes first, as in NV21) and returns what it found, or
     * null; called on the thread that handed the frame in.
     */
    protected abstract ScanResult processData(byte[] data, int width, int height, boolean isRetry);

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void startCamera() {
        // Only sets a flag. The library opens the camera here, but here nothing can fail, so
        // onScanQRCodeOpenCameraError is never called.
        cameraOn = true;
    }

    public void stopCamera() {
        stopSpotAndHiddenRect();
        cameraOn = false;
    }

    public void startSpot() {
        startCamera();
        spotting = true;
    }

    public void stopSpot() {
        spotting = false;
    }

    public void startSpotAndShowRect() {
        startSpot();
        showScanRect();
    }

    public void stopSpotAndHiddenRect() {
        stopSpot();
        hiddenScanRect();
    }

    public void showScanRect() {
        mScanBoxView.setVisibility(VISIBLE);
    }

    public void hiddenScanRect() {
        mScanBoxView.setVisibility(GONE);
    }

    public void onDestroy() {
        stopCamera();
        mDelegate = null;
    }

    public void changeToScanBarcodeStyle() {
        mScanBoxView.setIsBarcode(true);
    }

    public void changeToScanQRCodeStyle() {
        mScanBoxView.setIsBarcode(false);
    }

    public boolean getIsScanBarcodeStyle() {
        return mScanBoxView.getIsBarcode();
    }

    public boolean isShowLocationPoint() {
        return showLocationPoint;
    }

    public void setShowLocationPoint(boolean showLocationPoint) {
        this.showLocationPoint = showLocationPoint;
    }

    public boolean isAutoZoom() {
        return autoZoom;
    }

    public void setAutoZoom(boolean autoZoom) {
        this.autoZoom = autoZoom;
    }

    /**
     * A preview frame arrives (the camera's part, handed in by a run or test). While spotting, it is
     * decoded by processData; a found text stops spotting and goes to the delegate on the main
     * thread. Returns the text found, or null (also when not spotting).
     */
    public String handFrame(byte[] data, int width, int height) {
        if (!cameraOn || !spotting) {
            return null;
        }
        frameWidth = width;
        frameHeight = height;
        ScanResult scanResult = processData(data, width, height, false);
        final String result = scanResult != null ? scanResult.result : null;
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        spotting = false;
        Runnable tell = new Runnable() {
            @Override
            public void run() {
                Delegate delegate = mDelegate;
                if (delegate != null) {
                    delegate.onScanQRCodeSuccess(result);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            tell.run();
        } else {
            new Handler(Looper.getMainLooper()).post(tell);
        }
        return result;
    }

    /**
     * Moves the points where a code was found (frame coordinates, relative to scanBoxAreaRect when
     * given) into view coordinates and shows them when location points are on. Returns true when the
     * frame is used to zoom in on a small code instead of being reported; with no camera to zoom,
     * every frame is reported.
     */
    protected boolean transformToViewCoordinates(PointF[] pointArr, Rect scanBoxAreaRect, boolean isNeedAutoZoom,
                                                 String result) {
        if (pointArr == null || pointArr.length == 0 || frameWidth == 0 || frameHeight == 0) {
            return false;
        }
        float scaleX = getWidth() / (float) frameWidth;
        float scaleY = getHeight() / (float) frameHeight;
        int offsetX = scanBoxAreaRect != null ? scanBoxAreaRect.left : 0;
        int offsetY = scanBoxAreaRect != null ? scanBoxAreaRect.top : 0;
        PointF[] viewPoints = new PointF[pointArr.length];
        for (int i = 0; i < pointArr.length; i++) {
            viewPoints[i] = new PointF((pointArr[i].x + offsetX) * scaleX, (pointArr[i].y + offsetY) * scaleY);
        }
        if (showLocationPoint) {
            mScanBoxView.setLocationPoints(viewPoints);
        }
        return false;
    }
}
