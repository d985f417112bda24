package com.evnetra.drivin.app.Chat.listeners;

import com.twilio.chat.Channel;

import java.util.List;

/**
 * Receives the user's channels once ChannelManager has loaded them.
 */
public interface LoadChannelListener {

    void onChannelsFinishedLoading(List<Channel> channelList);
}
