// Stand-in for the printer SDK's EscCommand (not served by any registry): builds ESC/POS receipt
// printer commands, one method per command the app uses, into a byte Vector.
package com.gprinter.command;

import java.nio.charset.Charset;
import java.util.Vector;

public class EscCommand {

    /** GS r 1: the printer answers its paper status once everything before it is printed. */
    public static final byte[] QUERY_STATUS = {0x1D, 0x72, 0x01};

    public enum ENABLE {
        OFF(0), ON(1);
        final int value;
        ENABLE(int value) { this.value = value; }
    }

    public enum FONT {
        FONTA(0), FONTB(1);
        final int value;
        FONT(int value) { this.value = value; }
    }

    public enum JUSTIFICATION {
        LEFT(0), CENTER(1), RIGHT(2);
        final int value;
        JUSTIFICATION(int value) { this.value = value; }
    }

    /** Character width factor, GS ! high nibble. */
    public enum WIDTH_ZOOM {
        MUL_1(0x00), MUL_2(0x10), MUL_3(0x20), MUL_4(0x30);
        final int value;
        WIDTH_ZOOM(int value) { this.value = value; }
    }

    /** Character height factor, GS ! low nibble. */
    public enum HEIGHT_ZOOM {
        MUL_1(0x00), MUL_2(0x01), MUL_3(0x02), MUL_4(0x03);
        final int value;
        HEIGHT_ZOOM(int value) { this.value = value; }
    }

    /** Where the human-readable text of a barcode goes. */
    public enum HRI_POSITION {
        NO_PRINT(0), ABOVE(1), BELOW(2), ABOVE_AND_BELOW(3);
        final int value;
        HRI_POSITION(int value) { this.value = value; }
    }

    private final Vector<Byte> command = new Vector<>();

    private void add(int... bytes) {
        for (int b : bytes) {
            command.add((byte) b);
        }
    }

    private void add(byte[] bytes) {
        for (byte b : bytes) {
            command.add(b);
        }
    }

    public Vector<Byte> getCommand() {
        return command;
    }

    /** ESC @ */
    public void addInitializePrinter() {
        add(0x1B, 0x40);
    }

    /** GS r 1 (see {@link #QUERY_STATUS}). */
    public void addQueryPrinterStatus() {
        add(QUERY_STATUS);
    }

    /** ESC a n */
    public void addSelectJustification(JUSTIFICATION justification) {
        add(0x1B, 0x61, justification.value);
    }

    /** ESC ! n: font, bold, double height, double width, underline. */
    public void addSelectPrintModes(FONT font, ENABLE emphasized, ENABLE doubleHeight, ENABLE doubleWidth,
                                    ENABLE underline) {
        int n = font.value
                | (emphasized.value << 3)
                | (doubleHeight.value << 4)
                | (doubleWidth.value << 5)
                | (underline.value << 7);
        add(0x1B, 0x21, n);
    }

    /** The text in GBK, the receipt printer's character set. */
    public void addText(String text) {
        addText(text, "GBK");
    }

    public void addText(String text, String charsetName) {
        if (text != null) {
            add(text.getBytes(Charset.forName(charsetName)));
        }
    }

    /** LF */
    public void addPrintAndLineFeed() {
        add(0x0A);
    }

    /** ESC d n */
    public void addPrintAndFeedLines(byte lines) {
        add(0x1B, 0x64, lines);
    }

    /** GS P x y */
    public void addSetHorAndVerMotionUnits(byte x, byte y) {
        add(0x1D, 0x50, x, y);
    }

    /** ESC $ nL nH */
    public void addSetAbsolutePrintPosition(short position) {
        add(0x1B, 0x24, position & 0xFF, (position >> 8) & 0xFF);
    }

    /** GS ! n */
    public void addSetCharcterSize(WIDTH_ZOOM width, HEIGHT_ZOOM height) {
        add(0x1D, 0x21, width.value | height.value);
    }

    /** GS H n */
    public void addSelectPrintingPositionForHRICharacters(HRI_POSITION position) {
        add(0x1D, 0x48, position.value);
    }

    /** GS h n */
    public void addSetBarcodeHeight(byte height) {
        add(0x1D, 0x68, height);
    }

    /** GS w n */
    public void addSetBarcodeWidth(byte width) {
        add(0x1D, 0x77, width);
    }

    /** Code 128 content in code set B: "{B" selects the set. */
    public String genCodeB(String content) {
        return "{B" + content;
    }

    /** GS k 73 n data: a Code 128 barcode, data as made by {@link #genCodeB}. */
    public void addCODE128(String content) {
        byte[] data = content.getBytes(Charset.forName("US-ASCII"));
        add(0x1D, 0x6B, 73, data.length);
        add(data);
    }

    /** GS ( k 3 0 49 69 n: QR code error correction level (48..51 = L, M, Q, H). */
    public void addSelectErrorCorrectionLevelForQRCode(byte level) {
        add(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, level);
    }

    /** GS ( k 3 0 49 67 n: QR code module size in dots. */
    public void addSelectSizeOfModuleForQRCode(byte size) {
        add(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, size);
    }

    /** GS ( k pL pH 49 80 48 data: stores the QR code content. */
    public void addStoreQRCodeData(String content) {
        byte[] data = content.getBytes(Charset.forName("UTF-8"));
        int len = data.length + 3;
        add(0x1D, 0x28, 0x6B, len & 0xFF, (len >> 8) & 0xFF, 0x31, 0x50, 0x30);
        add(data);
    }

    /** GS ( k 3 0 49 81 48: prints the stored QR code. */
    public void addPrintQRCode() {
        add(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30);
    }
}
