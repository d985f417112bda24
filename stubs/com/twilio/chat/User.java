// Stand-in for Twilio Programmable Chat (com.twilio:chat-android), which no registry here serves:
// a user of the in-process chat service (see ChatService), as it was when asked for.
package com.twilio.chat;

public class User {

    public enum UpdateReason {
    }

    private final String friendlyName;
    private final boolean online;

    User(String friendlyName, boolean online) {
        this.friendlyName = friendlyName;
        this.online = online;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public boolean isOnline() {
        return online;
    }
}
