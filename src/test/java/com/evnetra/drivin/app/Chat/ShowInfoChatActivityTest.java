package com.evnetra.drivin.app.Chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.evnetra.drivin.app.activities.ScenariosActivity;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ChatService;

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
public class ShowInfoChatActivityTest {

    @Rule
    public StandIns standIns = new StandIns();

    @Before
    public void supervisorsChannel() throws Exception {
        ChatService.reset();
        ChatClient supervisor = result(l -> ChatClient.create(RuntimeEnvironment.getApplication(),
                ChatService.tokenFor("601"), new ChatClient.Properties.Builder().createProperties(), l));
        Channel channel = result(l -> supervisor.getChannels().channelBuilder().withFriendlyName("Ruta norte")
                .withType(Channel.ChannelType.PRIVATE).build(l));
        ChatService.addMember(channel.getSid(), "601");
        ChatService.addMember(channel.getSid(), "501");
    }

    @Test
    public void listsTheChannelsMembersByName() throws Exception {
        GroupChatActivity chat = openChat();
        TextView title = chat.findViewById(R.id.mTextViewChatName);
        StandIns.waitFor(() -> title.getText().toString().equals("Ana Torres Vega"));
        chat.findViewById(R.id.buttonInfo).performClick();
        ShowInfoChatActivity info = Robolectric.buildActivity(ShowInfoChatActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();

        assertEquals("2 participantes", ((TextView) info.findViewById(R.id.textViewTitle)).getText().toString());
        ListView members = info.findViewById(R.id.listView);
        assertEquals(2, members.getCount());
        assertEquals("Ana Torres Vega", members.getItemAtPosition(0));
        assertEquals("Juan Pérez Soto (Tú)", members.getItemAtPosition(1));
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
