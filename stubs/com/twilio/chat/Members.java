// Stand-in for Twilio Programmable Chat (com.twilio:chat-android), which no registry here serves:
// the members of a channel of the in-process chat service (see ChatService).
package com.twilio.chat;

import java.util.List;

public class Members {

    private final Channel channel;

    Members(Channel channel) {
        this.channel = channel;
    }

    /**
     * The current members, in the order they joined.
     */
    public List<Member> getMembersList() {
        return ChatService.members(channel);
    }
}
