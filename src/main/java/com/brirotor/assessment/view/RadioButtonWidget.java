/*
 * Radio button that behaves exactly like the AppCompat one; both drawable setters only pass their
 * argument to the superclass.
 */
package com.brirotor.assessment.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

public class RadioButtonWidget extends AppCompatRadioButton {
	public RadioButtonWidget(Context context) {
			super(context);
	}

	public RadioButtonWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RadioButtonWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	/**
	 * Neither override adds anything, so drawable handling and tinting stay the AppCompat
	 * defaults.
	 */
	@Override
	public void setButtonDrawable(Drawable buttonDrawable) {
		super.setButtonDrawable(buttonDrawable);
	}

	@Override
	public void setButtonDrawable(int resid) {
		super.setButtonDrawable(resid);
	}
}
