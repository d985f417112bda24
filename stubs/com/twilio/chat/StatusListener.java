// Stand-in for Twilio Programmable Chat (com.twilio:chat-android), which no registry here serves:
// part of an in-process chat service (see ChatService). Told, on the main thread, whether an
// operation without a result succeeded.
package com.twilio.chat;

public abstract class StatusListener {

    public abstract void onSuccess();

    public void onError(ErrorInfo errorInfo) {
    }
}
