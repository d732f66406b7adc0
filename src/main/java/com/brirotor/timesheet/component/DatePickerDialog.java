/*
 * Extends the platform date picker dialog so that a date past a chosen limit is pushed back to
 * that limit while the user scrolls. setMaxDate stores the limit that onDateChanged compares each
 * change against, using both the Date and its separate year, month and day fields.
 */
package com.brirotor.timesheet.component;

import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class DatePickerDialog extends android.app.DatePickerDialog {

    Date maxDate;
    int maxYear;
    int maxMonth;
    int maxDay;

    public DatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
    }


    /**
     * Keeps the limit both as a Date for comparison and as year, zero-based month and day-of-month
     * fields, which is the form updateDate expects when snapping back.
     */
    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
        this.getDatePicker().setMaxDate(maxDate.getTime());
        Calendar c = Calendar.getInstance();
        c.setTime(maxDate);
        maxYear = c.get(Calendar.YEAR);
        maxMonth = c.get(Calendar.MONTH);
        maxDay = c.get(Calendar.DATE);

    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        Calendar c = Calendar.getInstance();

        // Clearing the time puts the picked day at midnight, so a limit that carries a later time
        // on the same day does not count that day as past the limit.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DATE, day);

        Date currentTime = c.getTime();

        // Only a date strictly after the limit is clamped, and the three checks find which field
        // overshoots: with the limit at day 10 of some month and day 12 picked in the same year
        // and month, only the day check matches and the picker resets to day 10.
        if (currentTime.after(maxDate)) {
            if (year > maxYear) {
                view.updateDate(maxYear, maxMonth, maxDay);
            }
            if (month > maxMonth && year == maxYear) {
                view.updateDate(maxYear, maxMonth, maxDay);
            }
            if (day > maxDay && year == maxYear && month == maxMonth) {
                view.updateDate(maxYear, maxMonth, maxDay);
            }
        } else {
            // Dates past the limit skip the base handler, so it only ever sees in-range values.
            super.onDateChanged(view, year, month, day);
        }
    }
}
