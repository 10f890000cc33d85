// Stand-in for the printer SDK's GpCom (not served by any registry): the result codes the printer
// service answers with and their texts, plus the broadcast names and extras the app listens for.
package com.gprinter.command;

public class GpCom {

    /** Results of the printer service calls; callers read them back by ordinal. */
    public enum ERROR_CODE {
        SUCCESS,
        FAILED,
        INVALID_PORT_NUMBER,
        INVALID_DEVICE_PARAMETERS,
        INVALID_BLUETOOTH_ADDRESS,
        DEVICE_ALREADY_OPEN,
        PORT_IS_NOT_OPEN
    }

    // Connection states, as the service reports them and the "connect.status" extra carries them.
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_INVALID_PRINTER = 4;
    public static final int STATE_VALID_PRINTER = 5;

    // Real-time status bits ("action.printer.real.status"); 0 means ready.
    public static final int STATUS_OFFLINE = 0x01;
    public static final int STATUS_OUT_OF_PAPER = 0x02;
    public static final int STATUS_COVER_OPEN = 0x04;
    public static final int STATUS_ERROR = 0x08;
    public static final int STATUS_TIMEOUT = 0x10;

    // Broadcasts sent by the printer service.
    public static final String ACTION_CONNECT_STATUS = "action.connect.status";
    public static final String EXTRA_CONNECT_STATUS = "connect.status";
    public static final String EXTRA_PRINTER_ID = "printer.id";
    public static final String ACTION_DEVICE_REAL_STATUS = "action.device.real.status";
    public static final String EXTRA_PRINTER_REQUEST_CODE = "printer.request_code";
    public static final String EXTRA_PRINTER_REAL_STATUS = "action.printer.real.status";
    public static final String ACTION_RECEIPT_RESPONSE = "action.device.receipt.response";
    public static final String ACTION_LABEL_RESPONSE = "action.device.label.response";
    public static final String EXTRA_PRINTER_LABEL_RESPONSE = "printer.label.response";
    public static final String EXTRA_PRINTER_LABEL_RESPONSE_CNT = "printer.label.response.cnt";

    public static String getErrorText(ERROR_CODE code) {
        switch (code) {
            case SUCCESS:
                return "成功";
            case INVALID_PORT_NUMBER:
                return "无效的打印机编号";
            case INVALID_DEVICE_PARAMETERS:
                return "无效的端口参数";
            case INVALID_BLUETOOTH_ADDRESS:
                return "无效的蓝牙地址";
            case DEVICE_ALREADY_OPEN:
                return "端口已打开";
            case PORT_IS_NOT_OPEN:
                return "端口未打开";
            default:
                return "失败";
        }
    }
}
