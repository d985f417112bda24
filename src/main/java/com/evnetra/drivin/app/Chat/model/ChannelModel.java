package com.evnetra.drivin.app.Chat.model;

import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;

import java.util.Date;

/**
 * A channel as the channel list shows it. foundedName is the display name the list resolved for a
 * one-to-one channel (the other member's name); it is null until then.
 */
public class ChannelModel {

    private final Channel channel;
    private String foundedName;

    public ChannelModel(Channel channel) {
        this.channel = channel;
    }

    public String getSid() {
        return channel.getSid();
    }

    public String getFriendlyName() {
        return channel.getFriendlyName();
    }

    public Channel.ChannelStatus getStatus() {
        return channel.getStatus();
    }

    /**
     * Never null, so the list can sort by it.
     */
    public Date getDateUpdatedAsDate() {
        Date date = channel.getDateUpdatedAsDate();
        return date != null ? date : new Date(0);
    }

    public void getChannel(CallbackListener<Channel> listener) {
        listener.onSuccess(channel);
    }

    public String getFoundedName() {
        return foundedName;
    }

    public void setFoundedName(String foundedName) {
        this.foundedName = foundedName;
    }
}
