/*
 * Checks the assistant screen reached from a route. assistantScreen logs in, taps a plan in the
 * plans list, and answers the activity-for-result the plans screen starts with RESULT_OK. It then
 * builds the routes screen and opens the assistant screen from its toolbar menu. assign types an
 * email, presses accept, and waits for a dialog fragment under the expected tag. The tests cover a
 * plan without an assistant, where assigning succeeds and the name field updates, and a plan whose
 * assistant is kept when the email matches no assistant.
 */
package com.evnetra.drivin.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AssignAssistantTest {

    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void anAssistantIsAssignedByEmailAndShownAsTheRoutesAssistant() throws Exception {
        AssignAssistant screen = assistantScreen(2); // "Same Day Santiago Centro", no assistant yet
        TextView assistant = screen.findViewById(R.id.mTextViewAssistantName);
        // With no assistant, the field shows the not_specified string.
        assertEquals(screen.getString(R.string.not_specified), assistant.getText().toString());
        assign(screen, "ayudante@evnetra.cl", "success");
        // The dialog tagged "success" carries the success string as its message.
        assertEquals(screen.getString(R.string.success), ScenariosActivityTest.dialogMessage(screen, "success"));
        // After a successful assignment, the field shows just the email, with no name in
        // parentheses.
        assertEquals("ayudante@evnetra.cl", assistant.getText().toString());
    }

    @Test
    public void theCurrentAssistantIsShownAndAnEmailThatIsNoAssistantIsRefused() throws Exception {
        AssignAssistant screen = assistantScreen(1); // "Ruta Santiago Centro"
        TextView assistant = screen.findViewById(R.id.mTextViewAssistantName);
        // An existing assistant is shown as its email followed directly by the full name in
        // parentheses, with no space between them.
        assertEquals("ayudante@evnetra.cl(Pedro Muñoz Díaz)", assistant.getText().toString());
        assign(screen, "supervisor@evnetra.cl", "error_novalid");
        assertEquals("No hay un ayudante con ese correo", ScenariosActivityTest.dialogMessage(screen, "error_novalid"));
        // The refused email leaves the shown assistant unchanged.
        assertEquals("ayudante@evnetra.cl(Pedro Muñoz Díaz)", assistant.getText().toString());
    }

    private static void assign(AssignAssistant screen, String email, String dialog) throws Exception {
        ((EditText) screen.findViewById(R.id.editTextCode)).setText(email);
        screen.findViewById(R.id.buttonAccept).performClick();
        // Each outcome uses its own dialog tag, so waiting for the expected tag checks which
        // outcome the screen reached.
        StandIns.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag(dialog) != null);
        // One more idle runs work posted alongside the dialog before callers assert on the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in, opens a plan and starts the assistant screen from the route screen's menu. */
    private static AssignAssistant assistantScreen(int plan) throws Exception {
        ScenariosActivity plans = Robolectric.buildActivity(ScenariosActivity.class, StandIns.logIn("chofer@evnetra.cl", "clave123")).setup().get();
        ListView list = plans.findViewById(android.R.id.list);
        StandIns.waitFor(() -> list.getAdapter().getCount() > 0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // getView binds a fresh row for the position rather than finding a laid-out child, and
        // clicking its card opens the plan.
        list.getAdapter().getView(plan, null, list).findViewById(R.id.card_view).performClick();
        // The plans screen first starts an activity for a result; feeding RESULT_OK back with no
        // data lets it go on to RoutesActivity.
        shadowOf(plans).receiveResult(shadowOf(plans).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        RoutesActivity route = Robolectric.buildActivity(RoutesActivity.class, ScenariosActivityTest.started(plans, RoutesActivity.class)).setup().get();
        // The route screen's data has loaded once its refresh spinner stops.
        StandIns.waitFor(() -> !((SwipeRefreshLayout) route.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        // The menu item must be visible for this driver before it is clicked.
        assertTrue(((Toolbar) route.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_assign_assistant).isVisible());
        shadowOf(route).clickMenuItem(R.id.action_assign_assistant);
        return Robolectric.buildActivity(AssignAssistant.class, ScenariosActivityTest.started(route, AssignAssistant.class)).setup().get();
    }
}
