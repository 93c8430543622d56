/*
 * Shows a system date dialog that starts on a given date and passes the picked date on, with
 * months counted from 0 both in and out. newInstance keeps the start date twice: in fields for the
 * first display, and in the arguments bundle, which outlives the fragment being recreated. The
 * result goes to the first receiver it can find: the callback passed in, else the target fragment,
 * else the hosting activity, if either implements the nested listener.
 */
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

    /**
     * Receiver of the picked date; the fragment passes itself so one receiver can tell several
     * pickers apart.
     */
    public interface OnDateSetListener {
        void onDateSet(DatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private static final String ARG_YEAR = "year";
    private static final String ARG_MONTH = "month";
    private static final String ARG_DAY = "day";

    /**
     * Kept only in memory and not in the arguments, so it is null after the system recreates the
     * fragment; onDateSet then falls back to the target fragment or the activity.
     */
    private OnDateSetListener callback;
    private int year;
    private int month;
    private int day;

    /**
     * monthOfYear is 0-based, e.g. 0 for January, as DatePickerDialog expects.
     */
    public static DatePickerDialogFragment newInstance(OnDateSetListener callback, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        fragment.callback = callback;
        fragment.year = year;
        fragment.month = monthOfYear;
        fragment.day = dayOfMonth;
        Bundle args = new Bundle();
        args.putInt(ARG_YEAR, year);
        args.putInt(ARG_MONTH, monthOfYear);
        args.putInt(ARG_DAY, dayOfMonth);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The bundle wins over the fields; after recreation the fields are back at 0 and only the
        // bundle still holds the date.
        Bundle args = getArguments();
        if (args != null) {
            year = args.getInt(ARG_YEAR, year);
            month = args.getInt(ARG_MONTH, month);
            day = args.getInt(ARG_DAY, day);
        }
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The search stops at the first non-null receiver, so a callback set through newInstance
        // hides the target fragment and the activity.
        OnDateSetListener listener = callback;
        if (listener == null && getTargetFragment() instanceof OnDateSetListener) {
            listener = (OnDateSetListener) getTargetFragment();
        }
        if (listener == null && getActivity() instanceof OnDateSetListener) {
            listener = (OnDateSetListener) getActivity();
        }
        // With no receiver found the picked date is dropped silently.
        if (listener != null) {
            listener.onDateSet(this, year, month, dayOfMonth);
        }
    }
}
