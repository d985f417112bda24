package com.evnetra.drivin.app.Chat;

import com.evnetra.drivin.app.Chat.listeners.LoadChannelListener;
import com.evnetra.drivin.app.Chat.listeners.NotificationListener;
import com.evnetra.drivin.app.Chat.listeners.TaskCompletionListener;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ChatClientListener;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.Paginator;
import com.twilio.chat.StatusListener;
import com.twilio.chat.User;
import com.twilio.chat.UserDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The chat screens' access to the connected client's channels. ChatClientManager hands it every
 * client it connects. It listens to that client, passes each event on to the screen set with
 * setChannelListener, and tells the NotificationListener when a joined channel has unread messages.
 */
public class ChannelManager {

    private static ChannelManager instance;

    private ChatClient chatClient;
    private ChatClientListener channelListener;
    private NotificationListener notificationListener;
    /**
     * Written by the chat screen (setCurrentInfoUsers) and read by the info screen.
     */
    private HashMap<String, UserDescriptor> userDescriptorHashMap = new HashMap<>();

    public static synchronized ChannelManager getInstance() {
        if (instance == null) {
            instance = new ChannelManager();
        }
        return instance;
    }

    void setChatClient(ChatClient chatClient) {
        this.chatClient = chatClient;
        chatClient.setListener(clientListener);
        checkUnreadMessages();
    }

    public void setChannelListener(ChatClientListener channelListener) {
        this.channelListener = channelListener;
    }

    /**
     * Checks the joined channels at once, and again whenever a message arrives or a channel is joined.
     */
    public void setNotificationListener(NotificationListener notificationListener) {
        this.notificationListener = notificationListener;
        checkUnreadMessages();
    }

    public void populateChannels(LoadChannelListener listener) {
        listener.onChannelsFinishedLoading(getChannels());
    }

    /**
     * The channels the user sees now, empty while there is no client.
     */
    public List<Channel> getChannels() {
        return chatClient != null ? chatClient.getChannels().getSubscribedChannels() : new ArrayList<>();
    }

    public void deleteChannelWithHandler(Channel channel, StatusListener listener) {
        channel.destroy(listener);
    }

    /**
     * The channel's members' descriptors, by identity.
     */
    public void getUserInfo(Channel channel, TaskCompletionListener<HashMap<String, UserDescriptor>, String> listener) {
        chatClient.getUsers().getChannelUserDescriptors(channel.getSid(), new CallbackListener<Paginator<UserDescriptor>>() {
            @Override
            public void onSuccess(Paginator<UserDescriptor> paginator) {
                HashMap<String, UserDescriptor> users = new HashMap<>();
                for (UserDescriptor userDescriptor : paginator.getItems()) {
                    users.put(userDescriptor.getIdentity(), userDescriptor);
                }
                listener.onSuccess(users);
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                listener.onError(errorInfo.getMessage());
            }
        });
    }

    public void setCurrentInfoUsers(HashMap<String, UserDescriptor> users) {
        userDescriptorHashMap = users;
    }

    public HashMap<String, UserDescriptor> getUserDescriptorHashMap() {
        return userDescriptorHashMap;
    }

    private void checkUnreadMessages() {
        if (notificationListener == null || chatClient == null) {
            return;
        }
        for (Channel channel : getChannels()) {
            checkUnreadMessages(channel);
        }
    }

    private void checkUnreadMessages(Channel channel) {
        if (notificationListener == null || channel.getStatus() != Channel.ChannelStatus.JOINED) {
            return;
        }
        channel.getUnconsumedMessagesCount(new CallbackListener<Long>() {
            @Override
            public void onSuccess(Long count) {
                if (count != null && count > 0 && notificationListener != null) {
                    notificationListener.onChannelsnewNotif();
                }
            }
        });
    }

    private final ChatClientListener clientListener = new ChatClientListener() {
        @Override
        public void onChannelAdded(Channel channel) {
            if (channelListener != null) channelListener.onChannelAdded(channel);
        }

        @Override
        public void onChannelUpdated(Channel channel, Channel.UpdateReason updateReason) {
            if (channelListener != null) channelListener.onChannelUpdated(channel, updateReason);
            if (updateReason == Channel.UpdateReason.LAST_MESSAGE) {
                checkUnreadMessages(channel);
            }
        }

        @Override
        public void onChannelDeleted(Channel channel) {
            if (channelListener != null) channelListener.onChannelDeleted(channel);
        }

        @Override
        public void onChannelSynchronizationChange(Channel channel) {
            if (channelListener != null) channelListener.onChannelSynchronizationChange(channel);
        }

        @Override
        public void onError(ErrorInfo errorInfo) {
            if (channelListener != null) channelListener.onError(errorInfo);
        }

        @Override
        public void onUserUpdated(User user, User.UpdateReason reason) {
            if (channelListener != null) channelListener.onUserUpdated(user, reason);
        }

        @Override
        public void onUserSubscribed(User user) {
            if (channelListener != null) channelListener.onUserSubscribed(user);
        }

        @Override
        public void onUserUnsubscribed(User user) {
            if (channelListener != null) channelListener.onUserUnsubscribed(user);
        }

        @Override
        public void onChannelJoined(Channel channel) {
            if (channelListener != null) channelListener.onChannelJoined(channel);
            checkUnreadMessages(channel);
        }

        @Override
        public void onChannelInvited(Channel channel) {
            if (channelListener != null) channelListener.onChannelInvited(channel);
        }

        @Override
        public void onClientSynchronization(ChatClient.SynchronizationStatus synchronizationStatus) {
            if (channelListener != null) channelListener.onClientSynchronization(synchronizationStatus);
        }

        @Override
        public void onNewMessageNotification(String channelSid, String messageSid, long messageIndex) {
            if (channelListener != null) channelListener.onNewMessageNotification(channelSid, messageSid, messageIndex);
        }

        @Override
        public void onAddedToChannelNotification(String channelSid) {
            if (channelListener != null) channelListener.onAddedToChannelNotification(channelSid);
        }

        @Override
        public void onInvitedToChannelNotification(String channelSid) {
            if (channelListener != null) channelListener.onInvitedToChannelNotification(channelSid);
        }

        @Override
        public void onRemovedFromChannelNotification(String channelSid) {
            if (channelListener != null) channelListener.onRemovedFromChannelNotification(channelSid);
        }

        @Override
        public void onNotificationSubscribed() {
            if (channelListener != null) channelListener.onNotificationSubscribed();
        }

        @Override
        public void onNotificationFailed(ErrorInfo errorInfo) {
            if (channelListener != null) channelListener.onNotificationFailed(errorInfo);
        }

        @Override
        public void onConnectionStateChange(ChatClient.ConnectionState connectionState) {
            if (channelListener != null) channelListener.onConnectionStateChange(connectionState);
        }

        @Override
        public void onTokenExpired() {
            if (channelListener != null) channelListener.onTokenExpired();
        }

        @Override
        public void onTokenAboutToExpire() {
            if (channelListener != null) channelListener.onTokenAboutToExpire();
        }
    };
}
