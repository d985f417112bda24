package com.evnetra.drivin.app.Chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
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
import com.twilio.chat.StatusListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class GroupChatActivityTest {

    @Rule
    public StandIns standIns = new StandIns();

    private Channel channel;

    @Before
    public void supervisorsChannel() throws Exception {
        ChatService.reset();
        ChatClient supervisor = result(l -> ChatClient.create(RuntimeEnvironment.getApplication(),
                ChatService.tokenFor("601"), new ChatClient.Properties.Builder().createProperties(), l));
        channel = result(l -> supervisor.getChannels().channelBuilder().withFriendlyName("Ruta norte")
                .withType(Channel.ChannelType.PRIVATE).build(l));
        ChatService.addMember(channel.getSid(), "601");
        ChatService.addMember(channel.getSid(), "501");
        send("Hola Juan");
    }

    @Test
    public void chatsWithTheSupervisor() throws Exception {
        GroupChatActivity chat = openChat();
        RecyclerView messages = chat.findViewById(R.id.recycler_group_chat);
        StandIns.waitFor(() -> texts(messages, R.id.text_group_chat_message).equals("Hola Juan"));
        assertEquals("Ana Torres Vega", ((TextView) chat.findViewById(R.id.mTextViewChatName)).getText().toString());

        channel.typing();
        View typing = chat.findViewById(R.id.layout_group_chat_current_event);
        StandIns.waitFor(() -> typing.getVisibility() == View.VISIBLE);
        assertEquals("Ana Torres Vega está escribiendo…",
                ((TextView) chat.findViewById(R.id.text_group_chat_current_event)).getText().toString());
        send("¿Dónde vas?");
        StandIns.waitFor(() -> typing.getVisibility() == View.GONE);

        ((EditText) chat.findViewById(R.id.edittext_group_chat_message)).setText("Llegando");
        chat.findViewById(R.id.button_group_chat_send).performClick();
        assertEquals("Llegando,¿Dónde vas?,Hola Juan", texts(messages, R.id.text_group_chat_message));
        assertEquals("Enviando…", texts(messages, R.id.text_group_chat_status));
        StandIns.waitFor(() -> texts(messages, R.id.text_group_chat_status).equals("Enviado"));
        assertEquals("Llegando,¿Dónde vas?,Hola Juan", texts(messages, R.id.text_group_chat_message));
        // the driver read everything on opening and on receipt; the supervisor reads now
        assertEquals(Long.valueOf(2), channel.getMembers().getMembersList().get(1).getLastConsumedMessageIndex());
        GroupChatActivityTest.<Long>result(l -> channel.getMessages().setAllMessagesConsumedWithResult(l));
        StandIns.waitFor(() -> texts(messages, R.id.text_group_chat_status).equals("Leído"));
    }

    @Test
    public void aMessageToAChannelDeletedMeanwhileShowsAsNotSent() throws Exception {
        GroupChatActivity chat = openChat();
        RecyclerView messages = chat.findViewById(R.id.recycler_group_chat);
        StandIns.waitFor(() -> texts(messages, R.id.text_group_chat_message).equals("Hola Juan"));
        channel.destroy(new StatusListener() {
            @Override
            public void onSuccess() {
            }
        });
        ((EditText) chat.findViewById(R.id.edittext_group_chat_message)).setText("Llegando");
        chat.findViewById(R.id.button_group_chat_send).performClick();
        StandIns.waitFor(() -> texts(messages, R.id.text_group_chat_status).equals("No enviado"));
    }

    /** Logs in as the driver with chat, opens the chat list from the plans screen and the channel. */
    private static GroupChatActivity openChat() throws Exception {
        // visible before resumed: the menu exists (as after a device's first frame) before the plans load returns
        ScenariosActivity plans = Robolectric.buildActivity(ScenariosActivity.class,
                StandIns.logIn("chofer@evnetra.cl", "clave123")).create().start().postCreate(null).visible().resume().get();
        StandIns.waitFor(() -> plans.findViewById(R.id.layout_chat).getVisibility() == View.VISIBLE);
        plans.findViewById(R.id.action_chat).performClick();
        GroupChannelActivity list = Robolectric.buildActivity(GroupChannelActivity.class,
                shadowOf(plans).getNextStartedActivity()).setup().get();
        RecyclerView channels = list.findViewById(R.id.recycler_group_channel_list);
        StandIns.waitFor(() -> channels.getChildCount() == 1);
        channels.getChildAt(0).performClick();
        return Robolectric.buildActivity(GroupChatActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /** The texts of one view of the rows, newest first (rows laid out now), without empty ones. */
    private static String texts(RecyclerView recycler, int id) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            TextView text = recycler.findViewHolderForAdapterPosition(i).itemView.findViewById(id);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return String.join(",", texts);
    }

    private void send(String body) throws Exception {
        GroupChatActivityTest.<Message>result(l -> channel.getMessages().sendMessage(Message.options().withBody(body), l));
    }

    /** Waits for the result of a chat call made as the supervisor. */
    private static <T> T result(Consumer<CallbackListener<T>> call) throws Exception {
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
}
