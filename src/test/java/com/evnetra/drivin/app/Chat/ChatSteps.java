package com.evnetra.drivin.app.Chat;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.evnetra.drivin.app.activities.ScenariosActivity;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ChatService;
import com.twilio.chat.Message;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Steps of the chat tests: the driver's way into the chat, and the supervisor's side of it. */
final class ChatSteps {

    /** The stand-ins, with the chat service emptied for each test. */
    static StandIns standIns() {
        return new StandIns() {
            @Override
            protected void before() throws Throwable {
                super.before();
                ChatService.reset();
            }
        };
    }

    /** Logs in as the driver with chat and waits for the chat on the plans screen. */
    static ScenariosActivity plans() throws Exception {
        // visible before resumed: the menu exists (as after a device's first frame) before the plans load returns
        ScenariosActivity plans = Robolectric.buildActivity(ScenariosActivity.class,
                StandIns.logIn("chofer@evnetra.cl", "clave123")).create().start().postCreate(null).visible().resume().get();
        StandIns.waitFor(() -> plans.findViewById(R.id.layout_chat).getVisibility() == View.VISIBLE);
        return plans;
    }

    private static GroupChannelActivity chatList() throws Exception {
        ScenariosActivity plans = plans();
        plans.findViewById(R.id.action_chat).performClick();
        return Robolectric.buildActivity(GroupChannelActivity.class, shadowOf(plans).getNextStartedActivity()).setup().get();
    }

    /** Opens the chat list from the plans screen, once it can create channels. */
    static GroupChannelActivity openChatList() throws Exception {
        GroupChannelActivity list = chatList();
        StandIns.waitFor(() -> list.findViewById(R.id.fab_group_channel_list).isEnabled());
        return list;
    }

    /** Opens the chat list from the plans screen and its one channel. */
    static GroupChatActivity openChat() throws Exception {
        GroupChannelActivity list = chatList();
        RecyclerView channels = list.findViewById(R.id.recycler_group_channel_list);
        StandIns.waitFor(() -> channels.getChildCount() == 1);
        channels.getChildAt(0).performClick();
        return Robolectric.buildActivity(GroupChatActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /** The supervisor (601) connected to the chat. */
    static ChatClient supervisor() throws Exception {
        return client("601");
    }

    /** Another user connected to the chat. */
    static ChatClient client(String identity) throws Exception {
        return result(l -> ChatClient.create(RuntimeEnvironment.getApplication(),
                ChatService.tokenFor(identity), new ChatClient.Properties.Builder().createProperties(), l));
    }

    /** A private channel "Ruta norte" of the supervisor and the driver (501). */
    static Channel privateChannel(ChatClient supervisor) throws Exception {
        Channel channel = result(l -> supervisor.getChannels().channelBuilder().withFriendlyName("Ruta norte")
                .withType(Channel.ChannelType.PRIVATE).build(l));
        ChatService.addMember(channel.getSid(), "601");
        ChatService.addMember(channel.getSid(), "501");
        return channel;
    }

    static void send(Channel channel, String body) throws Exception {
        ChatSteps.<Message>result(l -> channel.getMessages().sendMessage(Message.options().withBody(body), l));
    }

    /** Waits for the result of a chat call made as the supervisor. */
    static <T> T result(Consumer<CallbackListener<T>> call) throws Exception {
        List<T> result = new ArrayList<>();
        call.accept(new CallbackListener<T>() {
            @Override
            public void onSuccess(T value) {
                result.add(value);
            }
        });
        StandIns.waitFor(() -> !result.isEmpty());
        return result.get(0);
    }

    /** The texts of one view of the rows, in order. */
    static String names(RecyclerView recycler, int id) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            names.add(((TextView) recycler.getChildAt(i).findViewById(id)).getText().toString());
        }
        return String.join(",", names);
    }
}
