package com.evnetra.drivin.app.Chat.listeners;

/**
 * Told by ChannelManager that a joined channel has messages the user has not read.
 */
public interface NotificationListener {

    void onChannelsnewNotif();
}
