// Stand-in for the printer SDK's GpPrintService and the Bluetooth printer behind it (not served by
// any registry). A plain bound service: it opens and closes printer ports, keeps every command it is
// sent (the base64 strings) where a run or test can read them, answers status queries, and sends
// the connect-status, real-status, receipt and label response broadcasts the app listens for.
package com.gprinter.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;

import com.gprinter.aidl.GpService;
import com.gprinter.command.EscCommand;
import com.gprinter.command.GpCom;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class GpPrintService extends Service {

    /** Number of printer ports (printer ids 0 to MAX_PRINTER_CNT - 1). */
    public static final int MAX_PRINTER_CNT = 3;
    /** The only port type the stand-in has: Bluetooth. */
    public static final int PORT_BLUETOOTH = 4;

    private static final List<String[]> SENT = new ArrayList<>();
    private static volatile int deviceStatus = 0;

    // ---- for runs and tests -----------------------------------------------------------------

    /** Every command sent to the printer, ESC and label alike, as the base64 strings sent, oldest first. */
    public static List<String> sent() {
        return sent(null);
    }

    /** The ESC (receipt) commands sent, as base64 strings. */
    public static List<String> sentEsc() {
        return sent("esc");
    }

    /** The label commands sent, as base64 strings. */
    public static List<String> sentLabel() {
        return sent("label");
    }

    public static void clearSent() {
        synchronized (SENT) {
            SENT.clear();
        }
    }

    /**
     * Sets the printer's status bits (GpCom.STATUS_*, 0 = ready). Offline makes opening a port fail;
     * any bit stops receipt responses and is reported by status queries and label responses.
     */
    public static void setDeviceStatus(int status) {
        deviceStatus = status;
    }

    private static List<String> sent(String kind) {
        List<String> ret = new ArrayList<>();
        synchronized (SENT) {
            for (String[] s : SENT) {
                if (kind == null || kind.equals(s[0])) {
                    ret.add(s[1]);
                }
            }
        }
        return ret;
    }

    // ---- the device ---------------------------------------------------------------------------

    private final int[] states = new int[MAX_PRINTER_CNT];

    private final GpService.Stub binder = new GpService.Stub() {
        @Override
        public int openPort(int printerId, int portType, String deviceName, int portNumber) {
            if (!isValid(printerId)) {
                return GpCom.ERROR_CODE.INVALID_PORT_NUMBER.ordinal();
            }
            if (portType != PORT_BLUETOOTH) {
                return GpCom.ERROR_CODE.INVALID_DEVICE_PARAMETERS.ordinal();
            }
            if (deviceName == null || !BluetoothAdapter.checkBluetoothAddress(deviceName)) {
                return GpCom.ERROR_CODE.INVALID_BLUETOOTH_ADDRESS.ordinal();
            }
            synchronized (states) {
                if (states[printerId] == GpCom.STATE_CONNECTED) {
                    return GpCom.ERROR_CODE.DEVICE_ALREADY_OPEN.ordinal();
                }
                // In this stub the state goes from connecting to connected or none before openPort
                // returns, and no Bluetooth link is made. The real service connects in the
                // background and broadcasts the new state later.
                setState(printerId, GpCom.STATE_CONNECTING);
                if ((deviceStatus & GpCom.STATUS_OFFLINE) != 0) {
                    // nobody answers at that address
                    setState(printerId, GpCom.STATE_NONE);
                } else {
                    setState(printerId, GpCom.STATE_CONNECTED);
                    sendConnectStatus(printerId, GpCom.STATE_VALID_PRINTER);
                }
            }
            return GpCom.ERROR_CODE.SUCCESS.ordinal();
        }

        @Override
        public void closePort(int printerId) {
            if (isValid(printerId)) {
                synchronized (states) {
                    if (states[printerId] != GpCom.STATE_NONE) {
                        setState(printerId, GpCom.STATE_NONE);
                    }
                }
            }
        }

        @Override
        public int getPrinterConnectStatus(int printerId) {
            if (!isValid(printerId)) {
                return GpCom.STATE_NONE;
            }
            synchronized (states) {
                return states[printerId];
            }
        }

        // In this stub the answer is fixed for every printer id, even an invalid or unopened one.
        // The real service reports the command type of the printer it is connected to.
        @Override
        public int getPrinterCommandType(int printerId) {
            // a receipt printer: ESC commands
            return 0;
        }

        @Override
        public int queryPrinterStatus(int printerId, int timeout, int requestCode) {
            if (!isValid(printerId)) {
                return GpCom.ERROR_CODE.INVALID_PORT_NUMBER.ordinal();
            }
            int status = isConnected(printerId) ? deviceStatus : GpCom.STATUS_TIMEOUT;
            Intent intent = new Intent(GpCom.ACTION_DEVICE_REAL_STATUS);
            intent.putExtra(GpCom.EXTRA_PRINTER_ID, printerId);
            intent.putExtra(GpCom.EXTRA_PRINTER_REQUEST_CODE, requestCode);
            intent.putExtra(GpCom.EXTRA_PRINTER_REAL_STATUS, status);
            send(intent);
            return GpCom.ERROR_CODE.SUCCESS.ordinal();
        }

        @Override
        public int sendEscCommand(int printerId, String b64) {
            int check = checkSend(printerId);
            if (check != 0) {
                return check;
            }
            byte[] data = decodeAndKeep("esc", b64);
            if (data == null) {
                return GpCom.ERROR_CODE.FAILED.ordinal();
            }
            if (deviceStatus == 0 && indexOf(data, EscCommand.QUERY_STATUS) >= 0) {
                // the status query comes after the receipt, so the answer means it is printed
                Intent intent = new Intent(GpCom.ACTION_RECEIPT_RESPONSE);
                intent.putExtra(GpCom.EXTRA_PRINTER_ID, printerId);
                send(intent);
            }
            return GpCom.ERROR_CODE.SUCCESS.ordinal();
        }

        @Override
        public int sendLabelCommand(int printerId, String b64) {
            int check = checkSend(printerId);
            if (check != 0) {
                return check;
            }
            byte[] data = decodeAndKeep("label", b64);
            if (data == null) {
                return GpCom.ERROR_CODE.FAILED.ordinal();
            }
            boolean respond = false;
            for (String line : new String(data, Charset.forName("GBK")).split("\r\n")) {
                if (line.startsWith("SET RESPONSE ")) {
                    respond = line.endsWith(" ON");
                } else if (line.startsWith("PRINT ") && respond) {
                    // one answer per printed label: 'R' and the status byte (0 = printed)
                    byte[] response = {(byte) 'R', (byte) deviceStatus};
                    Intent intent = new Intent(GpCom.ACTION_LABEL_RESPONSE);
                    intent.putExtra(GpCom.EXTRA_PRINTER_ID, printerId);
                    intent.putExtra(GpCom.EXTRA_PRINTER_LABEL_RESPONSE, response);
                    intent.putExtra(GpCom.EXTRA_PRINTER_LABEL_RESPONSE_CNT, response.length);
                    send(intent);
                }
            }
            return GpCom.ERROR_CODE.SUCCESS.ordinal();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // the Bluetooth links end with the service
        synchronized (states) {
            for (int i = 0; i < MAX_PRINTER_CNT; i++) {
                states[i] = GpCom.STATE_NONE;
            }
        }
        super.onDestroy();
    }

    private static boolean isValid(int printerId) {
        return printerId >= 0 && printerId < MAX_PRINTER_CNT;
    }

    private boolean isConnected(int printerId) {
        synchronized (states) {
            return states[printerId] == GpCom.STATE_CONNECTED;
        }
    }

    /** 0 when a command may be sent to printerId, else the error's ordinal. */
    private int checkSend(int printerId) {
        if (!isValid(printerId)) {
            return GpCom.ERROR_CODE.INVALID_PORT_NUMBER.ordinal();
        }
        if (!isConnected(printerId)) {
            return GpCom.ERROR_CODE.PORT_IS_NOT_OPEN.ordinal();
        }
        return 0;
    }

    /** The bytes of a base64 command, kept as sent; null when it is not base64. */
    private static byte[] decodeAndKeep(String kind, String b64) {
        byte[] data;
        try {
            data = Base64.decode(b64, Base64.DEFAULT);
        } catch (Exception e) {
            return null;
        }
        synchronized (SENT) {
            SENT.add(new String[]{kind, b64});
        }
        return data;
    }

    private void setState(int printerId, int state) {
        states[printerId] = state;
        sendConnectStatus(printerId, state);
    }

    private void sendConnectStatus(int printerId, int state) {
        Intent intent = new Intent(GpCom.ACTION_CONNECT_STATUS);
        intent.putExtra(GpCom.EXTRA_CONNECT_STATUS, state);
        intent.putExtra(GpCom.EXTRA_PRINTER_ID, printerId);
        send(intent);
    }

    private void send(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }
}
