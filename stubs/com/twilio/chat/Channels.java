// Stand-in for Twilio Programmable Chat (com.twilio:chat-android), which no registry here serves:
// a client's access to the channels of the in-process chat service (see ChatService).
package com.twilio.chat;

import java.util.List;

public class Channels {

    private final ChatClient client;

    Channels(ChatClient client) {
        this.client = client;
    }

    public ChannelBuilder channelBuilder() {
        return new ChannelBuilder(client);
    }

    /**
     * The channels this client's user sees (see ChatService), oldest first.
     */
    public List<Channel> getSubscribedChannels() {
        return ChatService.subscribedChannels(client);
    }

    public static class ChannelBuilder {

        private final ChatClient client;
        private String friendlyName = "";
        private Channel.ChannelType type = Channel.ChannelType.PUBLIC;

        ChannelBuilder(ChatClient client) {
            this.client = client;
        }

        public ChannelBuilder withFriendlyName(String friendlyName) {
            this.friendlyName = friendlyName;
            return this;
        }

        public ChannelBuilder withType(Channel.ChannelType type) {
            this.type = type;
            return this;
        }

        /**
         * Creates the channel. Its creator is not made a member (see ChatService).
         */
        public void build(CallbackListener<Channel> listener) {
            Channel channel = ChatService.createChannel(client, friendlyName, type);
            ChatService.post(() -> listener.onSuccess(channel));
        }
    }
}
