// Stand-in for Twilio Programmable Chat (com.twilio:chat-android), which no registry here serves:
// part of an in-process chat service (see ChatService). The service holds everything in memory, so
// a result is always one page.
package com.twilio.chat;

import java.util.List;

public class Paginator<T> {

    private final List<T> items;

    Paginator(List<T> items) {
        this.items = items;
    }

    public List<T> getItems() {
        return items;
    }
}
