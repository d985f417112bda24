// Stand-in for Twilio Programmable Chat (com.twilio:chat-android), which no registry here serves:
// the in-process chat service behind the other classes of this package. Not a class of the library.
//
// One static, in-memory service is shared by every ChatClient of the process (and so by every user
// the process plays): channels with their members, messages and consumed indices, and users' names.
// Nothing is kept on disk. Every result and event reaches its listener on the main thread.
//
// Access token: "chat:" followed by the user's identity, e.g. "chat:42" (tokenFor). The backend
// stand-in issues it (identity = the user's id) and ChatClient.create takes the identity from it;
// any other string is refused.
//
// What the service does:
// - A client sees a channel when it is a member, when it created it, or when the channel is PUBLIC;
//   its status is JOINED for a member, NOT_PARTICIPATING otherwise, UNKNOWN once the channel is gone.
// - The creator of a channel is not made a member: members come in through addMember (the
//   backend stand-in's join request), which sends onChannelJoined to the added user's clients.
// - A message gets the next index (0, 1, ...) and moves its author's consumed index to it. The
//   unconsumed count is the number of messages after the member's consumed index (all of them
//   while the member has consumed none).
// - typing() sends onTypingStarted to the other members' channel listeners and onTypingEnded five
//   seconds after the last typing() or when the typist sends a message.
// - A user is online while a client of that identity exists; a user's name is the one given to
//   putUser, the identity until then.
package com.twilio.chat;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class ChatService {

    static final String TOKEN_PREFIX = "chat:";
    static final long TYPING_TIMEOUT_MS = 5000;

    private static final List<ChatClient> clients = new ArrayList<>();
    private static final Map<String, ChannelData> channels = new LinkedHashMap<>();
    private static final Map<String, String> userNames = new HashMap<>();
    private static int nextId = 1;
    private static Handler handler;

    static final class ChannelData {
        final String sid;
        final String friendlyName;
        final Channel.ChannelType type;
        final String createdBy;
        Date dateUpdated = new Date();
        // identity -> index of the last message the member consumed (null: none yet)
        final Map<String, Long> members = new LinkedHashMap<>();
        final List<MessageData> messages = new ArrayList<>();
        final Map<String, Runnable> typingEnds = new HashMap<>();

        ChannelData(String sid, String friendlyName, Channel.ChannelType type, String createdBy) {
            this.sid = sid;
            this.friendlyName = friendlyName;
            this.type = type;
            this.createdBy = createdBy;
        }
    }

    static final class MessageData {
        final String sid;
        final long index;
        final String author;
        final String body;
        final Date dateCreated = new Date();

        MessageData(String sid, long index, String author, String body) {
            this.sid = sid;
            this.index = index;
            this.author = author;
            this.body = body;
        }
    }

    private ChatService() {
    }

    /**
     * The access token for identity, as the backend stand-in issues it.
     */
    public static String tokenFor(String identity) {
        return TOKEN_PREFIX + identity;
    }

    /**
     * Sets the name the other users see for identity.
     */
    public static synchronized void putUser(String identity, String friendlyName) {
        userNames.put(identity, friendlyName);
    }

    /**
     * Makes identity a member of the channel. Returns false if there is no such channel.
     */
    public static synchronized boolean addMember(String channelSid, String identity) {
        ChannelData data = channels.get(channelSid);
        if (data == null) {
            return false;
        }
        if (data.members.containsKey(identity)) {
            return true;
        }
        data.members.put(identity, null);
        for (ChatClient client : clients) {
            if (client.identity.equals(identity)) {
                Channel channel = client.channel(data);
                client.notify(l -> l.onChannelJoined(channel));
            }
            Channel view = client.existingChannel(data.sid);
            if (view != null) {
                Member member = new Member(view, identity);
                view.notify(l -> l.onMemberAdded(member));
            }
        }
        return true;
    }

    /**
     * Forgets every client, channel and user.
     */
    public static synchronized void reset() {
        for (ChannelData data : channels.values()) {
            for (Runnable end : data.typingEnds.values()) {
                handler().removeCallbacks(end);
            }
        }
        clients.clear();
        channels.clear();
        userNames.clear();
        nextId = 1;
    }

    static String identityOf(String token) {
        if (token == null || !token.startsWith(TOKEN_PREFIX) || token.length() == TOKEN_PREFIX.length()) {
            return null;
        }
        return token.substring(TOKEN_PREFIX.length());
    }

    static synchronized ChatClient register(String identity) {
        ChatClient client = new ChatClient(nextId++, identity);
        clients.add(client);
        return client;
    }

    static synchronized void unregister(ChatClient client) {
        clients.remove(client);
    }

    static synchronized void post(Runnable runnable) {
        handler().post(runnable);
    }

    private static Handler handler() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    private static boolean visible(ChannelData data, String identity) {
        return data.type == Channel.ChannelType.PUBLIC || data.createdBy.equals(identity)
                || data.members.containsKey(identity);
    }

    /**
     * The channel's data while it exists, null once it has been destroyed.
     */
    private static ChannelData live(Channel channel) {
        return channels.get(channel.getSid()) == channel.data ? channel.data : null;
    }

    private static ChannelData joined(Channel channel) {
        ChannelData data = live(channel);
        return data != null && data.members.containsKey(channel.client.identity) ? data : null;
    }

    static synchronized Channel createChannel(ChatClient creator, String friendlyName, Channel.ChannelType type) {
        ChannelData data = new ChannelData("CH" + nextId++, friendlyName, type, creator.identity);
        channels.put(data.sid, data);
        for (ChatClient client : clients) {
            if (visible(data, client.identity)) {
                Channel channel = client.channel(data);
                client.notify(l -> l.onChannelAdded(channel));
            }
        }
        return creator.channel(data);
    }

    static synchronized List<Channel> subscribedChannels(ChatClient client) {
        List<Channel> list = new ArrayList<>();
        for (ChannelData data : channels.values()) {
            if (visible(data, client.identity)) {
                list.add(client.channel(data));
            }
        }
        return list;
    }

    static synchronized Channel channelFromParcel(int clientId, String sid) {
        for (ChatClient client : clients) {
            if (client.id == clientId) {
                Channel view = client.existingChannel(sid);
                ChannelData data = channels.get(sid);
                return view != null || data == null ? view : client.channel(data);
            }
        }
        return null;
    }

    static synchronized Channel.ChannelStatus status(Channel channel) {
        ChannelData data = live(channel);
        if (data == null) {
            return Channel.ChannelStatus.UNKNOWN;
        }
        return data.members.containsKey(channel.client.identity)
                ? Channel.ChannelStatus.JOINED : Channel.ChannelStatus.NOT_PARTICIPATING;
    }

    static synchronized boolean destroy(Channel channel) {
        ChannelData data = live(channel);
        if (data == null) {
            return false;
        }
        channels.remove(data.sid);
        for (Runnable end : data.typingEnds.values()) {
            handler().removeCallbacks(end);
        }
        for (ChatClient client : clients) {
            if (visible(data, client.identity)) {
                Channel view = client.channel(data);
                client.notify(l -> l.onChannelDeleted(view));
            }
            client.views.remove(data.sid);
        }
        return true;
    }

    static synchronized List<Member> members(Channel channel) {
        List<Member> list = new ArrayList<>();
        for (String identity : channel.data.members.keySet()) {
            list.add(new Member(channel, identity));
        }
        return list;
    }

    static synchronized Long consumedIndex(Channel channel, String identity) {
        return channel.data.members.get(identity);
    }

    /**
     * Null when the client is not a member of a live channel.
     */
    static synchronized Message sendMessage(Channel channel, String body) {
        ChannelData data = joined(channel);
        if (data == null) {
            return null;
        }
        String author = channel.client.identity;
        MessageData messageData = new MessageData("IM" + nextId++, data.messages.size(), author, body);
        data.messages.add(messageData);
        data.dateUpdated = messageData.dateCreated;
        data.members.put(author, messageData.index);
        stopTyping(data, author);
        for (ChatClient client : clients) {
            if (visible(data, client.identity)) {
                Channel view = client.channel(data);
                Message message = new Message(messageData);
                view.notify(l -> l.onMessageAdded(message));
                client.notify(l -> l.onChannelUpdated(view, Channel.UpdateReason.LAST_MESSAGE));
            }
        }
        return new Message(messageData);
    }

    /**
     * The last count messages, oldest first. Null when the client is not a member of a live channel.
     */
    static synchronized List<Message> lastMessages(Channel channel, int count) {
        ChannelData data = joined(channel);
        if (data == null) {
            return null;
        }
        List<Message> list = new ArrayList<>();
        for (int i = Math.max(0, data.messages.size() - count); i < data.messages.size(); i++) {
            list.add(new Message(data.messages.get(i)));
        }
        return list;
    }

    /**
     * Marks every message consumed by the client's user and returns the unconsumed count left (0).
     * Null when the client is not a member of a live channel.
     */
    static synchronized Long setAllConsumed(Channel channel) {
        ChannelData data = joined(channel);
        if (data == null) {
            return null;
        }
        String identity = channel.client.identity;
        Long last = data.messages.isEmpty() ? null : (long) data.messages.size() - 1;
        if (last != null && !last.equals(data.members.get(identity))) {
            data.members.put(identity, last);
            for (ChatClient client : clients) {
                Channel view = client.existingChannel(data.sid);
                if (view != null) {
                    Member member = new Member(view, identity);
                    view.notify(l -> l.onMemberUpdated(member, Member.UpdateReason.LAST_CONSUMED_MESSAGE_INDEX));
                }
                if (client.identity.equals(identity)) {
                    Channel updated = client.channel(data);
                    client.notify(l -> l.onChannelUpdated(updated, Channel.UpdateReason.LAST_CONSUMED_MESSAGE_INDEX));
                }
            }
        }
        return 0L;
    }

    static synchronized long unconsumedCount(Channel channel) {
        ChannelData data = joined(channel);
        if (data == null) {
            return 0;
        }
        Long consumed = data.members.get(channel.client.identity);
        return data.messages.size() - (consumed == null ? 0 : consumed + 1);
    }

    static synchronized void typing(Channel channel) {
        ChannelData data = joined(channel);
        if (data == null) {
            return;
        }
        String identity = channel.client.identity;
        Runnable end = data.typingEnds.remove(identity);
        if (end != null) {
            handler().removeCallbacks(end);
        } else {
            notifyTyping(data, identity, true);
        }
        end = () -> stopTyping(data, identity);
        data.typingEnds.put(identity, end);
        handler().postDelayed(end, TYPING_TIMEOUT_MS);
    }

    private static synchronized void stopTyping(ChannelData data, String identity) {
        Runnable end = data.typingEnds.remove(identity);
        if (end != null) {
            handler().removeCallbacks(end);
            notifyTyping(data, identity, false);
        }
    }

    private static void notifyTyping(ChannelData data, String identity, boolean started) {
        for (ChatClient client : clients) {
            Channel view = client.existingChannel(data.sid);
            if (view != null && !client.identity.equals(identity)) {
                Member member = new Member(view, identity);
                Consumer<ChannelListener> event = started
                        ? l -> l.onTypingStarted(view, member) : l -> l.onTypingEnded(view, member);
                view.notify(event);
            }
        }
    }

    static synchronized User user(String identity) {
        boolean online = false;
        for (ChatClient client : clients) {
            online |= client.identity.equals(identity);
        }
        String name = userNames.get(identity);
        return new User(name != null ? name : identity, online);
    }

    /**
     * The descriptors of the channel's members, null if there is no such channel.
     */
    static synchronized List<UserDescriptor> channelUserDescriptors(String channelSid) {
        ChannelData data = channels.get(channelSid);
        if (data == null) {
            return null;
        }
        List<UserDescriptor> list = new ArrayList<>();
        for (String identity : data.members.keySet()) {
            User user = user(identity);
            list.add(new UserDescriptor(identity, user.getFriendlyName()));
        }
        return list;
    }
}
