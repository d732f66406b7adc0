/*
 * Edits a date, time or date-and-time answer in a dialog and saves it as text formatted with one
 * pattern. create() must run before showing: it picks the pattern and the visible pickers from the
 * entry's format, bounds the date picker by the allowed value, and seeds a shared Calendar from
 * the stored answer, which both pickers then keep updated. OK formats the pickers' values onto the
 * entry's response and reports onDone; Cancel and window detach report onCancel.
 */
package com.brirotor.assessment.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brirotor.assessment.R;
import com.brirotor.assessment.model.base.DateTimeEntry;
import com.brirotor.assessment.utils.CompatUtils;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.utils.Utils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeDialog extends Dialog {
	public interface DateTimeDialogListener {
		void onDone(DateTimeDialog dialog);

		void onCancel(DateTimeDialog dialog);
	}

	private DateTimeDialogListener listener;

	public DateTimeDialog(Context context) {
		super(context);
	}

	protected DateTimeDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public DateTimeDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	public DateTimeDialog create(Context context, final DateTimeEntry data,
			final DateTimeDialogListener listener) {
		setContentView(R.layout.datetime_dialog);
		this.listener = listener;

		TextView t = (TextView) findViewById(R.id.title);
		final DatePicker datePicker = (DatePicker) findViewById(R.id.datePicker);
		final TimePicker timePicker = (TimePicker) findViewById(R.id.timePicker);
		View tabLayout = findViewById(R.id.tab_layout);
		final Button selDate = (Button) findViewById(R.id.btn_date);
		final Button selTime = (Button) findViewById(R.id.btn_time);

		CompatUtils.setTextAppearance(t);
        t.setTextColor(Delegate.inst().getModel().getUser().color("TextColourDark", Color.DKGRAY));
		t.setTypeface(null, Typeface.BOLD);

		t.setText(Utils.fromHtml(data.getPrompt()));

			// A null format is treated as empty, which takes the date-only pattern and hides
			// nothing.
			String fmt = data.getDateFormat() == null ? "" : data.getDateFormat();
		String formatter = "dd MMMM yyyy";
		// The pattern chosen here both parses the stored answer and formats the new one, so the
		// two must agree.
		if (fmt.equals("DATE")) {
			formatter = "dd MMMM yyyy";
			tabLayout.setVisibility(View.GONE);
			timePicker.setVisibility(View.GONE);
		} else if (fmt.equals("TIME")) {
			formatter = "HH:mm";
			tabLayout.setVisibility(View.GONE);
			datePicker.setVisibility(View.INVISIBLE);
			timePicker.setVisibility(View.VISIBLE);
		} else if (fmt.equals("DATETIME")) {
			formatter = "dd MMMM yyyy, HH:mm";
		} else {
			formatter = "dd MMMM yyyy";
		}

		// set min and max date if applicable
		Calendar minCal = Calendar.getInstance(Locale.getDefault());
		// Each case moves the current time and sets one bound: at 10:00, PAST caps the picker at
		// 10:00 the previous day and FUTURE starts it at 10:00 the next day; PRESENT caps at now
		// and disables the picker.
		if ("PAST".equals(data.getAllowedDateValue())) {
			minCal.add(Calendar.DAY_OF_MONTH, -1);
			datePicker.setMaxDate(minCal.getTimeInMillis());
		} else if ("PRESENT".equals(data.getAllowedDateValue())) {
			datePicker.setMaxDate(minCal.getTimeInMillis());
			datePicker.setEnabled(false);
		} else if ("PAST_PRESENT".equals(data.getAllowedDateValue())) {
			datePicker.setMaxDate(minCal.getTimeInMillis());
		} else if ("FUTURE".equals(data.getAllowedDateValue())) {
			minCal.add(Calendar.DAY_OF_MONTH, 1);
			datePicker.setMinDate(minCal.getTimeInMillis());
		} else if ("FUTURE_PRESENT".equals(data.getAllowedDateValue())) {
			// One second back keeps today itself selectable.
			minCal.add(Calendar.SECOND, -1);
			datePicker.setMinDate(minCal.getTimeInMillis());
		}

		// Starts at now, so an empty or unparsable answer opens on the current date and time; a
		// parse failure is only printed.
		final Calendar calendar = Calendar.getInstance();

		String existingDate = data.getDateTimeEntryResponse().getAnswer();
		if (existingDate != null) {
			try {
				calendar.setTime(Utils.formatterWithFormat(formatter).parse(
						existingDate));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		// Every date change is copied into the shared calendar.
		datePicker.init(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.MONTH, monthOfYear);
						calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					}
				});

		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		timePicker.setIs24HourView(true);
		timePicker
				.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
					@Override
					public void onTimeChanged(TimePicker view, int hourOfDay,
							int minute) {
						calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
						calendar.set(Calendar.MINUTE, minute);
					}
				});


		// The buttons act as tabs: the disabled one marks the picker on screen, and the date
		// picker starts visible.
		selDate.setEnabled(false);
        selDate.setTextColor(Delegate.inst().getModel().getUser().color("TextColourDark", Color.DKGRAY));
		selDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selDate.setEnabled(false);
				selTime.setEnabled(true);
				datePicker.setVisibility(View.VISIBLE);
				timePicker.setVisibility(View.INVISIBLE);
			}
		});

        selTime.setTextColor(Delegate.inst().getModel().getUser().color("TextColourDark", Color.DKGRAY));
		selTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selDate.setEnabled(true);
				selTime.setEnabled(false);
				datePicker.setVisibility(View.INVISIBLE);
				timePicker.setVisibility(View.VISIBLE);
			}
		});

		Button btn = (Button) findViewById(R.id.btn_cancel);
		btn.setTextColor(Delegate.inst().getModel().getUser().color("TextColourDark", Color.DKGRAY));
		final String finalFormatter = formatter;
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// onCancel runs before the dialog closes; the detach callback sends it again as
				// the window goes away.
				if (listener != null) {
					listener.onCancel(DateTimeDialog.this);
				}
				DateTimeDialog.this.cancel();
			}
		});

		btn = (Button) findViewById(R.id.btn_ok);
        btn.setTextColor(Delegate.inst().getModel().getUser().color("TextColourDark", Color.DKGRAY));
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Clearing focus commits any value being typed into a picker field, so the getters
				// below return it.
				datePicker.clearFocus();
				timePicker.clearFocus();

				// The date always comes from the date picker and the time from the time picker;
				// the pattern then drops what it does not show, so TIME with 9 and 5 saves
				// "09:05".
				calendar.set(datePicker.getYear(), datePicker.getMonth(),
						datePicker.getDayOfMonth(),
						timePicker.getCurrentHour(),
						timePicker.getCurrentMinute());

				String newAnswer = Utils.formatterWithFormat(finalFormatter)
						.format(calendar.getTime());
				// The new text and updated time are set before update() is called, so update()
				// sees both.
				data.getDateTimeEntryResponse().setAnswer(newAnswer);
				data.getDateTimeEntryResponse().setUpdated(new Date());
				data.getDateTimeEntryResponse().update();
				// The dialog closes before onDone runs.
				DateTimeDialog.this.cancel();
				if (listener != null) {
					listener.onDone(DateTimeDialog.this);
				}
			}
		});
		return this;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		final DatePicker datePicker = (DatePicker) findViewById(R.id.datePicker);
		final TimePicker timePicker = (TimePicker) findViewById(R.id.timePicker);

		// Leaves no picker field focused when the dialog appears.
		datePicker.clearFocus();
		timePicker.clearFocus();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Runs on every detach, including after OK or Cancel closes the dialog, so a listener can
		// get onCancel after onDone.
		if (listener != null) {
			listener.onCancel(this);
		}
	}
}
