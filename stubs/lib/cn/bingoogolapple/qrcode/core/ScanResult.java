// Stand-in for the BGA QR code scanning library (a camera scan view; not served by any registry).
// The text one decoded frame gave (null when nothing was found).
package cn.bingoogolapple.qrcode.core;

public class ScanResult {

    public final String result;

    public ScanResult(String result) {
        this.result = result;
    }
}
