// Stand-in for Android-PickerView (com.bigkoo.pickerview): collects the settings of a TimePickerView (a date picker
// dialog: year, month, day) and builds it.
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

import java.util.Calendar;

public class TimePickerBuilder {
    private final Context mContext;
    private final OnTimeSelectListener mListener;
    private Calendar mStartDate;
    private Calendar mEndDate;
    private Calendar mDate;

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        mContext = context;
        mListener = listener;
    }

    public TimePickerBuilder setRangDate(Calendar startDate, Calendar endDate) {
        mStartDate = startDate;
        mEndDate = endDate;
        return this;
    }

    public TimePickerBuilder setDate(Calendar date) {
        mDate = date;
        return this;
    }

    /**
     * Without setDate and setRangDate the stub's picker fails on nulls; the library uses defaults
     * instead.
     */
    public TimePickerView build() {
        return new TimePickerView(mContext, mListener, mStartDate, mEndDate, mDate);
    }
}
