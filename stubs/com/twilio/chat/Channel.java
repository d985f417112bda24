// Stand-in for Twilio Programmable Chat (com.twilio:chat-android), which no registry here serves:
// one client's view of a channel of the in-process chat service (see ChatService). A client has one
// Channel object per channel, and the listeners added to it receive that channel's events. It
// parcels as its client and sid, and unparcels to the same object within the process.
package com.twilio.chat;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Channel implements Parcelable {

    public enum ChannelStatus {
        JOINED, INVITED, NOT_PARTICIPATING, UNKNOWN
    }

    public enum ChannelType {
        PUBLIC, PRIVATE
    }

    public enum UpdateReason {
        LAST_MESSAGE, LAST_CONSUMED_MESSAGE_INDEX
    }

    final ChatClient client;
    final ChatService.ChannelData data;
    private final List<ChannelListener> listeners = new CopyOnWriteArrayList<>();

    Channel(ChatClient client, ChatService.ChannelData data) {
        this.client = client;
        this.data = data;
    }

    public String getSid() {
        return data.sid;
    }

    public String getFriendlyName() {
        return data.friendlyName;
    }

    public ChannelStatus getStatus() {
        return ChatService.status(this);
    }

    public Date getDateUpdatedAsDate() {
        return data.dateUpdated;
    }

    public Members getMembers() {
        return new Members(this);
    }

    public Messages getMessages() {
        return new Messages(this);
    }

    public void addListener(ChannelListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ChannelListener listener) {
        listeners.remove(listener);
    }

    /**
     * Tells the other members that this client's user is typing (see ChatService).
     */
    public void typing() {
        ChatService.typing(this);
    }

    /**
     * Deletes the channel for everyone.
     */
    public void destroy(StatusListener listener) {
        if (ChatService.destroy(this)) {
            ChatService.post(listener::onSuccess);
        } else {
            ChatService.post(() -> listener.onError(new ErrorInfo(404, "Channel not found")));
        }
    }

    /**
     * Messages after this user's consumed index; 0 when not a member.
     */
    public void getUnconsumedMessagesCount(CallbackListener<Long> listener) {
        long count = ChatService.unconsumedCount(this);
        ChatService.post(() -> listener.onSuccess(count));
    }

    void notify(Consumer<ChannelListener> event) {
        for (ChannelListener listener : listeners) {
            ChatService.post(() -> {
                if (listeners.contains(listener)) {
                    event.accept(listener);
                }
            });
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(client.id);
        dest.writeString(data.sid);
    }

    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel source) {
            return ChatService.channelFromParcel(source.readInt(), source.readString());
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };
}
