/*
 * Shows a dialog for choosing an availability time and reports the choice to a listener as epoch
 * milliseconds in a String. Four buttons offer the next four days at the active scenario's start
 * time of day, and a date picker plus a typed time give a custom moment. The listener is set only
 * through newInstance, and onCreateView builds all the views and handlers. On the custom path,
 * setDateForTextView stores the picked day in calendarResult, which parseTime then completes with
 * the typed time, so a date must be set before saving.
 */
package com.evnetra.drivin.app.dialogs;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.session.SessionCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AvailabilityPickerDialog extends DialogFragment {
    /**
     * Set only by newInstance and not written to the saved state, so it is null whenever the
     * system recreates the fragment.
     */
    private OnAvailabilityListener listener;
    private ImageButton imageButtonDatePicker;
    private Button option1;
    private Button option2;
    private Button option3;
    private Button option4;
    private EditText editTextTime;
    private Button buttonSave;
    private TextView textViewResult;
    /**
     * Holds the day from the date picker; parseTime later overwrites its hour, minute and AM/PM
     * before reporting it.
     */
    private Calendar calendarResult;

    public static AvailabilityPickerDialog newInstance(OnAvailabilityListener listener) {
        AvailabilityPickerDialog frag = new AvailabilityPickerDialog();
        frag.listener = listener;
        return frag;
    }


    /**
     * The String passed on is String.valueOf of a millisecond timestamp, never a formatted date.
     */
    public interface OnAvailabilityListener {
        void onAvailability(String datetime);
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Commits with state loss allowed so showing after the host has saved its state does not
     * throw; any IllegalStateException is only logged and the dialog is not shown.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("DIALOGFRAG", "Exception", e);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Built again by the system (rotation, process restore) without the caller's listener,
        // which only newInstance sets: the dialog closes instead.
        if (listener == null) {
            dismissAllowingStateLoss();
            return null;
        }
        // The title feature has to be requested before the window gets its content, which happens
        // after this view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.dialog_availability_picker, container, false);
        imageButtonDatePicker = (ImageButton) view.findViewById(R.id.imageButtonDatePicker);
        option1 = (Button) view.findViewById(R.id.option1);
        option2 = (Button) view.findViewById(R.id.option2);
        option3 = (Button) view.findViewById(R.id.option3);
        option4 = (Button) view.findViewById(R.id.option4);
        editTextTime = (EditText) view.findViewById(R.id.editTextTime);
        buttonSave = (Button) view.findViewById(R.id.buttonSave);
        textViewResult = (TextView) view.findViewById(R.id.textViewResult);

        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd-MM-yyyy, hh:mm a", Locale.getDefault());

        // Offer the next four days at the scenario's start time
        Calendar calendarNow = Calendar.getInstance();
        // The start time is expected as UTC text such as the pattern below; on a parse failure
        // dateObj keeps the current instant, so the options use the present time of day.
        String begin_time_UTC = SessionCache.getCache(getActivity()).getActiveScenario().getStart_time();
        SimpleDateFormat formatInput = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US); // input
        formatInput.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date dateObj = new java.util.Date();
        try {
            dateObj = formatInput.parse(begin_time_UTC);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Reading fields from this default-zone Calendar turns the UTC start into local hour and
        // minute.
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.setTime(dateObj);
        // Copies the 12-hour clock hour, AM/PM and minute onto today; seconds and milliseconds
        // stay from now. Example: a start of 14:30 local gives HOUR 2 with PM, so today becomes
        // 2:30 PM.
        calendarNow.set(Calendar.HOUR,calendarStart.get(Calendar.HOUR));
        if(calendarStart.get(Calendar.HOUR)>=12){
            calendarNow.set(Calendar.AM_PM, Calendar.PM);
        }else{
            calendarNow.set(Calendar.AM_PM, calendarStart.get(Calendar.AM_PM));
        }
        calendarNow.set(Calendar.MINUTE,calendarStart.get(Calendar.MINUTE));

        // Each add moves one day ahead, so on a Monday the options fall on Tuesday through Friday
        // at the same time. These locals shadow the button fields, hence this.optionN below for
        // the buttons.
        calendarNow.add(Calendar.DAY_OF_MONTH, 1);
        final long option1 = calendarNow.getTimeInMillis();
        calendarNow.add(Calendar.DAY_OF_MONTH, 1);
        final long option2 = calendarNow.getTimeInMillis();
        calendarNow.add(Calendar.DAY_OF_MONTH, 1);
        final long option3 = calendarNow.getTimeInMillis();
        calendarNow.add(Calendar.DAY_OF_MONTH, 1);
        final long option4 = calendarNow.getTimeInMillis();

        this.option1.setText(sdf.format(option1));
        this.option2.setText(sdf.format(option2));
        this.option3.setText(sdf.format(option3));
        this.option4.setText(sdf.format(option4));
        this.option1.setOnClickListener(getButtonListener(option1));
        this.option2.setOnClickListener(getButtonListener(option2));
        this.option3.setOnClickListener(getButtonListener(option3));
        this.option4.setOnClickListener(getButtonListener(option4));

        // The picker opens on today, but its minimum date is option1, so the earliest day it
        // accepts is tomorrow.
        imageButtonDatePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Calendar currentDate = Calendar.getInstance();
                int year = currentDate.get(Calendar.YEAR);
                int month = currentDate.get(Calendar.MONTH);
                int day = currentDate.get(Calendar.DATE);
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based, so this string, used only for the log, shows
                        // January as 0. set(year, month, day) keeps the current time of day until
                        // parseTime replaces it.
                        final String date = dayOfMonth + "-" + monthOfYear + "-" + year;
                        Calendar mDateTime = Calendar.getInstance();
                        mDateTime.set(year,monthOfYear,dayOfMonth);
                        Log.i("TAG", "onDateSet: " +  date);

                        editTextTime.setVisibility(View.VISIBLE);
                        buttonSave.setVisibility(View.VISIBLE);
                        textViewResult.setVisibility(View.VISIBLE);
                        editTextTime.requestFocus();

                        setDateForTextView(mDateTime);

                    }
                }, year, month, day);
                datePickerDialog.getDatePicker().setSpinnersShown(true);
                datePickerDialog.getDatePicker().setMinDate(option1);
                datePickerDialog.getDatePicker().setCalendarViewShown(false);
                datePickerDialog.setTitle("Selecciona Fecha");
                datePickerDialog.show();

            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank input is ignored and the dialog stays open.
                if(!editTextTime.getText().toString().trim().isEmpty()) {
                    parseTime(editTextTime.getText().toString().trim());

                }
            }
        });

        return view;
    }

    private void setDateForTextView(Calendar date) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        this.calendarResult = date;
        textViewResult.setText(sdf.format(date.getTimeInMillis()));
    }

    /**
     * Each listener captures one precomputed timestamp; it dismisses first and only then reports
     * the value.
     */
    private View.OnClickListener getButtonListener(final long option) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
                if (listener != null) {
                    listener.onAvailability(String.valueOf(option));
                }
            }
        };
    }

    private void parseTime(String inputTime) {
        // Locale.US keeps the AM/PM marker in English, so input like "07:45 PM" parses whatever
        // the device language.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
        try {
            Date date = sdf.parse(inputTime);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // For "07:45 PM" this sets MINUTE 45, HOUR 7 and AM_PM PM on the picked day; seconds
            // and milliseconds remain those from when the date was set.
            calendarResult.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
            calendarResult.set(Calendar.HOUR, calendar.get(Calendar.HOUR));
            calendarResult.set(Calendar.AM_PM, calendar.get(Calendar.AM_PM));
            // Here the listener is called before dismissing, the reverse of the option buttons.
            if (listener != null) {
                listener.onAvailability(String.valueOf(calendarResult.getTimeInMillis()));
            }
            dismissAllowingStateLoss();
        } catch (ParseException e) {
            // A time that does not match the pattern shows an error on the field and leaves the
            // dialog open for another try.
            editTextTime.setError(getString(R.string.enter_right_timeformat));
            e.printStackTrace();
        }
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
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

}
