/*
 * Stands in for the picker, camera, microphone, audio player and Bluetooth printer so a
 * Robolectric-hosted app can be driven from text lines. setUp prepares the device: Bluetooth on,
 * the printer binder handed to bindService, and a media info provider for the player. command
 * takes a line already split into words and acts on the app's current screens, reporting problems
 * as lines starting with "!". pump is polled to print what changed since its previous call. It
 * keeps two static cursors, the popup last listed and the count of printer commands already shown,
 * so each list and each command is printed once per JVM.
 */
package com.pelvelio.zingmsg.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.gprinter.service.GpPrintService;
import com.luck.picture.lib.PictureSelector;
import com.pelvelio.zingmsg.R;
import com.pelvelio.zingmsg.record.AudioManager;
import com.pelvelio.zingmsg.ui.ScanActivity;
import com.pelvelio.zingmsg.widget.ZingZXingView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.function.Consumer;

/**
 * The launcher's side of the capture jobs: what the picker, camera, microphone, audio player and
 * Bluetooth printer do. Lines: `:pick file...` (the user's choice in the picker; none: leaves it),
 * `:scan text [bar]` (a QR code, or a barcode, held before the camera; no text: the user goes back),
 * `:mic text` (what the microphone hears into the recording), `:bt address name` (the printer search
 * finds this printer), `:choose n` (the user picks the n-th printer of the list), `:ok` (the
 * newest dialog's positive button). It prints the printer list and each command the printer gets.
 */
final class CaptureDevice {

    /**
     * Index into GpPrintService.sent() of the first command pump has not printed yet; it only
     * grows.
     */
    private static int printed;
    /**
     * Compared by identity, so one popup's printer list is printed once, however often pump runs.
     */
    private static PopupWindow popupSeen;

    private CaptureDevice() {
    }

    /** The device: Bluetooth on, the printer service bound as its SDK does, URLs the player can open. */
    static void setUp(Application app) {
        // The shadow adapter reports itself enabled to the app's Bluetooth checks.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A real service instance is created through its lifecycle so that onBind returns the
        // binder the app expects.
        GpPrintService printer = Robolectric.buildService(GpPrintService.class).create().get();
        // From here on Robolectric answers bindService for this component with that binder, as if
        // the service had connected.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpPrintService.class),
                printer.onBind(new Intent()));
        // the player opens what the server has (3 s of sound); other URLs cannot be played
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            try {
                // The provider receives the DataSource rather than a URL string, so the private
                // field is read by reflection.
                Field f = DataSource.class.getDeclaredField("dataSource");
                f.setAccessible(true);
                String url = (String) f.get(ds);
                // Local paths and sources without a URL get no media info, so the shadow player
                // cannot play them.
                if (url == null || !url.startsWith("http")) {
                    return null;
                }
                // A real request is made and only status 200 counts. It yields 3000 ms of duration
                // and a 100 ms preparation delay. The body is never read.
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                int code = c.getResponseCode();
                c.disconnect();
                return code == 200 ? new ShadowMediaPlayer.MediaInfo(3000, 100) : null;
            } catch (Exception e) {
                // Any failure, such as a refused connection or a malformed URL, also leaves the
                // source unplayable.
                return null;
            }
        });
    }

    /** Runs a capture line; false when the line is none of them. */
    static boolean command(List<String> w, Application app, List<ActivityController<? extends Activity>> activities,
                           Consumer<String> out) throws Exception {
        // w.get(0) is the command word without its colon; the words after it are the arguments.
        switch (w.get(0)) {
            case "pick":
                if (w.size() == 1) {
                    PictureSelector.cancelPick();
                    return true;
                }
                // Every path is checked before any file is handed over. With `:pick a.jpg b.jpg`
                // and b missing, the output is "! no file" and b's absolute path, and the picker
                // gets nothing.
                File[] files = new File[w.size() - 1];
                for (int i = 1; i < w.size(); i++) {
                    // Made absolute, so relative paths resolve against the JVM's working
                    // directory.
                    files[i - 1] = new File(w.get(i)).getAbsoluteFile();
                    if (!files[i - 1].isFile()) {
                        out.accept("! no file " + files[i - 1]);
                        return true;
                    }
                }
                PictureSelector.handFiles(files);
                return true;
            case "scan":
                scan(w, activities, out);
                return true;
            case "mic": {
                String path = AudioManager.getInstance(null).getCurrentFilePath();
                // Text is only appended to a file the recorder has already created; otherwise
                // nothing is written.
                if (path == null || !new File(path).isFile()) {
                    out.accept("! nothing is recording");
                } else {
                    // A bare `:mic` appends zero bytes but still reports the path.
                    Files.write(new File(path).toPath(), (w.size() > 1 ? w.get(1) : "").getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.APPEND);
                    out.accept("  recorded into " + path);
                }
                return true;
            }
            case "bt": {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // getRemoteDevice rejects a malformed address with IllegalArgumentException.
                // Without a name word, the device's name is set to null.
                BluetoothDevice device = adapter.getRemoteDevice(w.get(1));
                shadowOf(device).setName(w.size() > 2 ? w.get(2) : null);
                // Found is sent before finished, so a receiver collecting devices has the printer
                // before the search is reported over.
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
                app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
                return true;
            }
            case "choose": {
                PopupWindow pw = shadowOf(app).getLatestPopupWindow();
                // Only the newest popup is searched, and only while it shows; its list is looked
                // up by id.
                ListView lv = pw == null || !pw.isShowing() ? null : pw.getContentView().findViewById(R.id.lv_bluetooth);
                // n counts from zero, like the [i] numbers pump prints. A non-numeric word throws
                // NumberFormatException.
                int n = Integer.parseInt(w.get(1));
                if (lv == null || n >= lv.getCount()) {
                    out.accept("! no such printer in a list");
                } else {
                    // A fresh item view is built from the adapter, and position and id are both
                    // passed as n, as a tap on row n would be.
                    lv.performItemClick(lv.getAdapter().getView(n, null, lv), n, n);
                }
                return true;
            }
            case "ok": {
                Dialog d = ShadowDialog.getLatestDialog();
                // Only a showing AlertDialog that has a positive button is clicked. Any other
                // dialog, or a dismissed one, is reported.
                if (d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                    ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                } else {
                    out.accept("! no dialog to confirm");
                }
                return true;
            }
            default:
                return false;
        }
    }

    private static void scan(List<String> w, List<ActivityController<? extends Activity>> activities, Consumer<String> out)
            throws Exception {
        ScanActivity scan = null;
        // Of all controllers, the last ScanActivity in list order that is not finishing is used.
        for (ActivityController<? extends Activity> c : activities) {
            if (c.get() instanceof ScanActivity && !c.get().isFinishing()) {
                scan = (ScanActivity) c.get();
            }
        }
        if (scan == null) {
            out.accept("! no scan screen open");
            return;
        }
        if (w.size() == 1) {
            // No text means the user leaves the scan screen.
            scan.onBackPressed();
            return;
        }
        // Only the exact third word "bar" selects a barcode; anything else gives a QR code.
        boolean isBar = w.size() > 2 && "bar".equals(w.get(2));
        ZingZXingView view = scan.findViewById(R.id.scan_view);
        // The style button is clicked only when the view's mode differs, so the view reads the
        // requested kind before the frame arrives.
        if (isBar != view.getIsScanBarcodeStyle()) {
            scan.findViewById(R.id.scan_style).performClick();
        }
        // A barcode is 360 by 90 pixels; a QR code is 240 by 240.
        int width = isBar ? 360 : 240, height = isBar ? 90 : 240;
        BitMatrix m = new MultiFormatWriter().encode(w.get(1), isBar ? BarcodeFormat.CODE_128 : BarcodeFormat.QR_CODE, width, height);
        // One luminance byte per pixel in row-major order: index i is column i % width and row i /
        // width. A set module becomes 0 (black), the rest 255. With width 240, i = 481 is column
        // 1, row 2.
        byte[] frame = new byte[width * height];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (m.get(i % width, i / width) ? 0 : 255);
        }
        out.accept("  the camera read: " + view.handFrame(frame, width, height));
    }

    /** Prints a new printer list and what the printer got since the last call; true if anything. */
    static boolean pump(Application app, Consumer<String> out) {
        // Becomes true once either part prints a line.
        boolean did = false;
        PopupWindow pw = shadowOf(app).getLatestPopupWindow();
        // Only a popup that is newer than the last one listed and still showing gets printed.
        if (pw != null && pw != popupSeen && pw.isShowing()) {
            popupSeen = pw;
            ListView lv = pw.getContentView().findViewById(R.id.lv_bluetooth);
            StringBuilder sb = new StringBuilder("printer list:");
            // With no list view in the popup, only "printer list:" is printed.
            for (int i = 0; lv != null && i < lv.getCount(); i++) {
                android.view.View item = lv.getAdapter().getView(i, null, lv);
                // Each entry reads " [i] name address", taken from a freshly built item view.
                sb.append(" [").append(i).append("] ").append(((TextView) item.findViewById(R.id.item_text)).getText())
                        .append(' ').append(((TextView) item.findViewById(R.id.item_text_address)).getText());
            }
            out.accept(sb.toString());
            did = true;
        }
        List<String> sent = GpPrintService.sent();
        // Resumes from the shared cursor, so commands sent between calls are printed on the next
        // pump.
        for (; printed < sent.size(); printed++) {
            // Each entry holds Base64 of the bytes the printer received.
            byte[] bytes = Base64.decode(sent.get(printed), Base64.DEFAULT);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // CR is dropped, LF becomes " | ", printable ASCII from 0x20 to 0x7e is kept, and
                // everything else becomes a dot. Bytes at 0x80 and above are negative in Java and
                // also become dots. For example 'A', 0x1B, '\r', '\n' prints as "A. | ".
                if (b != '\r') {
                    sb.append(b == '\n' ? " | " : b >= 0x20 && b < 0x7f ? String.valueOf((char) b) : ".");
                }
            }
            out.accept("printer: " + sb);
            did = true;
        }
        return did;
    }
}
