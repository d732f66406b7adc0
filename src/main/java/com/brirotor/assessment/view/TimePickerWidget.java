/*
 * Time picker that keeps its gestures from being taken over by a scrolling parent.
 */
package com.brirotor.assessment.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.TimePicker;

public class TimePickerWidget extends TimePicker {
	public TimePickerWidget(Context context) {
		super(context);
	}

	public TimePickerWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimePickerWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TimePickerWidget(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// On the first touch the parent is asked not to intercept the rest of the gesture, so
		// dragging a spinner does not scroll the page; returning false still lets the picker's
		// children receive every event.
		if (action == MotionEvent.ACTION_DOWN) {
			ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
		}
		return false;
	}
}
