// Stand-in for Twilio Programmable Chat (com.twilio:chat-android), which no registry here serves:
// a member of a channel of the in-process chat service (see ChatService).
package com.twilio.chat;

public class Member {

    public enum UpdateReason {
        LAST_CONSUMED_MESSAGE_INDEX
    }

    private final Channel channel;
    private final String identity;

    Member(Channel channel, String identity) {
        this.channel = channel;
        this.identity = identity;
    }

    public String getIdentity() {
        return identity;
    }

    /**
     * Index of the last message this member consumed, null if none yet.
     */
    public Long getLastConsumedMessageIndex() {
        return ChatService.consumedIndex(channel, identity);
    }

    public void getAndSubscribeUser(CallbackListener<User> listener) {
        User user = ChatService.user(identity);
        ChatService.post(() -> listener.onSuccess(user));
    }
}
