// Stand-in for Twilio Programmable Chat (com.twilio:chat-android), which no registry here serves:
// a message of a channel of the in-process chat service (see ChatService).
package com.twilio.chat;

import java.util.Date;

public class Message {

    public enum UpdateReason {
    }

    /**
     * What to send.
     */
    public static class Options {

        String body = "";

        public Options withBody(String body) {
            this.body = body;
            return this;
        }
    }

    public static Options options() {
        return new Options();
    }

    private final Channel channel;
    private final ChatService.MessageData data;

    Message(Channel channel, ChatService.MessageData data) {
        this.channel = channel;
        this.data = data;
    }

    public String getSid() {
        return data.sid;
    }

    public long getMessageIndex() {
        return data.index;
    }

    public String getMessageBody() {
        return data.body;
    }

    public Date getDateCreatedAsDate() {
        return data.dateCreated;
    }

    /**
     * The author, as a member of the channel.
     */
    public Member getMember() {
        return new Member(channel, data.author);
    }

    @Override
    public String toString() {
        return data.sid + " #" + data.index + " " + data.author + ": " + data.body;
    }
}
