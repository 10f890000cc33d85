/*
 * Scans a code with the camera and returns it to the caller. onCreate makes this activity the
 * view's delegate and wires a button that toggles between QR and barcode styles. onStart starts
 * the camera and spotting, and onStop releases the camera. The first decoded text ends the screen
 * with RESULT_OK and the text under EXTRA_RESULT; a camera error shows a toast and ends it with
 * RESULT_CANCELED.
 */
package com.pelvelio.zingmsg.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelvelio.zingmsg.R;
import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.tools.ToastU;
import com.pelvelio.zingmsg.widget.ZingZXingView;

import cn.bingoogolapple.qrcode.core.QRCodeView;

/**
 * The scan screen (page's startBarCodeScanner / getQrRet): scans QR codes, or barcodes after the
 * switch, and ends with the decoded text in {@link #EXTRA_RESULT}.
 */
public class ScanActivity extends Activity implements QRCodeView.Delegate {

    public static final String TAG = "ScanActivity";
    public static final String EXTRA_RESULT = "scanResult";

    private ZingZXingView mZXingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.scan_title);
        setContentView(R.layout.activity_scan);
        mZXingView = findViewById(R.id.scan_view);
        mZXingView.setDelegate(this);
        final Button styleBtn = findViewById(R.id.scan_style);
        styleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's label names the other style, so after switching to barcode mode it
                // offers QR again and the reverse.
                if (mZXingView.getIsScanBarcodeStyle()) {
                    mZXingView.changeToScanQRCodeStyle();
                    styleBtn.setText(R.string.scan_barcode);
                } else {
                    mZXingView.changeToScanBarcodeStyle();
                    styleBtn.setText(R.string.scan_qrcode);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Started on every onStart, so scanning resumes when the screen comes back after onStop
        // released the camera.
        mZXingView.startSpotAndShowRect();
    }

    @Override
    protected void onStop() {
        mZXingView.stopCamera();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mZXingView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        LogUtil.debug("onScanQRCodeSuccess " + result, TAG);
        Intent data = new Intent();
        data.putExtra(EXTRA_RESULT, result);
        setResult(RESULT_OK, data);
        // The screen ends on the first decoded text, handing the caller one result.
        finish();
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        LogUtil.error("onScanQRCodeOpenCameraError", TAG);
        ToastU.show(this, getString(R.string.scan_camera_error));
        setResult(RESULT_CANCELED);
        finish();
    }
}
