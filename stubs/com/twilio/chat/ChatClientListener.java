// Stand-in for Twilio Programmable Chat (com.twilio:chat-android), which no registry here serves:
// part of an in-process chat service (see ChatService). Events of one client, called on the main
// thread. The service sends onChannelAdded (a channel this user created), onChannelJoined (this
// user was added to a channel), onChannelUpdated (LAST_MESSAGE, LAST_CONSUMED_MESSAGE_INDEX) and
// onChannelDeleted; the other events belong to the hosted service and are never sent.
package com.twilio.chat;

public interface ChatClientListener {

    void onChannelAdded(Channel channel);

    void onChannelUpdated(Channel channel, Channel.UpdateReason updateReason);

    void onChannelDeleted(Channel channel);

    void onChannelSynchronizationChange(Channel channel);

    void onError(ErrorInfo errorInfo);

    void onUserUpdated(User user, User.UpdateReason reason);

    void onUserSubscribed(User user);

    void onUserUnsubscribed(User user);

    void onChannelJoined(Channel channel);

    void onChannelInvited(Channel channel);

    void onClientSynchronization(ChatClient.SynchronizationStatus synchronizationStatus);

    void onNewMessageNotification(String channelSid, String messageSid, long messageIndex);

    void onAddedToChannelNotification(String channelSid);

    void onInvitedToChannelNotification(String channelSid);

    void onRemovedFromChannelNotification(String channelSid);

    void onNotificationSubscribed();

    void onNotificationFailed(ErrorInfo errorInfo);

    void onConnectionStateChange(ChatClient.ConnectionState connectionState);

    void onTokenExpired();

    void onTokenAboutToExpire();
}
