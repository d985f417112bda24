/*
 * Covers handing a driver's open visits over to another driver. giveScreen logs in, opens a plan,
 * grants location, starts the route screen and opens the hand-over screen from its menu. One test
 * checks a visit, picks a reason, types the recipient's id and expects a success dialog and a
 * cleared field. The other confirms with nothing checked, then with an id the server does not
 * know, and reads each dialog by its fragment tag through ScenariosActivityTest.dialogMessage.
 */
package com.evnetra.drivin.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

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
public class GiveActivityTest {

    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void theCheckedVisitsAreHandedOverToTheRecipientWithAReason() throws Exception {
        GiveActivity give = giveScreen();
        ListView visits = give.findViewById(R.id.listView);
        assertEquals(5, visits.getAdapter().getCount()); // the open visits, without the deposit
        Spinner reasons = give.findViewById(R.id.mSpinner_reasons);
        assertEquals(View.VISIBLE, reasons.getVisibility());
        // Confirm starts disabled; after a reason is chosen, the looper is idled so the selection
        // callback runs before a visit is checked.
        assertTrue(!give.findViewById(R.id.button_confirmar).isEnabled());
        reasons.setSelection(2); // "Fin de la jornada"
        shadowOf(Looper.getMainLooper()).idle();
        // Rows are taken from the adapter's getView, and a click on a row's check image marks that
        // visit.
        visits.getAdapter().getView(0, null, visits).findViewById(R.id.check_image).performClick();
        ((EditText) give.findViewById(R.id.mEditText_recipient)).setText("13579246-8");
        give.findViewById(R.id.button_confirmar).performClick();
        // The success dialog is polled for by its fragment tag until the server has answered;
        // idling then lets it finish showing before its message is read.
        StandIns.waitFor(() -> give.getSupportFragmentManager().findFragmentByTag("Exito") != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Completado", ScenariosActivityTest.dialogMessage(give, "Exito"));
        // The recipient field is emptied after a successful hand-over.
        assertEquals("", ((EditText) give.findViewById(R.id.mEditText_recipient)).getText().toString());
    }

    @Test
    public void aVisitMustBeCheckedAndTheServerRefusesAnUnknownRecipient() throws Exception {
        GiveActivity give = giveScreen();
        ((Spinner) give.findViewById(R.id.mSpinner_reasons)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) give.findViewById(R.id.mEditText_recipient)).setText("11111111-1");
        give.findViewById(R.id.button_confirmar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no visit checked, the notify dialog is already there after one idle, without a
        // poll.
        assertEquals("Debe seleccionar al menos una orden", ScenariosActivityTest.dialogMessage(give, "notify"));

        ListView visits = give.findViewById(R.id.listView);
        visits.getAdapter().getView(1, null, visits).findViewById(R.id.check_image).performClick();
        give.findViewById(R.id.button_confirmar).performClick();
        StandIns.waitFor(() -> give.getSupportFragmentManager().findFragmentByTag("error_novalid") != null);
        shadowOf(Looper.getMainLooper()).idle();
        // The server's refusal quotes the id that was typed.
        assertEquals("No hay un conductor con RUT 11111111-1", ScenariosActivityTest.dialogMessage(give, "error_novalid"));
    }

    /** Logs in, opens today's plan and starts the hand-over from the route screen's menu. */
    private static GiveActivity giveScreen() throws Exception {
        ScenariosActivity plans = Robolectric.buildActivity(ScenariosActivity.class, StandIns.logIn("chofer@evnetra.cl", "clave123")).setup().get();
        ListView list = plans.findViewById(android.R.id.list);
        // The plans list fills asynchronously, so it is polled before any card is clicked.
        StandIns.waitFor(() -> list.getAdapter().getCount() > 0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location is granted before the route screen opens, and the looper then runs two seconds
        // of pending delayed tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The second card, index 1, is the plan opened; the request it starts for a result is
        // answered OK before the route screen is built from the next started intent.
        list.getAdapter().getView(1, null, list).findViewById(R.id.card_view).performClick();
        shadowOf(plans).receiveResult(shadowOf(plans).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        RoutesActivity route = Robolectric.buildActivity(RoutesActivity.class, ScenariosActivityTest.started(plans, RoutesActivity.class)).setup().get();
        StandIns.waitFor(() -> !((SwipeRefreshLayout) route.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        // The hand-over menu entry must be visible for this driver before it can be clicked.
        assertTrue(((Toolbar) route.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_give).isVisible());
        shadowOf(route).clickMenuItem(R.id.action_give);
        return Robolectric.buildActivity(GiveActivity.class, ScenariosActivityTest.started(route, GiveActivity.class)).setup().get();
    }
}
