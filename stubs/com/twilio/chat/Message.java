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

    private final ChatService.MessageData data;

    Message(ChatService.MessageData data) {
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
     * The author's identity.
     */
    public String getAuthor() {
        return data.author;
    }

    @Override
    public String toString() {
        return data.sid + " #" + data.index + " " + data.author + ": " + data.body;
    }
}
