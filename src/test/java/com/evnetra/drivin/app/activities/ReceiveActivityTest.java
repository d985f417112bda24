/*
 * Opens ReceiveActivity in Robolectric the way a driver does: by logging in, waiting for the plans
 * list and picking the receive menu item. The screen is then built from the intent the plans
 * screen started. The first test chooses an operation from a chooser dialog, which loads that
 * operation's orders into the list; it then checks one order, confirms it, and expects a success
 * dialog, an empty list and, on the next try, a notice that nothing is left. The second test
 * pushes a local broadcast and expects its text in the notify dialog. Dialog text is read through
 * ScenariosActivityTest.dialogMessage by fragment tag.
 */
package com.evnetra.drivin.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReceiveActivityTest {

    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void theCheckedOrdersOfAHandOverAreReceived() throws Exception {
        ReceiveActivity screen = receiveScreen();
        screen.findViewById(R.id.mButton_operation).performClick();
        // The chooser dialog can exist before its list is inflated, so the wait needs both the
        // dialog and a ListView somewhere inside its window.
        StandIns.waitFor(() -> ShadowDialog.getLatestDialog() != null && listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView operations = listIn(chooser.getWindow().getDecorView());
        // getView builds a fresh row from the adapter for position 0; that row is both checked and
        // passed to performItemClick as the clicked view.
        View operation = operations.getAdapter().getView(0, null, operations);
        assertEquals("María González Rojas", ((TextView) operation.findViewById(R.id.mTextView_user)).getText().toString());
        operations.performItemClick(operation, 0, 0);
        // Choosing an operation must close the chooser.
        assertTrue(!chooser.isShowing());

        ListView orders = screen.findViewById(R.id.listView);
        // The operation's orders load in the background, so the list is polled until its single
        // order appears.
        StandIns.waitFor(() -> orders.getAdapter().getCount() == 1);
        View order = orders.getAdapter().getView(0, null, orders);
        assertEquals("OC-80091", ((TextView) order.findViewById(R.id.txt_description)).getText().toString());
        // Tapping the check image marks this order before confirming; the receive list then drops
        // it after the confirm.
        order.findViewById(R.id.check_image).performClick();
        screen.findViewById(R.id.button_confirmar).performClick();
        // The fragment is added before its dialog view exists; idling the main looper afterwards
        // builds it so dialogMessage can read it.
        StandIns.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("exito") != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Completado", ScenariosActivityTest.dialogMessage(screen, "exito"));
        assertEquals(0, orders.getAdapter().getCount());

        // nothing is left to receive
        screen.findViewById(R.id.mButton_operation).performClick();
        StandIns.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("notify") != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.no_operations_receive), ScenariosActivityTest.dialogMessage(screen, "notify"));
    }

    @Test
    public void aWarningPushedWhileTheScreenIsOpenShowsItsMessage() throws Exception {
        ReceiveActivity screen = receiveScreen();
        // LocalBroadcastManager queues the intent and delivers it from the main thread, which is
        // why the looper is idled before the dialog is read.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("action.receive").putExtra("action.receive", "La entrega fue anulada"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("La entrega fue anulada", ScenariosActivityTest.dialogMessage(screen, "notify"));
    }

    private static ReceiveActivity receiveScreen() throws Exception {
        ScenariosActivity plans = Robolectric.buildActivity(ScenariosActivity.class, StandIns.logIn("chofer@evnetra.cl", "clave123")).setup().get();
        ListView list = plans.findViewById(android.R.id.list);
        // The menu is used only once the plans list has loaded at least one row.
        StandIns.waitFor(() -> list.getAdapter().getCount() > 0);
        shadowOf(plans).clickMenuItem(R.id.action_receive);
        // started returns the intent the plans screen started for ReceiveActivity, so the new
        // screen gets the same extras.
        return Robolectric.buildActivity(ReceiveActivity.class, ScenariosActivityTest.started(plans, ReceiveActivity.class)).setup().get();
    }

    /**
     * Depth-first search in child order: returns the view itself when it is a ListView, otherwise
     * the first ListView found below it, or null when there is none.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = listIn(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }
}
