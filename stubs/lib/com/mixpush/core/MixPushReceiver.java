// Stand-in for the MixPush client library (a push service over the phone makers' push channels;
// not served by any registry). It registers with an id made on this machine and hands the messages
// given to it to the app's receiver.
package com.mixpush.core;

import android.content.Context;

/** What the app is told by the push client; it extends this and overrides what it needs. */
public abstract class MixPushReceiver {

    public abstract void onRegisterSucceed(Context context, MixPushPlatform mixPushPlatform);

    public abstract void onNotificationMessageClicked(Context context, MixPushMessage mixPushMessage);

    public void onNotificationMessageArrived(Context context, MixPushMessage mixPushMessage) {
    }
}
