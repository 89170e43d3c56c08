// Stand-in for Android-PickerView (com.bigkoo.pickerview): shows a DatePickerDialog held to the given range and
// opened on the given date; on confirm it calls onTimeSelect with the picked day (time of day as in the given date).
// The View argument is null: no view was handed to show().
package com.bigkoo.pickerview.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class TimePickerView {
    private final Context mContext;
    private final OnTimeSelectListener mListener;
    private final Calendar mStartDate;
    private final Calendar mEndDate;
    private final Calendar mDate;

    public TimePickerView(Context context, OnTimeSelectListener listener, Calendar startDate, Calendar endDate, Calendar date) {
        mContext = context;
        mListener = listener;
        mStartDate = startDate;
        mEndDate = endDate;
        mDate = (Calendar) date.clone();
    }

    public void show() {
        DatePickerDialog dialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                mDate.set(year, month, dayOfMonth);
                mListener.onTimeSelect(mDate.getTime(), null);
            }
        }, mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH), mDate.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMinDate(mStartDate.getTimeInMillis());
        dialog.getDatePicker().setMaxDate(mEndDate.getTimeInMillis());
        dialog.show();
    }
}
