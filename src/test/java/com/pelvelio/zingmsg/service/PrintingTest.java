/*
 * Tests the printer side of the app. The page's commands go out as BC_ZING_PRINTER_REV broadcasts,
 * and the replies are gathered from BC_ZING_PRINTER_SEND as "DOWHAT DATA" strings. A Robolectric
 * Bluetooth adapter returns one LE scan result, and GpPrintService, which BgTestBase binds,
 * records the ESC data sent and takes a device status the test can set. The first test runs
 * search, cache, connect, status, printing, the test page, failure into the error list,
 * reconnecting and reprinting. The others call PrinterUtilService and PrinterTask directly: a lock
 * check, the reconnect flag of a new task and splitting text by GBK width.
 */
package com.pelvelio.zingmsg.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Base64;

import com.gprinter.command.GpCom;
import com.gprinter.service.GpPrintService;
import com.pelvelio.zingmsg.domain.PrinterTaskInfo;
import com.pelvelio.zingmsg.task.PrinterTask;
import com.pelvelio.zingmsg.tools.JSONU;
import com.pelvelio.zingmsg.tools.PrinterUtilService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Printing: the page's BC_ZING_PRINTER_REV commands, answered on BC_ZING_PRINTER_SEND, and print tasks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrintingTest extends BgTestBase {
    /**
     * The one device address used for the scan result, the connect request and the stored printer
     * lists.
     */
    private static final String ADDRESS = "00:11:22:AA:BB:CC";
    /**
     * A thread-safe list, because replies are added by the receiver while await polls them.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();

    /**
     * Puts the DOWHAT_KEY pair in front of the caller's extras, which must also come as key/value
     * pairs, since broadcast reads its arguments two at a time.
     */
    private void ask(String dowhat, String... extras) {
        String[] all = new String[extras.length + 2];
        all[0] = "DOWHAT_KEY";
        all[1] = dowhat;
        System.arraycopy(extras, 0, all, 2, extras.length);
        broadcast("BC_ZING_PRINTER_REV", all);
    }

    /**
     * Matches by prefix, because some replies carry data after the name being waited for.
     */
    private void awaitAnswer(String answer) {
        await(answer, 8000, () -> answers.stream().anyMatch(a -> a.startsWith(answer)));
    }

    @Test
    public void printerIsFoundConnectedAndPrintsTasksAgainFromTheErrorList() throws Exception {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getStringExtra("DOWHAT_KEY") + " " + intent.getStringExtra("DATA_KEY"));
            }
        }, new IntentFilter("BC_ZING_PRINTER_SEND"));
        // The recorded output is cleared so that sentEsc index 0 below is this test's bill.
        GpPrintService.clearSent();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ServiceController<AlertService> c = Robolectric.buildService(AlertService.class).create().startCommand(0, 1);

        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("GP-58");
        // One LE scan result with RSSI -50 is the only device the search can find.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        ask("ASK_PRINTER_TO_SEARCH_BT");
        awaitAnswer("PRINTER_BEGIN_CHECK");
        // the system's end of discovery, so the search need not wait out its own timer
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // The found printers are a JSON map keyed by address, holding the address and name. The
        // search end and the cache reply are both expected to carry exactly this text.
        String found = "{\"" + ADDRESS + "\":{\"btAddress\":\"" + ADDRESS + "\",\"btName\":\"GP-58\"}}";
        awaitAnswer("PRINTER_BLUETOOTH_SEARCH_END " + found);
        ask("ASK_PRINTER_GET_CACHE_INFO");
        awaitAnswer("GET_CACHE_PRINTER_INFO " + found);
        ask("ASK_PRINTER_TO_CONNECT", "DATA_KEY", ADDRESS);
        awaitAnswer("PRINTER_CONNECT_OK");
        ask("ASK_PRINTER_TO_GET_PRINTERSTATUS");
        awaitAnswer("GET_PRINTER_CON_STATUS true");
        assertEquals("true", PrinterUtilService.getPrinterStatus(app));
        assertTrue(PrinterUtilService.getOldConPrinter(app).contains(ADDRESS));

        PrinterUtilService.setDefaultPrinter(ADDRESS, app);
        PrinterUtilService.setPrintCnt("1", app);
        String pb = JSONU.json2pb("{\"companyId\":\"c1\",\"ids\":\"b1\"}");
        // DATA_KEY holds the target id, DATA_KEY1 the payload and DATA_KEY2 the print kind, which
        // appears on the receipt next to the id.
        ask("ASK_PRINTER_TO_ADD_TASK", "DATA_KEY", "bill-1", "DATA_KEY1", pb, "DATA_KEY2", "PRINT_BILL");
        // The server records each finished print with its tarId.
        await("bill-1 printed", 15000, () -> server.printEnds().toString().contains("tarId=bill-1"));
        // The first ESC job sent is Base64 text that decodes to GBK bytes.
        String receipt = new String(Base64.decode(GpPrintService.sentEsc().get(0), Base64.DEFAULT), "GBK");
        assertTrue(receipt, receipt.contains("PRINT_BILL bill-1") && receipt.contains("ids: b1"));
        ask("ASK_PRINTER_TO_TEST");
        // The test page is the second job sent, after the bill.
        await("test page", 3000, () -> GpPrintService.sentEsc().size() == 2);

        // the printer goes away: the task fails twice and lands in the error list
        GpPrintService.setDeviceStatus(GpCom.STATUS_OFFLINE);
        ask("ASK_PRINTER_TO_DISCONNECT");
        ask("ASK_PRINTER_TO_GET_PRINTERSTATUS");
        // After the disconnect, the status reply must be false before the task is added, so that
        // the task fails.
        awaitAnswer("GET_PRINTER_CON_STATUS false");
        ask("ASK_PRINTER_TO_ADD_TASK", "DATA_KEY", "shop-2", "DATA_KEY1", pb, "DATA_KEY2", "WM_SHOP");
        await("error list", 15000, () -> String.valueOf(PrinterUtilService.getErrTaskList(app)).contains("shop-2"));
        awaitAnswer("PRINTER_TASK_ERR");
        // back: the failed task asked for a reconnect, which now succeeds; printErrTask prints it
        GpPrintService.setDeviceStatus(0);
        // At least two PRINTER_CONNECT_OK replies are needed: the first came from the earlier
        // connect request, and the second from the reconnect the failed task asked for.
        await("reconnected", 10000, () -> Collections.frequency(answers, "PRINTER_CONNECT_OK PRINTER_CONNECT_OK") >= 2);
        ask("ASK_PRINTER_TO_PRINT_ERR_TASK", "DATA_KEY", "shop-2");
        await("shop-2 printed", 15000, () -> server.printEnds().toString().contains("tarId=shop-2"));
        // A task printed from the error list is removed from it.
        assertFalse(PrinterUtilService.getErrTaskList(app).contains("shop-2"));
        assertEquals(ADDRESS, PrinterUtilService.getDefaultPrinter(app));
        assertEquals("1", PrinterUtilService.getPrintCnt(app));
        PrinterUtilService.delOldConPrinter(app, ADDRESS);
        assertFalse(PrinterUtilService.getOldConPrinter(app).contains(ADDRESS));
        stop(c);
    }

    @Test
    public void startingThePrintTaskWaitsNotForTheTaskThePrinterThreadHolds() throws Exception {
        // Builds a separate print service, so no AlertService or broadcasts are involved.
        PrinterUtilService printer = PrinterUtilService.getInstance(Robolectric.buildService(GpPrintService.class).create().get());
        // This first call must leave printerTask set, because the synchronized block below locks
        // on it and locking on null would throw.
        printer.startPrintTask(false);
        Field field = PrinterUtilService.class.getDeclaredField("printerTask");
        field.setAccessible(true);
        Thread start = new Thread(() -> printer.startPrintTask(true)); // as addTask calls it
        synchronized (field.get(printer)) { // as the printer thread's nextTask and printTask hold it
            start.start();
            // If the thread is still alive after ten seconds, startPrintTask(true) is blocked on
            // the lock this thread holds.
            start.join(10000);
            assertFalse("startPrintTask waits for the printer thread", start.isAlive());
        }
    }

    @Test
    public void aNewPrintTaskConnectsThePrinterBeforeItPrints() throws Exception {
        ServiceController<GpPrintService> c = Robolectric.buildService(GpPrintService.class).create();
        PrinterUtilService printer = PrinterUtilService.getInstance(c.get());
        shadowOf(Looper.getMainLooper()).idle(); // the print service is bound; its printer is not connected
        PrinterTask task = new PrinterTask(printer);
        PrinterTaskInfo queued = new PrinterTaskInfo();
        queued.tarId = "shop-3";
        // The queued task carries only a tarId.
        task.saveNowTask(queued, app);
        // isNeedReConPrinter returns the string "true", not a boolean.
        assertEquals("true", task.isNeedReConPrinter());
        // The printer utility and the service are cleaned up so nothing outlives the test.
        printer.clean();
        c.destroy();
    }

    /**
     * Each Chinese character takes two GBK bytes and "a" takes one. With a limit of 2, "汉a" is
     * split into "汉" and "a". The four-character text is 8 bytes, so a limit of 8 keeps it whole
     * and a limit of 4 splits it into two parts.
     */
    @Test
    public void textIsCutIntoGbkUnitsWithNothingLost() {
        assertArrayEquals(new String[]{"汉", "a"}, PrinterUtilService.getSubedStrings("汉a", 2));
        assertArrayEquals(new String[]{"汉字汉字"}, PrinterUtilService.getSubedStrings("汉字汉字", 8));
        assertArrayEquals(new String[]{"汉字", "汉字"}, PrinterUtilService.getSubedStrings("汉字汉字", 4));
    }
}
