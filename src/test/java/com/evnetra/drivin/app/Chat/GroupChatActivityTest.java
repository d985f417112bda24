/*
 * Exercises the group chat screen against a private channel that the supervisor opens and seeds
 * with "Hola Juan" before each test. Messages and the typing banner arrive live. A message the
 * driver sends moves from sending to sent to read, and it shows as read only after every other
 * member has consumed it. Sending to a channel destroyed meanwhile ends as not sent. Each test
 * opens the chat through ChatSteps, and texts() forces a layout before reading one view from each
 * row.
 */
package com.evnetra.drivin.app.Chat;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.twilio.chat.Channel;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ChatService;
import com.twilio.chat.StatusListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupChatActivityTest {

    @Rule
    public StandIns standIns = ChatSteps.standIns();

    /**
     * Each test gets a fresh channel, which supervisorsChannel sets before it runs.
     */
    private Channel channel;

    @Before
    public void supervisorsChannel() throws Exception {
        channel = ChatSteps.privateChannel(ChatSteps.supervisor());
        ChatSteps.send(channel, "Hola Juan");
    }

    @Test
    public void chatsWithTheSupervisor() throws Exception {
        GroupChatActivity chat = ChatSteps.openChat();
        RecyclerView messages = chat.findViewById(R.id.recycler_group_chat);
        StandIns.waitFor(() -> texts(messages, R.id.text_group_chat_message).equals("Hola Juan"));
        assertEquals("Ana Torres Vega", ((TextView) chat.findViewById(R.id.mTextViewChatName)).getText().toString());

        // Typing on the supervisor's handle of the channel makes the driver's screen show a banner
        // naming the typist.
        channel.typing();
        View typing = chat.findViewById(R.id.layout_group_chat_current_event);
        StandIns.waitFor(() -> typing.getVisibility() == View.VISIBLE);
        assertEquals("Ana Torres Vega está escribiendo…",
                ((TextView) chat.findViewById(R.id.text_group_chat_current_event)).getText().toString());
        ChatSteps.send(channel, "¿Dónde vas?");
        // A new message from the typist hides the banner again.
        StandIns.waitFor(() -> typing.getVisibility() == View.GONE);

        ((EditText) chat.findViewById(R.id.edittext_group_chat_message)).setText("Llegando");
        chat.findViewById(R.id.button_group_chat_send).performClick();
        // Rows are newest first, so the just-sent message leads. The assertion runs right after
        // the click, with no idling, so the message is listed at once while still pending.
        assertEquals("Llegando,¿Dónde vas?,Hola Juan", texts(messages, R.id.text_group_chat_message));
        // Only one row yields a status text here, because texts() skips rows whose layout has no
        // view with that id.
        assertEquals("Enviando…", texts(messages, R.id.text_group_chat_status));
        StandIns.waitFor(() -> texts(messages, R.id.text_group_chat_status).equals("Enviado"));
        assertEquals("Llegando,¿Dónde vas?,Hola Juan", texts(messages, R.id.text_group_chat_message));
        // the driver read everything on opening and on receipt; the supervisor reads now
        assertEquals(Long.valueOf(2), channel.getMembers().getMembersList().get(1).getLastConsumedMessageIndex());
        ChatSteps.<Long>result(l -> channel.getMessages().setAllMessagesConsumedWithResult(l));
        // Once the supervisor marks everything consumed, the status changes from sent to read.
        StandIns.waitFor(() -> texts(messages, R.id.text_group_chat_status).equals("Leído"));
    }

    @Test
    public void aMessageShowsAsReadOnlyOnceEveryOtherMemberHasReadIt() throws Exception {
        // A third member with id 602 gets its own client, and addMember puts it in the
        // supervisor's channel, which then becomes its first subscribed channel.
        ChatClient dispatcher = ChatSteps.client("602");
        ChatService.addMember(channel.getSid(), "602");
        Channel dispatchers = dispatcher.getChannels().getSubscribedChannels().get(0);
        // The dispatcher consumes the seed message before the driver sends, so only the new
        // message is left unread by it.
        ChatSteps.<Long>result(l -> dispatchers.getMessages().setAllMessagesConsumedWithResult(l));
        GroupChatActivity chat = ChatSteps.openChat();
        RecyclerView messages = chat.findViewById(R.id.recycler_group_chat);
        StandIns.waitFor(() -> texts(messages, R.id.text_group_chat_message).equals("Hola Juan"));
        ((EditText) chat.findViewById(R.id.edittext_group_chat_message)).setText("Llegando");
        chat.findViewById(R.id.button_group_chat_send).performClick();
        StandIns.waitFor(() -> texts(messages, R.id.text_group_chat_status).equals("Enviado"));

        // the supervisor reads it, the dispatcher not yet
        ChatSteps.<Long>result(l -> channel.getMessages().setAllMessagesConsumedWithResult(l));
        // With one of the two other members caught up, the status stays "Enviado".
        assertEquals("Enviado", texts(messages, R.id.text_group_chat_status));
        ChatSteps.<Long>result(l -> dispatchers.getMessages().setAllMessagesConsumedWithResult(l));
        StandIns.waitFor(() -> texts(messages, R.id.text_group_chat_status).equals("Leído"));
    }

    @Test
    public void aMessageToAChannelDeletedMeanwhileShowsAsNotSent() throws Exception {
        GroupChatActivity chat = ChatSteps.openChat();
        RecyclerView messages = chat.findViewById(R.id.recycler_group_chat);
        StandIns.waitFor(() -> texts(messages, R.id.text_group_chat_message).equals("Hola Juan"));
        // The supervisor destroys the channel while the screen is open; the empty callback ignores
        // the outcome.
        channel.destroy(new StatusListener() {
            @Override
            public void onSuccess() {
            }
        });
        ((EditText) chat.findViewById(R.id.edittext_group_chat_message)).setText("Llegando");
        chat.findViewById(R.id.button_group_chat_send).performClick();
        // The later send fails against the removed channel, and its row's status shows not sent.
        StandIns.waitFor(() -> texts(messages, R.id.text_group_chat_status).equals("No enviado"));
    }

    /** The texts of one view of the rows, newest first (rows laid out now), without empty ones. */
    private static String texts(RecyclerView recycler, int id) {
        // Measuring and laying out at a fixed 480 by 800 makes the RecyclerView bind holders for
        // the rows that fit; otherwise findViewHolderForAdapterPosition finds no holder for
        // unbound positions.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            TextView text = recycler.findViewHolderForAdapterPosition(i).itemView.findViewById(id);
            // Rows whose layout has no view with this id add nothing. For example, one own message
            // among three rows gives a single "Enviado".
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        // Texts are joined with commas and no spaces, e.g. "Llegando,¿Dónde vas?,Hola Juan".
        return String.join(",", texts);
    }
}
