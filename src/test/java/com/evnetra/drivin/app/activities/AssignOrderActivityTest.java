/*
 * Covers self-assigning orders in AssignOrderActivity in its two modes. In search mode, the plans
 * menu opens a schema dialog, and the chosen schema starts the activity. There, typed text fills a
 * suggestion list, and saving assigns the picked order, which the test then finds among the
 * route's visits in SessionCache. In code mode, set by changing the cached app settings to 2, the
 * search layout is hidden. Codes then come from a scan result or typed text, and repeated or
 * unknown codes are not added. The helpers read the schema dialog's list and bind a row by hand to
 * tap it.
 */
package com.evnetra.drivin.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.session.SessionCache;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AssignOrderActivityTest {

    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void ordersFoundBySearchAreAssignedToTheSchemasPlan() throws Exception {
        ScenariosActivity plans = ScenariosActivityTest.plansScreen("chofer@evnetra.cl");
        shadowOf(plans).clickMenuItem(R.id.action_assign_order);
        // schemas() returns null until the fragment and its dialog exist, so this wait also
        // requires both schemas to be loaded.
        StandIns.waitFor(() -> schemas(plans) != null && schemas(plans).getAdapter().getItemCount() == 2);
        // Binding position 1 by hand taps the second schema without a layout pass.
        clickRow(schemas(plans), 1, R.id.view); // "Santiago Centro", after "Same Day Oriente"
        Intent intent = ScenariosActivityTest.started(plans, AssignOrderActivity.class);
        // The chosen schema's id travels as the "schema_id" extra; the default of 0 would fail the
        // assertion if the extra were missing.
        assertEquals(1, intent.getIntExtra("schema_id", 0));
        AssignOrderActivity assign = Robolectric.buildActivity(AssignOrderActivity.class, intent).setup().get();

        AutoCompleteTextView search = assign.findViewById(R.id.autoTextViewVehicle);
        search.setText("8100");
        // Moving the main looper's clock on 400 ms runs anything the text change scheduled within
        // that time before the wait for suggestions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        StandIns.waitFor(() -> search.getAdapter().getCount() == 3);
        assertEquals("SD-81001", search.getAdapter().getItem(0));
        // Calling the listener with position 0 picks the first suggestion, which becomes the
        // list's single row.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals(1, ((RecyclerView) assign.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assign.findViewById(R.id.buttonSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving opens an alert dialog, and its positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.waitFor(assign::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(assign).getResultCode());

        // the order is now a visit of the schema's plan ("Same Day Santiago Centro")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ListView list = plans.findViewById(android.R.id.list);
        // Position 2 of the plans list is the schema's plan named in the comment above; its row is
        // bound by getView and tapped as in assistantScreen.
        list.getAdapter().getView(2, null, list).findViewById(R.id.card_view).performClick();
        shadowOf(plans).receiveResult(shadowOf(plans).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        ScenariosActivityTest.started(plans, RoutesActivity.class);
        StringBuilder codes = new StringBuilder();
        // Visit codes from the first route in SessionCache are joined with spaces, so the
        // assertion message shows every code when the order is missing.
        for (Address visit : SessionCache.getCache(plans).getRouteList().get(0).getAddresses()) codes.append(visit.getCode()).append(' ');
        assertTrue(codes.toString(), codes.toString().contains("SD-81001"));
    }

    @Test
    public void inCodeModeScannedAndTypedCodesAreLookedUpAndRepeatsRefused() throws Exception {
        ScenariosActivityTest.plansScreen("chofer@evnetra.cl");
        // The setting is changed before the activity is built, so that its setup reads code mode.
        SessionCache.getCache(RuntimeEnvironment.getApplication()).getAppSettings().setAllow_self_assign_orders(2);
        // Here the intent is built by hand with schema id 1, instead of coming through the plans
        // menu.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AssignOrderActivity.class).putExtra("schema_id", 1);
        AssignOrderActivity assign = Robolectric.buildActivity(AssignOrderActivity.class, intent).setup().get();
        assertEquals(View.GONE, assign.findViewById(R.id.layoutSearcher).getVisibility());
        RecyclerView rows = assign.findViewById(R.id.recyclerView);

        // Camera permission is granted first, so the scan button can start the scanner activity
        // for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assign.findViewById(R.id.mButton_scan).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(assign).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        // The scanner's answer comes back as RESULT_OK with the code under "SCAN_RESULT", and the
        // order is then looked up and added as a row.
        shadowOf(assign).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "SD-81002"));
        StandIns.waitFor(() -> rows.getAdapter().getItemCount() == 1);

        EditText code = assign.findViewById(R.id.editTextCode);
        // The loop types first a repeat of the scanned code and then a code no order has.
        // ShadowToast.reset makes each wait see only the toast caused by its own click.
        for (String typed : new String[]{"SD-81002", "xx-1"}) {
            ShadowToast.reset();
            code.setText(typed);
            assign.findViewById(R.id.mButton_add).performClick();
            StandIns.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        }
        // Only the last toast's text is asserted: the unknown code gives not_found. The row count
        // staying at 1 shows the repeat was not added either.
        assertEquals(assign.getString(R.string.not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    private static RecyclerView schemas(ScenariosActivity plans) {
        DialogFragment dialog = (DialogFragment) plans.getSupportFragmentManager().findFragmentByTag("scheme");
        // Returns null until both the fragment tagged "scheme" and its Dialog exist.
        return dialog == null || dialog.getDialog() == null ? null : dialog.getDialog().findViewById(R.id.mRecyclerView);
    }

    /** Binds a row as the list would and taps one of its views. */
    private static void clickRow(RecyclerView list, int position, int view) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creating a holder of the position's view type and binding it runs the same adapter code
        // the list would, including any click listeners set while binding.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(row, position);
        row.itemView.findViewById(view).performClick();
    }
}
