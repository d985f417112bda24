/*
 * Lets the user pick a check-in time between a previous timestamp and the current server time with
 * a seek bar, then reports the chosen epoch-millisecond value, as a string, through
 * OnCheckinListener. newInstance stores the previous time, the address and the listener on the
 * instance. onCreateView reads the server time from SettingsCache, fills the range labels and
 * sizes the seek bar. The seek bar listener keeps checkinTimeStamp and the time label in step with
 * the thumb, and accept hands checkinTimeStamp to the listener and dismisses.
 */
package com.evnetra.drivin.app.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.session.SettingsCache;

import java.text.SimpleDateFormat;

public class CheckinDialog extends DialogFragment {
    /**
     * timeStamp is the lower bound in epoch milliseconds as a decimal string; checkinTimeStamp is
     * the value reported on accept and is rewritten on every seek bar move.
     */
    private String timeStamp, checkinTimeStamp, address1;
    private TextView mTextViewTime, mTextViewTimeMin, mTextViewMessage, mTextViewTimeMax;
    private String mCurrentTime;
    private Button mButtonAccept;
    private int SMALLEST_HOUR_FRACTION = 60;
    private long diff;

    public CheckinDialog() {
    }

    private CheckinDialog.OnCheckinListener listener;
    private SeekBar seekBar;

    public interface OnCheckinListener {
        void onCheckin(String time);
    }

    /**
     * Values go straight into fields rather than fragment arguments, so they exist only on this
     * instance; onCreateView parses lastTime with Long.valueOf, so it must be an integer string.
     */
    public static CheckinDialog newInstance(String lastTime, String address, CheckinDialog.OnCheckinListener listener) {
        CheckinDialog dialog = new CheckinDialog();
        dialog.timeStamp = lastTime;
        dialog.listener = listener;
        dialog.address1 = address;

        // Back presses and outside touches do not dismiss the dialog, so the accept button is the
        // only way out shown here.
        dialog.setCancelable(false);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, which is what preserves the fields set
        // in newInstance, since they are not in the saved arguments.
        setRetainInstance(true);
    }

    /**
     * Commits with state loss allowed so the dialog can be added after the host saved its state;
     * if the transaction still throws IllegalStateException, it is logged and the dialog is not
     * shown.
     */
    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("ABSDIALOGFRAG", "Exception", e);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_checkin, container, false);

        mCurrentTime = String.valueOf(SettingsCache.getCache(this.getActivity()).getServerTime());

        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        mTextViewTime = (TextView) view.findViewById(R.id.mTextViewTime);
        mTextViewTimeMin = (TextView) view.findViewById(R.id.mTextViewTimeMin);
        mTextViewTimeMax = (TextView) view.findViewById(R.id.mTextViewTimeMax);
        mButtonAccept = (Button) view.findViewById(R.id.mButtonAccept);
        mTextViewMessage = (TextView) view.findViewById(R.id.mTextViewMessage);


        mTextViewMessage.setText(String.format(getString(R.string.what_time_last_visit), address1));

        // format(Object) treats the Double as milliseconds since the epoch and prints it in the
        // device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        final String currentTime = sdf.format(Double.valueOf(mCurrentTime));
        String oldTime = sdf.format(Double.valueOf(timeStamp));

        mTextViewTimeMin.setText(oldTime);
        mTextViewTimeMax.setText(currentTime);

        // Difference in milliseconds. For example, a server time 5,430,000 ms after timeStamp
        // gives 90 minutes after integer division, because the 30 leftover seconds are dropped.
        diff = (Long.valueOf(mCurrentTime) - Long.valueOf(timeStamp));

        // one seek bar step per minute between the last visit and now
        long minutes = (diff / 1000 / 60);

        mTextViewTime.setText(oldTime);
        seekBar.setMax((int) minutes);
        // Starts at the lower bound, so accepting without touching the seek bar reports the
        // previous time unchanged.
        checkinTimeStamp = timeStamp;

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 30 adds 30 * 60 * 1000 = 1,800,000 ms to timeStamp; the long literal
                // makes the product a long, so it cannot overflow int.
                Long time = Long.valueOf(timeStamp) + progress * 60 * 1000L;
                checkinTimeStamp = String.valueOf(time);
                String text = sdf.format(time);
                mTextViewTime.setText(text);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mButtonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCheckin(checkinTimeStamp);
                dismissAllowingStateLoss();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
