// Stand-in for Twilio Programmable Chat (com.twilio:chat-android), which no registry here serves:
// the messages of a channel of the in-process chat service (see ChatService). Only members may read,
// send and consume; others get onError.
package com.twilio.chat;

import java.util.List;

public class Messages {

    private final Channel channel;

    Messages(Channel channel) {
        this.channel = channel;
    }

    /**
     * The last count messages, oldest first.
     */
    public void getLastMessages(int count, CallbackListener<List<Message>> listener) {
        List<Message> messages = ChatService.lastMessages(channel, count);
        if (messages == null) {
            ChatService.post(() -> listener.onError(notMember()));
        } else {
            ChatService.post(() -> listener.onSuccess(messages));
        }
    }

    public void sendMessage(Message.Options options, CallbackListener<Message> listener) {
        Message message = ChatService.sendMessage(channel, options.body);
        if (message == null) {
            ChatService.post(() -> listener.onError(notMember()));
        } else {
            ChatService.post(() -> listener.onSuccess(message));
        }
    }

    /**
     * Marks every message consumed by this user; the result is the unconsumed count left.
     */
    public void setAllMessagesConsumedWithResult(CallbackListener<Long> listener) {
        Long left = ChatService.setAllConsumed(channel);
        if (left == null) {
            ChatService.post(() -> listener.onError(notMember()));
        } else {
            ChatService.post(() -> listener.onSuccess(left));
        }
    }

    private static ErrorInfo notMember() {
        return new ErrorInfo(403, "Not a member of the channel");
    }
}
