package club.cynotor.app.core.ui.widget.timepicker.date;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

/**
 * Date picker shown as a dialog fragment. It opens on the given date and reports the picked one,
 * with the month counted from 0 as in Calendar.
 */
public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener callback;
    private int year;
    private int month;
    private int day;

    public static DatePickerDialogFragment newInstance(OnDateSetListener callback, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        fragment.callback = callback;
        fragment.year = year;
        fragment.month = monthOfYear;
        fragment.day = dayOfMonth;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        if (callback != null) {
            callback.onDateSet(this, year, month, dayOfMonth);
        }
    }
}
