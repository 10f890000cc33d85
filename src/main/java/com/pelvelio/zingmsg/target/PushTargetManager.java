package com.pelvelio.zingmsg.target;

import android.app.Application;
import android.content.Context;

import com.mixpush.core.MixPushClient;
import com.mixpush.core.MixPushMessage;
import com.mixpush.core.MixPushPlatform;
import com.mixpush.core.MixPushReceiver;
import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.target.handle.impl.BaseHandleListener;
import com.pelvelio.zingmsg.target.handle.impl.HandleReceiverAlias;
import com.pelvelio.zingmsg.target.handle.impl.HandleReceiverMessage;
import com.pelvelio.zingmsg.target.handle.impl.HandleReceiverNotification;
import com.pelvelio.zingmsg.target.handle.impl.HandleReceiverNotificationOpened;
import com.pelvelio.zingmsg.target.handle.impl.HandleReceiverRegistration;
import com.pelvelio.zingmsg.target.model.PushTarget;
import com.pelvelio.zingmsg.target.model.PushTargetEnum;
import com.pelvelio.zingmsg.target.model.ReceiverInfo;
import com.pelvelio.zingmsg.tools.RomUtils;

import java.util.EnumMap;
import java.util.Map;

/**
 * Picks the push target from the device's ROM and hands each event the target reports to its
 * handler in target.handle.impl. Huawei devices skip the app's mix push setup (AppData), so on
 * HUAWEI this target registers with the push channel itself: the registration id becomes the
 * alias (saved and uploaded as the push id), notifications, their taps and messages go to their
 * handlers. Other targets are served by mix push and ZMixPushReceiver.
 */
public class PushTargetManager {
    private static final String TAG = "PushTargetManager";
    private static final PushTargetManager instance = new PushTargetManager();

    /** The kinds of push event, one handler each. */
    public enum ReceiverType {
        REGISTRATION, ALIAS, MESSAGE, NOTIFICATION, NOTIFICATION_OPENED
    }

    /**
     * Every ReceiverType gets a handler, so handle() finds one for any non-null type.
     */
    private final Map<ReceiverType, BaseHandleListener> handlers = new EnumMap<>(ReceiverType.class);
    private PushTarget pushTarget;
    private BasePushTargetInit targetInit;

    private PushTargetManager() {
        handlers.put(ReceiverType.REGISTRATION, new HandleReceiverRegistration());
        handlers.put(ReceiverType.ALIAS, new HandleReceiverAlias());
        handlers.put(ReceiverType.MESSAGE, new HandleReceiverMessage());
        handlers.put(ReceiverType.NOTIFICATION, new HandleReceiverNotification());
        handlers.put(ReceiverType.NOTIFICATION_OPENED, new HandleReceiverNotificationOpened());
    }

    public static PushTargetManager getInstance() {
        return instance;
    }

    /**
     * Must run before any event arrives; until then pushTarget and targetInit are null.
     */
    public void init(Application app) {
        // JPUSH is used when no brand matches the ROM type. If several brands match, the last one
        // wins.
        pushTarget = PushTarget.JPUSH;
        String romType = RomUtils.getRomType(app);
        for (PushTargetEnum target : PushTargetEnum.values()) {
            if (target.brand.equalsIgnoreCase(romType)) {
                // PushTarget needs a constant named like each matching PushTargetEnum; otherwise
                // valueOf throws IllegalArgumentException.
                pushTarget = PushTarget.valueOf(target.name());
            }
        }
        targetInit = new BasePushTargetInit(app) {
        };
        LogUtil.debug("init " + romType + " target " + pushTarget, TAG);
        // Only HUAWEI registers here; for other targets init sets no receiver.
        if (pushTarget == PushTarget.HUAWEI) {
            MixPushClient.getInstance().setPushReceiver(new TargetReceiver());
            MixPushClient.getInstance().register(app);
        }
    }

    public PushTarget getPushTarget() {
        return pushTarget;
    }

    public void handle(Context context, ReceiverType type, ReceiverInfo receiverInfo) {
        LogUtil.debug("handle " + type, TAG);
        handlers.get(type).handle(context, receiverInfo);
    }

    /** What the push channel reports for this target, as ReceiverInfo to the handlers. */
    private class TargetReceiver extends MixPushReceiver {
        @Override
        public void onRegisterSucceed(Context context, MixPushPlatform platform) {
            // The registration id is the content. The REGISTRATION handler runs before setAlias
            // and the ALIAS handler after it, both with the same info.
            ReceiverInfo info = new ReceiverInfo(pushTarget, null, platform.getRegId(), null);
            handle(context, ReceiverType.REGISTRATION, info);
            targetInit.setAlias(context, platform.getRegId(), info);
            handle(context, ReceiverType.ALIAS, info);
        }

        @Override
        public void onNotificationMessageArrived(Context context, MixPushMessage message) {
            handle(context, ReceiverType.NOTIFICATION, info(message));
        }

        @Override
        public void onNotificationMessageClicked(Context context, MixPushMessage message) {
            handle(context, ReceiverType.NOTIFICATION_OPENED, info(message));
        }

        private ReceiverInfo info(MixPushMessage message) {
            // The intent URI travels as the extra.
            return new ReceiverInfo(pushTarget, message.getTitle(), message.getDescription(), message.getIntenturi());
        }
    }
}
