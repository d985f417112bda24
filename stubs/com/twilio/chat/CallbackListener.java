// Stand-in for Twilio Programmable Chat (com.twilio:chat-android), which no registry here serves:
// part of an in-process chat service (see ChatService). Receives the result of an asynchronous call,
// on the main thread.
package com.twilio.chat;

public abstract class CallbackListener<T> {

    public abstract void onSuccess(T result);

    public void onError(ErrorInfo errorInfo) {
    }
}
