// Stand-in for Twilio Programmable Chat (com.twilio:chat-android), which no registry here serves:
// a client of the in-process chat service (see ChatService), acting for the identity named in its
// access token.
package com.twilio.chat;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class ChatClient {

    public enum SynchronizationStatus {
    }

    public enum ConnectionState {
    }

    /**
     * Connection settings. The in-process service needs none.
     */
    public static class Properties {

        public static class Builder {
            public Properties createProperties() {
                return new Properties();
            }
        }
    }

    final int id;
    final String identity;
    // sid -> this client's Channel object, so listeners added to it get the channel's events
    // (guarded by ChatService.class)
    final Map<String, Channel> views = new HashMap<>();
    private final Channels channels = new Channels(this);
    private final Users users = new Users();
    private volatile ChatClientListener listener;

    ChatClient(int id, String identity) {
        this.id = id;
        this.identity = identity;
    }

    /**
     * Connects as the identity in the token (see ChatService); onError if the token is not one.
     */
    public static void create(Context context, String token, Properties properties, CallbackListener<ChatClient> listener) {
        String identity = ChatService.identityOf(token);
        if (identity == null) {
            ChatService.post(() -> listener.onError(new ErrorInfo(401, "Invalid access token")));
            return;
        }
        ChatClient client = ChatService.register(identity);
        ChatService.post(() -> listener.onSuccess(client));
    }

    public void setListener(ChatClientListener listener) {
        this.listener = listener;
    }

    public Channels getChannels() {
        return channels;
    }

    public Users getUsers() {
        return users;
    }

    /**
     * Accepts a new token for the same identity.
     */
    public void updateToken(String token, StatusListener listener) {
        if (identity.equals(ChatService.identityOf(token))) {
            ChatService.post(listener::onSuccess);
        } else {
            ChatService.post(() -> listener.onError(new ErrorInfo(401, "Token of another identity")));
        }
    }

    /**
     * Disconnects: the service sends this client no more events.
     */
    public void shutdown() {
        ChatService.unregister(this);
        listener = null;
    }

    Channel channel(ChatService.ChannelData data) {
        Channel channel = views.get(data.sid);
        if (channel == null) {
            channel = new Channel(this, data);
            views.put(data.sid, channel);
        }
        return channel;
    }

    Channel existingChannel(String sid) {
        return views.get(sid);
    }

    void notify(Consumer<ChatClientListener> event) {
        ChatService.post(() -> {
            ChatClientListener current = listener;
            if (current != null) {
                event.accept(current);
            }
        });
    }
}
