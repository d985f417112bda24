/*
 * Shows invoice amounts split into cash, cheque, cash plus cheque, credit, rejected and total,
 * either for the whole route or for the active address alone, depending on allVisits. onCreateView
 * reads the flag back from the arguments and picks the number format from the round_invoice app
 * setting. It then asks InvoiceHelper for four amounts. The listener derives the cash-plus-cheque
 * subtotal and the rejected remainder and fills six text views, showing a dash for any value equal
 * to zero.
 */
package com.evnetra.drivin.app.dialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.InvoiceHelper;

import java.text.DecimalFormat;

public class ShowInvoiceDialogFragment extends DialogFragment {
    /**
     * Set directly by newInstance and also stored in the arguments bundle, so a recreated fragment
     * gets it back from the bundle.
     */
    private boolean allVisits;

    private TextView textviewCash, textViewCheque, textViewTotalCashCheque, textViewCredit, textViewRejected, textViewTotal;
    /**
     * Two decimals with grouping, so 1234.5 prints as "1,234.50". onCreateView replaces this with
     * a whole-number pattern when rounding is off.
     */
    DecimalFormat df = new DecimalFormat("#,###.00");

    /**
     * The framework recreates fragments through this constructor, and allVisits is then restored
     * from the arguments.
     */
    public ShowInvoiceDialogFragment() {

    }

    public static ShowInvoiceDialogFragment newInstance(boolean allVisits) {
        ShowInvoiceDialogFragment f = new ShowInvoiceDialogFragment();
        f.allVisits = allVisits;
        Bundle args = new Bundle();
        args.putBoolean("allVisits", allVisits);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Stretches the dialog window to the full screen width, with its height fitted to the
        // content. This runs in onStart because the dialog window exists by then.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void show(FragmentManager fm, String tag) {
        try {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("ABSDIALOGFRAG", "Exception", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dialog_invoice, container, false);
        // The bundle value wins. The field is used only as the default when the key is missing.
        if (getArguments() != null)
            allVisits = getArguments().getBoolean("allVisits", allVisits);
        textviewCash = (TextView) v.findViewById(R.id.textViewCash);
        textViewCheque = (TextView) v.findViewById(R.id.textViewCheque);
        textViewTotalCashCheque = (TextView) v.findViewById(R.id.textViewTotalCashCheque);
        textViewCredit = (TextView) v.findViewById(R.id.textViewCredit);
        textViewRejected = (TextView) v.findViewById(R.id.textViewRejected);
        textViewTotal = (TextView) v.findViewById(R.id.textViewTotal);


        final SessionCache cache = SessionCache.getCache(getActivity());
        // With round_invoice equal to 0, amounts print without decimals, so 1234.56 shows as
        // "1,235". The swap must happen before the callbacks below format anything.
        if (cache.getAppSettings().getRound_invoice() == 0)
            df = new DecimalFormat("#,###");

        if (allVisits) {
            // Route mode passes the cache's full address list, while the branch below passes only
            // the active address's orders. Both listeners derive and format the values the same
            // way.
            InvoiceHelper.getAmountsByRoute(cache.getAddressList(), new InvoiceHelper.OnInvoiceHelperListener() {
                @Override
                public void onAmounts(double cash, double cheque, double credit, double total) {
                    double totalCashCheque = cash + cheque;
                    // Rejected is what remains of the total after credit, cash and cheque, rounded
                    // to cents to strip floating-point noise. For example, a total of 100.00 with
                    // credit 30.00, cash 50.00 and cheque 10.00 gives 10.0.
                    double rejected = Math.round((total - credit - totalCashCheque) * 100) / 100.0;

                    // A zero would otherwise print as ".00" under the two-decimal pattern, so a
                    // dash is shown instead.
                    String cashStr = cash == 0 ? "-" : df.format(cash);
                    String chequeStr = cheque == 0 ? "-" : df.format(cheque);
                    String creditStr = credit == 0 ? "-" : df.format(credit);
                    String totalStr = total == 0 ? "-" : df.format(total);
                    String totalCashChequeStr = totalCashCheque == 0 ? "-" : df.format(totalCashCheque);
                    String rejectedStr = rejected == 0 ? "-" : df.format(rejected);

                    textviewCash.setText(cashStr);
                    textViewCheque.setText(chequeStr);
                    textViewTotalCashCheque.setText(totalCashChequeStr);
                    textViewCredit.setText(creditStr);
                    textViewRejected.setText(rejectedStr);
                    textViewTotal.setText(totalStr);
                }
            });
        } else {
            // Reads the orders of the active address from the session cache.
            InvoiceHelper.getAmountsByVisit(cache.getActiveAddress().getOrders(), new InvoiceHelper.OnInvoiceHelperListener() {
                @Override
                public void onAmounts(double cash, double cheque, double credit, double total) {
                    double totalCashCheque = cash + cheque;
                    double rejected = Math.round((total - credit - totalCashCheque) * 100) / 100.0;

                    String cashStr = cash == 0 ? "-" : df.format(cash);
                    String chequeStr = cheque == 0 ? "-" : df.format(cheque);
                    String creditStr = credit == 0 ? "-" : df.format(credit);
                    String totalStr = total == 0 ? "-" : df.format(total);
                    String totalCashChequeStr = totalCashCheque == 0 ? "-" : df.format(totalCashCheque);
                    String rejectedStr = rejected == 0 ? "-" : df.format(rejected);

                    textviewCash.setText(cashStr);
                    textViewCheque.setText(chequeStr);
                    textViewTotalCashCheque.setText(totalCashChequeStr);
                    textViewCredit.setText(creditStr);
                    textViewRejected.setText(rejectedStr);
                    textViewTotal.setText(totalStr);
                }
            });
        }

        return v;
    }
}
