/*
 * Opens the info screen from the group chat's info button and checks that it counts the two
 * members of the supervisor's private channel and lists them by full name.
 */
package com.evnetra.drivin.app.Chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowInfoChatActivityTest {

    @Rule
    public StandIns standIns = ChatSteps.standIns();

    @Test
    public void listsTheChannelsMembersByName() throws Exception {
        ChatSteps.privateChannel(ChatSteps.supervisor());
        GroupChatActivity chat = ChatSteps.openChat();
        TextView title = chat.findViewById(R.id.mTextViewChatName);
        // The title is filled in off the main thread, so waiting for it means the channel has
        // loaded before the info button is pressed.
        StandIns.waitFor(() -> title.getText().toString().equals("Ana Torres Vega"));
        chat.findViewById(R.id.buttonInfo).performClick();
        ShowInfoChatActivity info = Robolectric.buildActivity(ShowInfoChatActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();

        // The title combines the member count with the word "participantes".
        assertEquals("2 participantes", ((TextView) info.findViewById(R.id.textViewTitle)).getText().toString());
        ListView members = info.findViewById(R.id.listView);
        assertEquals(2, members.getCount());
        // The other member comes first and the driver last, with " (Tú)" appended to the driver's
        // own name.
        assertEquals("Ana Torres Vega", members.getItemAtPosition(0));
        assertEquals("Juan Pérez Soto (Tú)", members.getItemAtPosition(1));
    }
}
