// Stand-in for the MixPush client library (a push service over the phone makers' push channels;
// not served by any registry). It registers with an id made on this machine and hands the messages
// given to it to the app's receiver.
package com.mixpush.core;

/** Where the push client writes its log lines. */
public interface MixPushLogger {

    void log(String tag, String content, Throwable throwable);

    void log(String tag, String content);
}
