package com.evnetra.drivin.app.Chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class GroupChannelActivityTest {

    @Rule
    public StandIns standIns = new StandIns();

    @Before
    public void clearChat() {
        ChatService.reset();
    }

    @Test
    public void opensAJoinedChannelAndDeletesOneTheDriverIsNotIn() throws Exception {
        ChatClient supervisor = result(l -> ChatClient.create(RuntimeEnvironment.getApplication(),
                ChatService.tokenFor("601"), new ChatClient.Properties.Builder().createProperties(), l));
        Channel joined = result(l -> supervisor.getChannels().channelBuilder().withFriendlyName("Ruta norte")
                .withType(Channel.ChannelType.PRIVATE).build(l));
        ChatService.addMember(joined.getSid(), "601");
        ChatService.addMember(joined.getSid(), "501");
        // a public channel the driver is not in
        GroupChannelActivityTest.<Channel>result(l -> supervisor.getChannels().channelBuilder().withFriendlyName("Avisos")
                .withType(Channel.ChannelType.PUBLIC).build(l));

        GroupChannelActivity list = openChatList();
        RecyclerView recycler = list.findViewById(R.id.recycler_group_channel_list);
        // a channel of two is named after the other member
        StandIns.waitFor(() -> rows(recycler).equals("Avisos,Ana Torres Vega"));

        row(recycler, "Ana Torres Vega").performClick();
        Intent chat = shadowOf(list).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(joined.getSid(), chat.getStringExtra("GROUP_CHANNEL_URL"));

        Dialog before = ShadowDialog.getLatestDialog();
        row(recycler, "Ana Torres Vega").performLongClick();
        assertSame(before, ShadowDialog.getLatestDialog());
        row(recycler, "Avisos").performLongClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, options.getCount());
        options.performItemClick(null, 0, 0);
        StandIns.waitFor(() -> rows(recycler).equals("Ana Torres Vega"));
        assertEquals(1, supervisor.getChannels().getSubscribedChannels().size());
    }

    /** Logs in as the driver with chat, waits for the chat on the plans screen and opens it. */
    private static GroupChannelActivity openChatList() throws Exception {
        // visible before resumed: the menu exists (as after a device's first frame) before the plans load returns
        ScenariosActivity plans = Robolectric.buildActivity(ScenariosActivity.class,
                StandIns.logIn("chofer@evnetra.cl", "clave123")).create().start().postCreate(null).visible().resume().get();
        StandIns.waitFor(() -> plans.findViewById(R.id.layout_chat).getVisibility() == View.VISIBLE);
        plans.findViewById(R.id.action_chat).performClick();
        GroupChannelActivity list = Robolectric.buildActivity(GroupChannelActivity.class,
                shadowOf(plans).getNextStartedActivity()).setup().get();
        StandIns.waitFor(() -> list.findViewById(R.id.fab_group_channel_list).isEnabled());
        return list;
    }

    private static String rows(RecyclerView recycler) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            names.add(((TextView) recycler.getChildAt(i).findViewById(R.id.text_group_channel_name)).getText().toString());
        }
        return String.join(",", names);
    }

    private static View row(RecyclerView recycler, String name) {
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            if (((TextView) row.findViewById(R.id.text_group_channel_name)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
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
