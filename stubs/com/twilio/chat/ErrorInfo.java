// Stand-in for Twilio Programmable Chat (com.twilio:chat-android), which no registry here serves:
// part of an in-process chat service (see ChatService). Why an operation failed.
package com.twilio.chat;

public class ErrorInfo {

    private final int code;
    private final String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
