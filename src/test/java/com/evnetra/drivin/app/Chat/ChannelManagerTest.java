package com.evnetra.drivin.app.Chat;

import static org.junit.Assert.assertNotEquals;

import android.view.View;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.evnetra.drivin.app.activities.ScenariosActivity;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ChatService;
import com.twilio.chat.Message;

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
public class ChannelManagerTest {

    @Rule
    public StandIns standIns = new StandIns();

    @Before
    public void clearChat() {
        ChatService.reset();
    }

    @Test
    public void aSupervisorsMessageShowsTheUnreadBadgeOnThePlansScreen() throws Exception {
        // visible before resumed: the menu exists (as after a device's first frame) before the plans load returns
        ScenariosActivity plans = Robolectric.buildActivity(ScenariosActivity.class,
                StandIns.logIn("chofer@evnetra.cl", "clave123")).create().start().postCreate(null).visible().resume().get();
        StandIns.waitFor(() -> plans.findViewById(R.id.layout_chat).getVisibility() == View.VISIBLE);
        View badge = plans.findViewById(R.id.text_group_channel_list_unread_count);
        assertNotEquals(View.VISIBLE, badge.getVisibility());

        ChatClient supervisor = result(l -> ChatClient.create(RuntimeEnvironment.getApplication(),
                ChatService.tokenFor("601"), new ChatClient.Properties.Builder().createProperties(), l));
        Channel channel = result(l -> supervisor.getChannels().channelBuilder().withFriendlyName("Ruta norte")
                .withType(Channel.ChannelType.PRIVATE).build(l));
        ChatService.addMember(channel.getSid(), "601");
        ChatService.addMember(channel.getSid(), "501");
        ChannelManagerTest.<Message>result(l -> channel.getMessages().sendMessage(Message.options().withBody("Hola"), l));
        StandIns.waitFor(() -> badge.getVisibility() == View.VISIBLE);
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
