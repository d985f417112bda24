/*
 * Checks that a supervisor's message in a private channel shared with the driver turns on the
 * unread count on the plans screen.
 */
package com.evnetra.drivin.app.Chat;

import static org.junit.Assert.assertNotEquals;

import android.view.View;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.evnetra.drivin.app.activities.ScenariosActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelManagerTest {

    @Rule
    public StandIns standIns = ChatSteps.standIns();

    @Test
    public void aSupervisorsMessageShowsTheUnreadBadgeOnThePlansScreen() throws Exception {
        ScenariosActivity plans = ChatSteps.plans();
        View badge = plans.findViewById(R.id.text_group_channel_list_unread_count);
        // Checked first, so the test shows that the message turned the badge on and that it was
        // not already showing.
        assertNotEquals(View.VISIBLE, badge.getVisibility());

        ChatSteps.send(ChatSteps.privateChannel(ChatSteps.supervisor()), "Hola");
        // Waits for the badge to appear instead of checking it once right after sending.
        StandIns.waitFor(() -> badge.getVisibility() == View.VISIBLE);
    }
}
