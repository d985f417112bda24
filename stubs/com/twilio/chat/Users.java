// Stand-in for Twilio Programmable Chat (com.twilio:chat-android), which no registry here serves:
// the users of the in-process chat service (see ChatService).
package com.twilio.chat;

import java.util.List;

public class Users {

    Users() {
    }

    /**
     * The descriptors of the channel's members.
     */
    public void getChannelUserDescriptors(String channelSid, CallbackListener<Paginator<UserDescriptor>> listener) {
        List<UserDescriptor> descriptors = ChatService.channelUserDescriptors(channelSid);
        if (descriptors == null) {
            ChatService.post(() -> listener.onError(new ErrorInfo(404, "Channel not found")));
        } else {
            ChatService.post(() -> listener.onSuccess(new Paginator<>(descriptors)));
        }
    }
}
