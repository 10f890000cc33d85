// Stand-in for the printer SDK's LabelCommand (not served by any registry): builds TSPL label
// printer commands (text lines ending in CR LF), one method per command the app uses.
package com.gprinter.command;

import java.nio.charset.Charset;
import java.util.Vector;

public class LabelCommand {

    public enum DIRECTION {
        FORWARD(0), BACKWARD(1);
        final int value;
        DIRECTION(int value) { this.value = value; }
    }

    public enum MIRROR {
        NORMAL(0), MIRROR(1);
        final int value;
        MIRROR(int value) { this.value = value; }
    }

    /** Whether the printer answers after each printed label. */
    public enum RESPONSE_MODE {
        OFF, ON
    }

    /** QR code error correction level. */
    public enum EEC {
        LEVEL_L, LEVEL_M, LEVEL_Q, LEVEL_H;
        String code() { return name().substring(6); }
    }

    public enum ROTATION {
        ROTATION_0(0), ROTATION_90(90), ROTATION_180(180), ROTATION_270(270);
        final int value;
        ROTATION(int value) { this.value = value; }
    }

    public enum BARCODETYPE {
        CODE128("128");
        final String value;
        BARCODETYPE(String value) { this.value = value; }
    }

    /** Whether the barcode's text is printed under it. */
    public enum READABEL {
        DISABLE(0), EANBEL(1);
        final int value;
        READABEL(int value) { this.value = value; }
    }

    private final Vector<Byte> command = new Vector<>();

    private void addLine(String line) {
        for (byte b : (line + "\r\n").getBytes(Charset.forName("GBK"))) {
            command.add(b);
        }
    }

    /** Content in double quotes; a quote inside is written as \["]. */
    private static String quoted(String content) {
        return "\"" + (content == null ? "" : content.replace("\"", "\\[\"]")) + "\"";
    }

    public Vector<Byte> getCommand() {
        return command;
    }

    public void addSize(int width, int height) {
        addLine("SIZE " + width + " mm," + height + " mm");
    }

    public void addGap(int gap) {
        addLine("GAP " + gap + " mm,0 mm");
    }

    public void addDirection(DIRECTION direction, MIRROR mirror) {
        addLine("DIRECTION " + direction.value + "," + mirror.value);
    }

    public void addQueryPrinterStatus(RESPONSE_MODE mode) {
        addLine("SET RESPONSE " + mode.name());
    }

    public void addReference(int x, int y) {
        addLine("REFERENCE " + x + "," + y);
    }

    public void addTear(EscCommand.ENABLE enable) {
        addLine("SET TEAR " + enable.name());
    }

    public void addCls() {
        addLine("CLS");
    }

    public void addQRCode(int x, int y, EEC level, int cellWidth, ROTATION rotation, String content) {
        addLine("QRCODE " + x + "," + y + "," + level.code() + "," + cellWidth + ",A," + rotation.value + ","
                + quoted(content));
    }

    public void add1DBarcode(int x, int y, BARCODETYPE type, int height, READABEL readable, ROTATION rotation,
                             String content) {
        addLine("BARCODE " + x + "," + y + ",\"" + type.value + "\"," + height + "," + readable.value + ","
                + rotation.value + ",2,2," + quoted(content));
    }

    public void addPrint(int sets, int copies) {
        addLine("PRINT " + sets + "," + copies);
    }

    public void addSound(int level, int interval) {
        addLine("SOUND " + level + "," + interval);
    }
}
