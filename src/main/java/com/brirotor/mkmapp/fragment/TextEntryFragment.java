/*
 * Presents a titled text field with Cancel and Submit buttons, coloured from the current user's
 * settings. Button taps go to onCancel and onSubmit, which forward them to the delegate. The views
 * are public fields, so the delegate can read the entered text from the fragment it is passed.
 * While no delegate is set, taps do nothing.
 */
package com.brirotor.mkmapp.fragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brirotor.mkmapp.R;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.User;

public class TextEntryFragment extends MKMFragment {

	
	View view;
	public TextView titleLabel;
	public EditText textView;
	public Button cancelButton;
	public Button submitButton;
	public TextEntryViewDelegate  delegate;
	

	public TextEntryFragment() {}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.view = inflater.inflate(R.layout.fragment_text_entry, container, false);
		this.titleLabel = (TextView)this.view.findViewById(R.id.title_label);
		this.textView = (EditText)this.view.findViewById(R.id.text_view);
		User user = Delegate.inst().getModel().getUser();
		
		// Falls back to white when the user has no TextColourWhite setting; the cast requires
		// color to return an Integer.
		int textColor = (Integer)user.color("TextColourWhite", Color.WHITE);
		
		this.cancelButton = (Button)this.view.findViewById(R.id.cancel_button);
		this.cancelButton.setTextColor(textColor);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextEntryFragment.this.onCancel();
			}
		});
		
		this.submitButton = (Button)this.view.findViewById(R.id.submit_button);
		this.submitButton.setTextColor(textColor);
		// SRC mode draws the fixed blue in place of the button background's own colours.
		this.submitButton.getBackground().setColorFilter(Color.parseColor("#008efe"), PorterDuff.Mode.SRC);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextEntryFragment.this.onSubmit();
			}
		});
		

		// The background uses the user's dark branding colour, with a hex string as the default;
		// the value must still come back as an Integer.
		this.view.setBackgroundColor((Integer)user.color("BrandingColourDark", "#333439"));
		this.titleLabel.setTextColor((Integer)user.color("TextColourWhite", Color.WHITE));
				
		return this.view;
	}
	
	
	protected void onCancel() {
		if (this.delegate != null) {
			this.delegate.textEntryViewDidCancel(this);
		}
	}

	protected void onSubmit() {
		if (this.delegate != null) {
			this.delegate.textEntryViewDidSubmit(this);
		}
	}

	
	/**
	 * Implemented by the owner and assigned to delegate; each callback receives this fragment, so
	 * its text field can be read.
	 */
	public interface TextEntryViewDelegate {
		public void textEntryViewDidCancel(TextEntryFragment fragment);
		public void textEntryViewDidSubmit(TextEntryFragment fragment);
	}
}
