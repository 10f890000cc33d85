package com.pelvelio.zingmsg.service;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.gprinter.service.GpPrintService;
import com.pelvelio.zingmsg.R;
import com.pelvelio.zingmsg.server.StubServer;
import com.pelvelio.zingmsg.task.ThreadPool;
import com.pelvelio.zingmsg.tools.ZUtil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** What the service-side tests share: the stand-in server and printer, the sounds, a wait. */
public abstract class BgTestBase {
    /**
     * Static, so every test in a class uses the one shared server and its records.
     */
    protected static StubServer server;
    protected Application app;
    /** "DOWHAT_KEY DATA_KEY" of each BROADCAST_ZINGBIZ; the finish is taken as the main screen does. */
    protected final List<String> heard = new CopyOnWriteArrayList<>();
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    /**
     * Maps each raw sound's data source to its field name, so played() can name what was created.
     */
    private final Map<DataSource, String> sounds = new HashMap<>();

    @BeforeClass
    public static void startServer() {
        server = StubServer.shared();
    }

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // what AppData.attachBaseContext does (AppData itself waits for the main screen)
        ThreadPool.initThreadPool(-1);
        for (Field f : R.raw.class.getFields()) {
            DataSource sound = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + f.getInt(null));
            sounds.put(sound, f.getName());
            // Each raw sound gets 50 ms media info with no preparation delay. ShadowMediaPlayer
            // rejects a data source it has no info for.
            ShadowMediaPlayer.addMediaInfo(sound, new ShadowMediaPlayer.MediaInfo(50, 0));
        }
        // Players are recorded in creation order, which is the order played() reports.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        GpPrintService printer = Robolectric.buildService(GpPrintService.class).create().get();
        // Binding GpPrintService hands out this instance's binder, so the app's bind reaches a
        // working print service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GpPrintService.class), printer.onBind(new Intent()));
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getStringExtra("DOWHAT_KEY") + " " + intent.getStringExtra("DATA_KEY"));
                // Clearing checkverflag marks the finish as heard; until then the service repeats
                // it every second.
                ZUtil.putString(context, "checkverflag", null);
            }
        }, new IntentFilter("BROADCAST_ZINGBIZ"));
    }

    /** Raw sound names in the order the app created players for them. */
    protected List<String> played() {
        List<String> names = new ArrayList<>();
        for (ShadowMediaPlayer p : players) {
            names.add(sounds.get(p.getDataSource()));
        }
        return names;
    }

    protected void broadcast(String action, String... extras) {
        Intent intent = new Intent(action);
        // Extras are name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(intent);
    }

    /** Ends what a built AlertService left running (its loops outlive the service) and destroys it. */
    protected void stop(ServiceController<AlertService> c) {
        // its first version check must end first: one still under way would outlive the test
        await("version check finish", 10000, () -> heard.stream().anyMatch(h -> h.startsWith("ACTION_VERSION_CHECK_FINISH")));
        AlertService service = c.get();
        service.klId = null;
        // A task that never started is null.
        if (service.vueTask != null) {
            service.vueTask.stopRunning();
        }
        if (service.voiceTask != null) {
            service.voiceTask.stopRunning();
        }
        // Marks the version finish as heard, so it is not repeated after the test.
        ZUtil.putString(app, "checkverflag", null);
        c.destroy();
    }

    /** Runs the main looper (its clock too) until cond holds. */
    protected static void await(String what, long ms, BooleanSupplier cond) {
        long end = System.nanoTime() + ms * 1_000_000;
        while (!cond.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("waited for " + what);
            }
            // Idling for 20 ms runs posted work and moves the looper clock so delayed posts fire.
            // The real sleep lets background threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
