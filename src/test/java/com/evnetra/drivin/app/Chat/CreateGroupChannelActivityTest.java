/*
 * Drives the chat list through creating a private group. The list's floating button starts the
 * creation screen, and the test picks the first selectable user and names the group in a dialog
 * tagged "enter". It then checks the screen's result, the join request the backend received, and
 * the list's refreshed rows. The rule from ChatSteps supplies the backend whose received requests
 * are read at the end.
 */
package com.evnetra.drivin.app.Chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreateGroupChannelActivityTest {

    @Rule
    public StandIns standIns = ChatSteps.standIns();

    @Test
    public void createsAPrivateGroupWithAChosenSupervisor() throws Exception {
        GroupChannelActivity list = ChatSteps.openChatList();
        list.findViewById(R.id.fab_group_channel_list).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        // Robolectric does not start the activity from the captured intent by itself; building it
        // with that intent and calling setup() runs it through create, start and resume so its
        // views exist.
        CreateGroupChannelActivity create = Robolectric.buildActivity(CreateGroupChannelActivity.class, next).setup().get();
        RecyclerView users = create.findViewById(R.id.recycler_select_user);
        // The selectable users load off the main thread, so waitFor idles the main looper until
        // both names appear, comma-joined in this order.
        StandIns.waitFor(() -> ChatSteps.names(users, R.id.text_selectable_user_name).equals("Ana Torres Vega,Luis Herrera Campos"));
        View createButton = create.findViewById(R.id.button_create_group_channel_create);
        // The create button stays disabled while no user is selected.
        assertFalse(createButton.isEnabled());

        // Child 0 is the first name in the order checked above.
        users.getChildAt(0).performClick();
        createButton.performClick();
        // The name dialog is added as a fragment tagged "enter" by a transaction that may run
        // later, so the test waits for the fragment before reading its view.
        StandIns.waitFor(() -> create.getSupportFragmentManager().findFragmentByTag("enter") != null);
        View dialog = ((DialogFragment) create.getSupportFragmentManager().findFragmentByTag("enter")).requireView();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Ruta norte");
        dialog.findViewById(R.id.mButtonAccept).performClick();
        // The activity finishes only once the channel is created, so this wait covers the whole
        // round trip.
        StandIns.waitFor(create::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        String sid = shadowOf(create).getResultIntent().getStringExtra(CreateGroupChannelActivity.EXTRA_NEW_CHANNEL_URL);
        // The first "join_channel" request's "data" object carries the new channel's sid and the
        // role ids of the chosen member.
        JsonNode join = standIns.backend.received("join_channel").get(0).path("data");
        assertEquals(sid, join.path("channelsid").asText());
        // toString on the node gives its JSON text, so this checks that exactly one role id, 601,
        // was sent, and that it was sent as a string.
        assertEquals("[\"601\"]", join.path("user_has_organizations_has_role_id").toString());
        // the new channel joins the list, named after the supervisor
        RecyclerView channels = list.findViewById(R.id.recycler_group_channel_list);
        StandIns.waitFor(() -> ChatSteps.names(channels, R.id.text_group_channel_name).equals("Ana Torres Vega"));
    }
}
