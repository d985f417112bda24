/*
 * Checks the driver's channel list. A private channel and a public "Avisos" channel the driver is
 * not in are created by the supervisor's client before the list opens, and both show as rows.
 * Tapping the joined row opens the group chat with the channel's sid. A long press on the joined
 * row opens nothing, while one on "Avisos" offers a single option that removes it. The row helper
 * finds laid-out rows by their visible name.
 */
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
import com.twilio.chat.Channel;
import com.twilio.chat.ChatClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GroupChannelActivityTest {

    @Rule
    public StandIns standIns = ChatSteps.standIns();

    @Test
    public void opensAJoinedChannelAndDeletesOneTheDriverIsNotIn() throws Exception {
        ChatClient supervisor = ChatSteps.supervisor();
        Channel joined = ChatSteps.privateChannel(supervisor);
        // a public channel the driver is not in
        ChatSteps.<Channel>result(l -> supervisor.getChannels().channelBuilder().withFriendlyName("Avisos")
                .withType(Channel.ChannelType.PUBLIC).build(l));

        GroupChannelActivity list = ChatSteps.openChatList();
        RecyclerView recycler = list.findViewById(R.id.recycler_group_channel_list);
        // a channel of two is named after the other member
        StandIns.waitFor(() -> ChatSteps.names(recycler, R.id.text_group_channel_name).equals("Avisos,Ana Torres Vega"));

        // The private channel's row carries the supervisor's name, because a two-member channel is
        // titled after the other member.
        row(recycler, "Ana Torres Vega").performClick();
        Intent chat = shadowOf(list).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat screen receives the channel sid under the "GROUP_CHANNEL_URL" extra.
        assertEquals(joined.getSid(), chat.getStringExtra("GROUP_CHANNEL_URL"));

        // getLatestDialog returns the last dialog shown, so comparing it before and after the long
        // press shows that no dialog opened for a channel the driver belongs to.
        Dialog before = ShadowDialog.getLatestDialog();
        row(recycler, "Ana Torres Vega").performLongClick();
        assertSame(before, ShadowDialog.getLatestDialog());
        row(recycler, "Avisos").performLongClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The public channel's menu holds exactly one entry.
        assertEquals(1, options.getCount());
        // Picking position 0 runs that entry; the list then shrinks to the private channel alone.
        options.performItemClick(null, 0, 0);
        StandIns.waitFor(() -> ChatSteps.names(recycler, R.id.text_group_channel_name).equals("Ana Torres Vega"));
        // The supervisor's subscribed channels drop from two to one, so the removal reached the
        // chat service and not only the list.
        assertEquals(1, supervisor.getChannels().getSubscribedChannels().size());
    }

    /**
     * Searches only the rows currently laid out as children of the RecyclerView, not every adapter
     * item, and fails the test with an AssertionError when no visible row carries the name.
     */
    private static View row(RecyclerView recycler, String name) {
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            if (((TextView) row.findViewById(R.id.text_group_channel_name)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }
}
