/*
 * Shows either a time picker or a date picker, chosen by isTime, both starting at the current
 * time, and reports the choice through callback with requestId. A picked date is reported with
 * hour and minute as -1 and is also kept in year, month and day. A picked time is reported with
 * those stored date fields only when requestId is 1, and with -1 for the date parts otherwise.
 */
package app.chat.media;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

public class PickerDialogFragment extends DialogFragment implements
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Receives the picked values. Parts that were not picked arrive as -1, and month is zero-based
     * as in Calendar.
     */
    public static abstract class PickerCallback {
        public abstract void onPicked(int requestId, int year, int month, int day, int hour, int minute);
    }

    public PickerCallback callback;

    public int requestId = -1;
    public boolean isTime = false;

    /**
     * The last date from onDateSet. onTimeSet reads them back when requestId is 1; until a date
     * has been set they hold 0.
     */
    public int year, month, day;

    public PickerDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        if (isTime)
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
        // Past dates cannot be picked
        dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000L);
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (callback != null)
            callback.onPicked(requestId, year, monthOfYear, dayOfMonth, -1, -1);

        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;

        // show sets dismissPending, so the first date set after showing closes the fragment. The
        // flag is then cleared, so later date sets leave it open.
        if (dismissPending) {
            dismissPending = false;
            dismiss();
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        // For example, with requestId 1 and a stored year, month and day, onPicked gets those
        // three plus the hour and minute. With any other requestId it gets -1, -1, -1, hour,
        // minute.
        if (callback != null)
            callback.onPicked(requestId, requestId == 1? this.year: -1, requestId == 1? this.month: -1, requestId == 1? this.day: -1,
                    hour, minute);
    }

    public boolean dismissPending = false;

    public int show(FragmentTransaction transaction, String tag) {
        dismissPending = true;
        return super.show(transaction, tag);
    }
}
