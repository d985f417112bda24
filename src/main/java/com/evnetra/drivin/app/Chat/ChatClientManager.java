/*
 * Owns the app's chat client. connectClient gets a token through AccessTokenFetcher and creates a
 * client with default properties. The first client that connects is kept and handed to
 * ChannelManager. Later successful connects shut their extra client down but still report success,
 * so connectClient may be called again.
 */
package com.evnetra.drivin.app.Chat;

import android.content.Context;

import com.evnetra.drivin.app.Chat.listeners.TaskCompletionListener;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ErrorInfo;

/**
 * Holds the application's one chat client. MainApplication creates it with the application context.
 */
public class ChatClientManager {

    private final Context context;
    private ChatClient chatClient;

    public ChatClientManager(Context context) {
        this.context = context;
    }

    /**
     * Null until connectClient has succeeded.
     */
    public ChatClient getChatClient() {
        return chatClient;
    }

    /**
     * Fetches an access token for the organization and connects with it. The first client connected
     * is kept; ChannelManager is handed it.
     */
    public void connectClient(int organizationId, TaskCompletionListener<Void, String> listener) {
        new AccessTokenFetcher(context).fetch(organizationId, new TaskCompletionListener<String, String>() {
            @Override
            public void onSuccess(String token) {
                // Default properties; nothing is customized.
                ChatClient.Properties properties = new ChatClient.Properties.Builder().createProperties();
                ChatClient.create(context, token, properties, new CallbackListener<ChatClient>() {
                    @Override
                    public void onSuccess(ChatClient client) {
                        // Only the first client is kept, so this field and ChannelManager hold the
                        // same object. A client from a later connect is shut down.
                        if (chatClient == null) {
                            chatClient = client;
                            ChannelManager.getInstance().setChatClient(client);
                        } else if (client != chatClient) {
                            client.shutdown();
                        }
                        // Reported whether this client was kept or discarded.
                        listener.onSuccess(null);
                    }

                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        // Token errors and client creation errors both reach the listener as a
                        // single message string.
                        listener.onError(errorInfo.getMessage());
                    }
                });
            }

            @Override
            public void onError(String message) {
                listener.onError(message);
            }
        });
    }
}
