// Stand-in for the MixPush client library (a push service over the phone makers' push channels;
// not served by any registry). It registers with an id made on this machine and hands the messages
// given to it to the app's receiver.
package com.mixpush.core;

/** The push channel a registration went through, and the id it gave. */
public class MixPushPlatform {

    public String platformName;
    private final String regId;

    public MixPushPlatform(String platformName, String regId) {
        this.platformName = platformName;
        this.regId = regId;
    }

    public String getRegId() {
        return regId;
    }
}
