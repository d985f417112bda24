// Stand-in for Twilio Programmable Chat (com.twilio:chat-android), which no registry here serves:
// what the in-process chat service (see ChatService) tells of a user without subscribing to it.
package com.twilio.chat;

public class UserDescriptor {

    private final String identity;
    private final String friendlyName;

    UserDescriptor(String identity, String friendlyName) {
        this.identity = identity;
        this.friendlyName = friendlyName;
    }

    public String getIdentity() {
        return identity;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
