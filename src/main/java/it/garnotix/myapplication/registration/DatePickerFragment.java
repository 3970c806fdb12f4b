/*
 * Shows a date picker dialog that stops at today, and sends the chosen date back to the hosting
 * activity as an app-local "dateSelected" broadcast with day, month and year extras. The host must
 * implement DatePickerFragmentObserver. Creating the dialog calls enableDateInput on the host and
 * detaching calls disableDateInput, so the host's date field changes its input filter only while
 * the picker is open.
 */
package it.garnotix.myapplication.registration;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.DatePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private static final String LOG_TAG = "DatePickerFragment";

    /**
     * Callbacks the host activity must implement; the fragment checks the activity against this
     * type before calling it.
     */
    public interface DatePickerFragmentObserver {
        void disableDateInput();
        void enableDateInput();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        Calendar c = Calendar.getInstance();

        // Calendar.MONTH is zero-based (January is 0), and DatePickerDialog uses the same
        // convention, so the value is passed through unchanged.
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (!(activity instanceof DatePickerFragmentObserver)) {
            Log.e(LOG_TAG, "Errore: activity non è istanza di DatePickerFragmentObserver");
            dismiss();
            return null;
        }
        ((DatePickerFragmentObserver)activity).enableDateInput();
        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());   //Prevents to select future dates
        return datePickerDialog;
    }


    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        AppCompatActivity theContext = (AppCompatActivity)getActivity();
        if (theContext == null) {
            dismiss();
            return;
        }
        // The action must match the filter registered by RegisterActivity, and setPackage keeps
        // the broadcast inside this app. Month stays zero-based here, so the receiver adds one
        // when it displays the date.
        Intent intent = new Intent("dateSelected");
        intent.setPackage(theContext.getPackageName());
        intent.putExtra("BIRTHDATE_DAY", day);
        intent.putExtra("BIRTHDATE_MONTH", month);
        intent.putExtra("BIRTHDATE_YEAR", year);
        theContext.sendBroadcast(intent);
    }

    @Override
    public void onDetach() {
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (!(activity instanceof DatePickerFragmentObserver)) {
            Log.e(LOG_TAG, "Errore: activity non è istanza di DatePickerFragmentObserver");
            return;
        }
        ((DatePickerFragmentObserver)activity).disableDateInput();  //when fragment dismiss, disable edit text input inside activity.
        super.onDetach();
    }
}
