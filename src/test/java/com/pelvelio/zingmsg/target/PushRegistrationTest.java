/*
 * Tests push registration. The push client is registered with ZMixPushReceiver, its id must reach
 * the server and be stored both as the push id and as the uploaded id, and a second registration
 * must not upload it again. A delivered message carries an intent URI whose alertMsgR extra is a
 * pipe-separated alert, and that alert's id gets acknowledged. With the manufacturer changed, the
 * target manager picks the matching target, and a click opens WebViewActivity with the whole URI.
 */
package com.pelvelio.zingmsg.target;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.mixpush.core.MixPushClient;
import com.mixpush.core.MixPushMessage;
import com.pelvelio.zingmsg.receiver.ZMixPushReceiver;
import com.pelvelio.zingmsg.service.BgTestBase;
import com.pelvelio.zingmsg.target.model.PushTarget;
import com.pelvelio.zingmsg.tools.ZUtil;
import com.pelvelio.zingmsg.ui.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.util.Collections;

/** Push registration: the push client's id saved and uploaded once, notifications acknowledged, the target handlers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushRegistrationTest extends BgTestBase {

    @Test
    public void mixPushIdIsUploadedOnceAndAnAlertNotificationAcknowledged() throws Exception {
        // what AppData does off Huawei
        PushTargetManager.getInstance().init(app);
        MixPushClient.getInstance().setPushReceiver(new ZMixPushReceiver());
        MixPushClient.getInstance().register(app);
        String id = MixPushClient.getInstance().getRegId();
        // The upload runs in the background; getHasUpdatePushId holds the id once the server has
        // taken it.
        await("push id uploaded", 5000, () -> id.equals(ZUtil.getHasUpdatePushId()));
        assertEquals(id, ZUtil.getPushId());
        assertEquals(PushTarget.JPUSH, PushTargetManager.getInstance().getPushTarget());
        // A repeat registration with the same id; the frequency check at the end proves it sent
        // nothing new.
        MixPushClient.getInstance().register(app);

        // The alertMsgR extra uses the same field order as AlertService's channel messages, with
        // the alert id third.
        MixPushClient.getInstance().deliver(app, new MixPushMessage("外卖", "新订单",
                "intent:#Intent;S.alertMsgR=|new|p-1|WM_SHOP|o-9|新订单|外卖|S.rom=local;end"));
        await("ack", 5000, () -> server.acks().contains("p-1"));
        // The id reached the server exactly once, even though register was called twice.
        assertEquals(1, Collections.frequency(server.pushIds(), id));
    }

    @Test
    public void onHuaweiTheTargetHandlersRegisterAndOpenTheScreen() throws Exception {
        // The manufacturer is set before init, so init picks the target that matches it.
        ShadowBuild.setManufacturer("HUAWEI");
        PushTargetManager.getInstance().init(app);
        assertEquals(PushTarget.HUAWEI, PushTargetManager.getInstance().getPushTarget());
        String id = MixPushClient.getInstance().getRegId();
        await("push id uploaded", 5000, () -> id.equals(ZUtil.getHasUpdatePushId()));
        assertEquals(id, ZUtil.getPushId());

        String uri = "intent:#Intent;S.alertMsgR=|new|p-2|WM_SHOP|o-8|c|t|S.rom=huawei;end";
        MixPushClient.getInstance().click(app, new MixPushMessage("t", "c", uri));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        // The extra holds the entire clicked URI, not just the alertMsgR field inside it.
        assertEquals(uri, opened.getStringExtra("alertMsgR"));
    }
}
