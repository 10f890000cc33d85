/*
 * Runs AlertService under Robolectric. The test logs in by writing APP_TOKEN, starts the service
 * with a "relogin" action and waits until the server has a channel open for the phone. It then
 * pushes pipe-separated alert messages through that channel and checks the results:
 * acknowledgements, notification 3, saved alert info, the printer task cache and the sounds
 * played. The page's broadcasts start and stop the voice task and clear alerts. A logout ends the
 * subscription and no further "/wx/appi" request follows. BgTestBase.await runs the main looper
 * while the service's background threads work.
 */
package com.pelvelio.zingmsg.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.pelvelio.zingmsg.tools.JSONU;
import com.pelvelio.zingmsg.tools.ZUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

/** Push alerts: AlertService's websocket channel, as the token and the page's broadcasts drive it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlertServiceTest extends BgTestBase {

    @Test
    public void alertsFromTheChannelAreNotifiedSavedAcknowledgedSpokenAndPrintedUntilLogout() throws Exception {
        // The server keys its channel by this phone; awaitChannel, pushAlertMsg and pushAlert
        // below all pass the same value.
        String phone = "13900000011";
        server.setPhone(phone);
        // what AppData.setToken does on login
        ZUtil.putString(app, "APP_TOKEN", "token-1");
        ServiceController<AlertService> c = Robolectric.buildService(AlertService.class,
                new Intent(app, AlertService.class).putExtra("action", "relogin")).create().startCommand(0, 1);
        AlertService service = c.get();
        // the page's and printer's broadcasts come from the app itself: no other app reaches the receiver
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == service.broadcastReceiver
                && (w.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
        // Nothing is pushed until the service has opened its channel, because a message sent
        // earlier would have nowhere to go.
        assertTrue(server.awaitChannel(phone, 5000));
        broadcast("BROADCAST_ZINGBIZ", "DOWHAT_KEY", "START_VOICE_TASK");
        // START_VOICE_TASK only asks for the task, so the test polls checkVoiceTaskRunning while
        // the looper runs.
        await("voice task", 3000, service::checkVoiceTaskRunning);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager nm = shadowOf(manager);

        // The payload is built from JSON by json2pb and goes in as the last pipe-separated field
        // of the message.
        String pb = JSONU.json2pb("{\"companyId\":\"c1\"}");
        // Field three is the alert id that is acknowledged, field four is the kind, field five is
        // the target id that reaches the printer cache, and field seven becomes the notification
        // title.
        server.pushAlertMsg(phone, "|new|a-1|WM_SHOP|order-1|新订单|外卖|/x|" + pb);
        await("ack", 5000, () -> server.acks().contains("a-1"));
        await("notification", 3000, () -> nm.getNotification(3) != null);
        assertEquals("外卖", nm.getNotification(3).extras.getString("android.title"));
        assertTrue(AlertService.getAlertInfo(app).contains("\"alertId\":\"a-1\""));
        assertTrue(ZUtil.getString(app, "PRINTER_TASK_CACHE_KEY").contains("\"tarId\":\"order-1\""));
        // A WM_SHOP alert plays the raw sound named "shop".
        await("shop voice", 3000, () -> played().contains("shop"));

        // the same alert again: acknowledged, not notified
        manager.cancelAll();
        server.pushAlertMsg(phone, "|new|a-1|WM_SHOP|order-1|新订单|外卖|/x|" + pb);
        await("second ack", 5000, () -> Collections.frequency(server.acks(), "a-1") == 2);
        // The pause gives the service time to post a notification if it was going to, so the null
        // check below is not passing only because it ran too early.
        Thread.sleep(100);
        assertNull(nm.getNotification(3));
        // a payment: its amount is spoken
        server.pushAlertMsg(phone, "|money|a-2|pay|p-2|12.50|收款|/y|");
        await("amount", 3000, () -> played().contains("tts_yuan"));
        // The list is cut from "tts_success" onward to skip the earlier ring and shop sounds.
        // 12.50 is read as "ten 2 dot 5", the same reading VoicePlayTest expects.
        assertEquals(Arrays.asList("tts_success", "tts_ten", "tts_2", "tts_dot", "tts_5", "tts_yuan"),
                played().subList(played().indexOf("tts_success"), played().size()));
        assertEquals("收款", nm.getNotification(3).extras.getString("android.title"));
        // cancelAll removed the first notification and the repeat posted none, so the payment's
        // notification, which reuses id 3, is the only one left.
        assertEquals(1, nm.size());

        broadcast("BROADCAST_ZINGBIZ", "DOWHAT_KEY", "SIGN_DEL_ALERT_BUSS");
        await("alert cleared", 3000, () -> "".equals(AlertService.getAlertInfo(app)));
        // The ring player is read before the stop so that its shadow can still be checked after
        // the voice task ends.
        MediaPlayer ring = ReflectionHelpers.getField(service.voiceTask, "mMediaPlayer");
        broadcast("BROADCAST_ZINGBIZ", "DOWHAT_KEY", "STOP_VOICE_TASK");
        await("voice stopped", 3000, () -> !service.checkVoiceTaskRunning());
        await("ring released", 7000, () -> shadowOf(ring).getState() == ShadowMediaPlayer.State.END);
        assertEquals("false", ZUtil.getString(app, "VOICE_RUNNING"));

        // what AppData.setToken does on logout: the channel closes and is not asked for again
        ZUtil.putString(app, "APP_TOKEN", " ");
        // Only requests made after this count are checked for a new channel request.
        int asked = server.requests().size();
        c.withIntent(new Intent(app, AlertService.class).putExtra("action", "logout")).startCommand(0, 2);
        assertTrue(service.wxSubscription.isUnsubscribed());
        assertNull(ZUtil.getString(app, "PHONE_KEY"));
        // pushAlert returning 0 is taken as the sign that no open channel took the message.
        await("channel closed", 3000, () -> server.pushAlert(phone, "{}") == 0);
        // The pause leaves time for any new channel request to show up before the check below.
        Thread.sleep(300);
        assertFalse(server.requests().subList(asked, server.requests().size()).toString().contains("/wx/appi"));
        stop(c);
    }

    /**
     * Here the service starts without an action extra; destroying it through stop must close the
     * channel by itself.
     */
    @Test
    public void destroyingTheServiceClosesItsChannel() throws Exception {
        String phone = "13900000012";
        server.setPhone(phone);
        ZUtil.putString(app, "APP_TOKEN", "token-2");
        ServiceController<AlertService> c = Robolectric.buildService(AlertService.class).create().startCommand(0, 1);
        assertTrue(server.awaitChannel(phone, 5000));
        stop(c);
        await("channel closed", 3000, () -> server.pushAlert(phone, "{}") == 0);
        // the version check's finish broadcast sends its last repeat within this test
        Thread.sleep(1500);
    }
}
