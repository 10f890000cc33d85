/*
 * Decodes camera preview frames into scan results, using its own QR-only and one-dimensional-only
 * readers that the constructor builds from two static hint maps. processData crops the frame to
 * the scan box when one exists. It picks a reader by barcode-style mode, and in QR mode picks one
 * of two binarizers at random. It converts result points only when location points or auto zoom
 * need them, and resets both readers after every frame.
 */
package com.pelvelio.zingmsg.widget;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;

import cn.bingoogolapple.qrcode.core.ScanResult;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.MultiFormatOneDReader;
import com.pelvelio.zingmsg.log.LogUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ZingZXingView  extends ZXingView {

    public static final String TAG = "ZingZXingView";

    public static int fCnt=1;

    /**
     * Delegates with style 0, so initCodeReader runs exactly once per instance whichever
     * constructor is used.
     */
    public ZingZXingView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public ZingZXingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Both readers are built here; processData dereferences them in its finally block, so they
        // must be set before any frame is processed.
        initCodeReader();
    }

    /**
     * 初始化码CodeReader
     */
    private void initCodeReader() {

        LogUtil.debug("initCodeReader begin",TAG);

        mMultiFormatReader = new MultiFormatReader();
        mMultiFormatReader.setHints(QRCODE_HINTS);


        // The one-dimensional reader takes its hints at construction, so only the formats listed
        // in BARCODE_HINTS are tried.
        mMultiFormatOneDReader = new MultiFormatOneDReader(BARCODE_HINTS);
    }

    /**
     * 将摄像头预览的数据解析成二维码
     *
     * @param data   摄像头预览的数据
     * @param width  摄像头预览数据的宽
     * @param height 摄像头预览数据的高
     *
     * @return 解析到的二维码信息
     */
    @Override
    public ScanResult processData(byte[] data, int width, int height, boolean isRetry) {
        Result rawResult = null;
        try {
            // A null rectangle means the whole frame is decoded instead of the scan box area.
            Rect scanBoxAreaRect = mScanBoxView.getScanBoxAreaRect(height);
            PlanarYUVLuminanceSource source;

            if (scanBoxAreaRect != null) {
                // 识别扫描框内的数据
                source = new PlanarYUVLuminanceSource(data, width, height, scanBoxAreaRect.left, scanBoxAreaRect.top, scanBoxAreaRect.width(), scanBoxAreaRect.height(), false);
            } else {
                // 识别全屏数据
                source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            }

            LogUtil.debug("processData bef decode len "+(data!=null?data.length:"0"),TAG);
            if (!getIsScanBarcodeStyle()) {
                // 随机选择二值化方式
                int temp = getRandomInt(50);
                // getRandomInt(50) yields 0 to 49, so 25 values pick the global histogram
                // binarizer and 25 the hybrid one; for example, 30 goes global and 10 goes hybrid.
                if (temp >= 25) {
                    LogUtil.debug("processData bef GlobalHistogramBinarizer ",TAG);
                    rawResult = mMultiFormatReader.decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)), QRCODE_HINTS);
                } else {
                    LogUtil.debug("processData bef HybridBinarizer ",TAG);
                    rawResult = mMultiFormatReader.decode(new BinaryBitmap(new HybridBinarizer(source)), QRCODE_HINTS);
                }
            } else {
                // Barcode mode always uses the hybrid binarizer, with no random choice.
                rawResult = mMultiFormatOneDReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            }

            // ZXing decode throws when nothing is found rather than returning null; that exception
            // is logged below, and the method then returns a ScanResult with null text.
            if (rawResult == null) {
                LogUtil.debug("processData rawResult is null",TAG);
                return null;
            }

            String result = rawResult.getText();
            if (TextUtils.isEmpty(result)) {
                LogUtil.debug("processData result is null isbar:"+getIsScanBarcodeStyle(),TAG);
                return null;
            }

            BarcodeFormat barcodeFormat = rawResult.getBarcodeFormat();
            LogUtil.debug("processData 格式为："+barcodeFormat.name(),TAG);
            boolean isNeedAutoZoom = isNeedAutoZoom(barcodeFormat);
            // Result points are only copied into PointF objects when they are needed for drawing
            // or zooming.
            if (isShowLocationPoint() || isNeedAutoZoom) {
                ResultPoint[] resultPoints = rawResult.getResultPoints();
                PointF[] pointArr = new PointF[resultPoints.length];

                int i = 0;
                for (ResultPoint resultPoint : resultPoints) {
                    pointArr[i] = new PointF(resultPoint.getX(), resultPoint.getY());
                    i++;
                }

                // A true return makes this method return null instead of a ScanResult; the finally
                // block still resets both readers.
                boolean isCallbackScanResult = transformToViewCoordinates(pointArr, scanBoxAreaRect, isNeedAutoZoom, result);
                if (isCallbackScanResult) {
                    return null;
                }
            }

        }catch (Exception e){
            LogUtil.error(e,TAG);
        }finally {
            // Runs on every path, including early returns and exceptions, so no reader state
            // carries over to the next frame.
            mMultiFormatReader.reset();
            mMultiFormatOneDReader.reset();
        }

        // If decoding succeeded but a later step threw, the decoded text is still returned here.
        return new ScanResult(rawResult!=null?rawResult.getText():null);
    }

    /**
     * Math.random is in [0, 1) and the cast truncates, so the result ranges from 0 to maxB - 1.
     */
    public static int getRandomInt(int maxB){
        return (int)(Math.random() * maxB);
    }

    /**
     * These static maps are shared by every instance, and both readers read them on each decode.
     */
    public static final Map<DecodeHintType, Object> BARCODE_HINTS;

    public static final Map<DecodeHintType, Object> QRCODE_HINTS;

    static{
        BARCODE_HINTS = new EnumMap<>(DecodeHintType.class);

        List<BarcodeFormat> barcodeFormats = new ArrayList<>();
        barcodeFormats.add(BarcodeFormat.CODABAR);
        barcodeFormats.add(BarcodeFormat.CODE_128);
        barcodeFormats.add(BarcodeFormat.EAN_8);
        barcodeFormats.add(BarcodeFormat.EAN_13);
        barcodeFormats.add(BarcodeFormat.ITF);
        barcodeFormats.add(BarcodeFormat.UPC_A);
        barcodeFormats.add(BarcodeFormat.UPC_E);
        barcodeFormats.add(BarcodeFormat.UPC_EAN_EXTENSION);
        BARCODE_HINTS.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        BARCODE_HINTS.put(DecodeHintType.POSSIBLE_FORMATS, barcodeFormats);
        BARCODE_HINTS.put(DecodeHintType.CHARACTER_SET, "utf-8");

        QRCODE_HINTS = new EnumMap<>(DecodeHintType.class);
        List<BarcodeFormat> two_dimensional_codes = new ArrayList<>();
        two_dimensional_codes.add(BarcodeFormat.QR_CODE);
        QRCODE_HINTS.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        QRCODE_HINTS.put(DecodeHintType.POSSIBLE_FORMATS, two_dimensional_codes);
        QRCODE_HINTS.put(DecodeHintType.CHARACTER_SET, "utf-8");
    }

    private MultiFormatOneDReader mMultiFormatOneDReader;
    private MultiFormatReader mMultiFormatReader;

    /**
     * Auto zoom is requested only when it is enabled and the decoded format is QR_CODE; barcode
     * formats never trigger it.
     */
    private boolean isNeedAutoZoom(BarcodeFormat barcodeFormat) {
        return isAutoZoom() && barcodeFormat == BarcodeFormat.QR_CODE;
    }

}
