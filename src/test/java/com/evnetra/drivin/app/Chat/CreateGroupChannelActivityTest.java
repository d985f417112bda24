package com.evnetra.drivin.app.Chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.evnetra.drivin.app.activities.ScenariosActivity;
import com.fasterxml.jackson.databind.JsonNode;
import com.twilio.chat.ChatService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CreateGroupChannelActivityTest {

    @Rule
    public StandIns standIns = new StandIns();

    @Before
    public void clearChat() {
        ChatService.reset();
    }

    @Test
    public void createsAPrivateGroupWithAChosenSupervisor() throws Exception {
        GroupChannelActivity list = openChatList();
        list.findViewById(R.id.fab_group_channel_list).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        CreateGroupChannelActivity create = Robolectric.buildActivity(CreateGroupChannelActivity.class, next).setup().get();
        RecyclerView users = create.findViewById(R.id.recycler_select_user);
        StandIns.waitFor(() -> names(users, R.id.text_selectable_user_name).equals("Ana Torres Vega,Luis Herrera Campos"));
        View createButton = create.findViewById(R.id.button_create_group_channel_create);
        assertFalse(createButton.isEnabled());

        users.getChildAt(0).performClick();
        createButton.performClick();
        StandIns.waitFor(() -> create.getSupportFragmentManager().findFragmentByTag("enter") != null);
        View dialog = ((DialogFragment) create.getSupportFragmentManager().findFragmentByTag("enter")).requireView();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Ruta norte");
        dialog.findViewById(R.id.mButtonAccept).performClick();
        StandIns.waitFor(create::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        String sid = shadowOf(create).getResultIntent().getStringExtra(CreateGroupChannelActivity.EXTRA_NEW_CHANNEL_URL);
        JsonNode join = standIns.backend.received("join_channel").get(0).path("data");
        assertEquals(sid, join.path("channelsid").asText());
        assertEquals("[\"601\"]", join.path("user_has_organizations_has_role_id").toString());
        // the new channel joins the list, named after the supervisor
        RecyclerView channels = list.findViewById(R.id.recycler_group_channel_list);
        StandIns.waitFor(() -> names(channels, R.id.text_group_channel_name).equals("Ana Torres Vega"));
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

    private static String names(RecyclerView recycler, int id) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            names.add(((TextView) recycler.getChildAt(i).findViewById(id)).getText().toString());
        }
        return String.join(",", names);
    }
}
