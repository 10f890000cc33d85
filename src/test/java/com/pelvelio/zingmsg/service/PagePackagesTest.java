/*
 * Tests page package updates. Zip files whose names carry version numbers are put in a temp folder
 * that the server serves. AlertService at start, or WorkerService on REQUEST_CHECK_VERSION,
 * downloads and unzips them into FileHub's unzip path and stores the version in pageVerName. Each
 * run ends with ACTION_VERSION_CHECK_FINISH, whose data is REFLASH when a page was installed and
 * null otherwise. Every zip holds one page/index.html whose content is the zip's own name, so
 * page() shows which package was unzipped last.
 */
package com.pelvelio.zingmsg.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.pelvelio.zingmsg.tools.FileHub;
import com.pelvelio.zingmsg.tools.ZUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Page packages: version check, download and unzip by CheckVueTask (in AlertService) and WorkerService. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PagePackagesTest extends BgTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Creates a fresh folder each call and points the server at it, so packages from an earlier
     * call are no longer offered.
     */
    private File pages(String... names) throws Exception {
        File dir = tmp.newFolder();
        for (String name : names) {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, name)))) {
                zip.putNextEntry(new ZipEntry("page/index.html"));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        server.setPagesDir(dir);
        return dir;
    }

    /**
     * Reads the page that the last unzip left behind.
     */
    private static String page() throws Exception {
        return new String(Files.readAllBytes(new File(FileHub.get().getUnzipPath(), "page/index.html").toPath()), StandardCharsets.UTF_8);
    }

    /**
     * WorkerService does its version check when started with REQUEST_CHECK_VERSION in DOWHAT_KEY.
     */
    private ServiceController<WorkerService> askWorker() {
        return Robolectric.buildService(WorkerService.class,
                new Intent(app, WorkerService.class).putExtra("DOWHAT_KEY", "REQUEST_CHECK_VERSION")).create().startCommand(0, 1);
    }

    @Test
    public void fullThenDifferencePackageAreUnzippedVersionedAndReloadThePage() throws Exception {
        // "app.2_1.zip" is the full package for version 2 and "discrepancy.3.zip" is the
        // difference package for version 3.
        pages("app.2_1.zip", "discrepancy.3.zip");
        ServiceController<AlertService> c = Robolectric.buildService(AlertService.class).create().startCommand(0, 1);
        // The first run installs only the full package, giving version 2; the difference package
        // is left for the worker.
        await("full package", 8000, () -> heard.contains("ACTION_VERSION_CHECK_FINISH REFLASH"));
        stop(c);
        assertEquals("app.2_1.zip", page());
        assertEquals("2", ZUtil.getString(app, "pageVerName"));

        heard.clear();
        askWorker();
        await("difference package", 8000, () -> heard.contains("ACTION_VERSION_CHECK_FINISH REFLASH"));
        assertEquals("discrepancy.3.zip", page());
        assertEquals("3", ZUtil.getString(app, "pageVerName"));
        // The worker sends the installed version, 2, in its request.
        assertTrue(server.requests().toString().contains("ver=2&"));

        heard.clear();
        askWorker();
        // With version 3 installed nothing newer is offered, so the finish carries null and
        // pageVerName stays 3.
        await("nothing newer", 8000, () -> heard.contains("ACTION_VERSION_CHECK_FINISH null"));
        assertEquals("3", ZUtil.getString(app, "pageVerName"));
    }

    @Test
    public void aPackageThatFailsStopsTheUpdateThereAndIsNotReportedAsInstalled() throws Exception {
        // Starting from version 1 makes the full package for version 2 newer.
        ZUtil.putString(app, "pageVerName", "1");
        // the full package only in parts, which WorkerService does not ask for: its download fails
        pages("app.2_1.zip");
        askWorker();
        await("worker finish", 8000, () -> heard.contains("ACTION_VERSION_CHECK_FINISH null"));
        // The failed download must not be reported as a page reload.
        assertFalse(heard.contains("ACTION_VERSION_CHECK_FINISH REFLASH"));

        // difference 3 of 2, 3, 4 cannot be set up: 4 is not put over it
        new File(pages("discrepancy.2.zip", "discrepancy.4.zip"), "discrepancy.3.zip").createNewFile();
        // The empty discrepancy.3.zip made above cannot be unzipped, so only difference 2 gets
        // installed.
        heard.clear();
        ServiceController<AlertService> c = Robolectric.buildService(AlertService.class).create().startCommand(0, 1);
        await("difference 2", 8000, () -> heard.contains("ACTION_VERSION_CHECK_FINISH REFLASH"));
        stop(c);
        // The update stops at difference 2, and 2 is the version recorded.
        assertEquals("discrepancy.2.zip", page());
        assertEquals("2", ZUtil.getString(app, "pageVerName"));
        // the finish broadcast, repeated each second until heard, sends its last one within this test
        Thread.sleep(1500);
    }

    @Test
    public void aFailedVersionRequestIsBroadcast() throws Exception {
        // a version the server cannot read: it answers 500
        pages("discrepancy.99999999999999999999.zip");
        askWorker();
        // Even after a request error, the worker still sends its finish broadcast, with null data.
        await("request error", 8000, () -> heard.contains("ACTION_VERSION_CHECK_SERVICE_REQUEST_ERROR null"));
        await("finish", 3000, () -> heard.contains("ACTION_VERSION_CHECK_FINISH null"));
        assertFalse(heard.contains("ACTION_VERSION_CHECK_FINISH REFLASH"));
    }
}
