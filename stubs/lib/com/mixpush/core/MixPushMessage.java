// Stand-in for the MixPush client library (a push service over the phone makers' push channels;
// not served by any registry). It registers with an id made on this machine and hands the messages
// given to it to the app's receiver.
package com.mixpush.core;

/** A pushed notification: its title, text, the intent URI it opens, and the channel it came by. */
public class MixPushMessage {

    private String title;
    private String description;
    private String intenturi;
    private String platform;

    public MixPushMessage() {
    }

    public MixPushMessage(String title, String description, String intenturi) {
        this.title = title;
        this.description = description;
        this.intenturi = intenturi;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIntenturi() {
        return intenturi;
    }

    public void setIntenturi(String intenturi) {
        this.intenturi = intenturi;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}
