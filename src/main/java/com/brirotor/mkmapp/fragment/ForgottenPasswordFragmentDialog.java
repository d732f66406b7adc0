/*
 * Builds the forgotten-password dialog: an email field and a service field prefilled from the
 * fragment arguments, and an OK button that passes both values to the host activity. onAttach
 * keeps the host as an IForgottenPasswordRequestListener, so the host must implement that
 * interface. The service field rejects the characters in blockedCharacters through an InputFilter.
 * It is hidden when the service root is preconfigured, but its text is still sent.
 */
package com.brirotor.mkmapp.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.brirotor.mkmapp.R;
import com.brirotor.mkmapp.fragment.listener.IForgottenPasswordRequestListener;
import com.brirotor.mkmbase.delegate.Delegate;

public class ForgottenPasswordFragmentDialog extends DialogFragment {

	IForgottenPasswordRequestListener forgottenPasswordRequestListener;
	/**
	 * Characters the service field refuses; any character not found in this string is accepted.
	 */
	static String blockedCharacters = "!@£$%^&*()-_=[]{};:\\|,./?";
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the host activity has implemented
        // the callback interface. If not, it throws an exception
        try {
        	// The host activity is kept as the listener so that positiveListener can report the
        	// request. A host without the interface fails here with a ClassCastException that
        	// names the missing interface.
        	forgottenPasswordRequestListener = (IForgottenPasswordRequestListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IForgottenPasswordRequestListener");
        }		
	}	

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// The arguments must be set with service and email strings; with no arguments,
		// getArguments returns null and the next line fails.
		Bundle myArgs = getArguments();
		String locationType = myArgs.getString("service");
		String locationValue = myArgs.getString("email");
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle(getString(R.string.FORGOT_PASSWORD));
	    builder.setMessage(getString(R.string.FORGOT_PASSWORD_MSG));
	    // positiveListener is a field initialised when the fragment is constructed, so it is
	    // already set when it is passed here.
	    builder.setPositiveButton(getString(R.string.OK), positiveListener);
	    builder.setNegativeButton(getString(R.string.CANCEL), null);
	    // Get the layout inflater
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    
	    View view = inflater.inflate(R.layout.forgotten_password, null);

	    ((EditText) view.findViewById(R.id.forgottenPasswordEmail)).setText(locationValue);

		EditText servicefield = (EditText) view.findViewById(R.id.forgottenPasswordService);
	    

        servicefield.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Follows the InputFilter contract: returning null accepts the typed text
                // unchanged, while returning text replaces it. Typing "ab/c" returns "abc", and
                // typing "abc" returns null.
                StringBuilder filtered = new StringBuilder(end - start);
                boolean keepOriginal = true;
                for (int i = start; i < end; i++) {
                    char charAt = source.charAt(i);
                    if (isCharAllowed(charAt))
                        filtered.append(charAt);
                    else
                        keepOriginal = false;
                }
                if (keepOriginal) {
                    return null;
                } else {
                    // Spanned input keeps its spans on the filtered copy; plain input returns the
                    // builder itself.
                    if (source instanceof Spanned) {
                        SpannableString spannableString = new SpannableString(filtered);
                        TextUtils.copySpansFrom((Spanned) source, start, filtered.length(), null, spannableString, 0);
                        return spannableString;
                    } else {
                        return filtered;
                    }
                }
            }

            private boolean isCharAllowed(char c) {
                return blockedCharacters.indexOf(c) == -1;
            }
        }});

        servicefield.setText(locationType);
	    // The service value is set even when the field is hidden, so the OK handler still sends
	    // it.
	    servicefield.setVisibility(Delegate.inst().serviceRootPreConfigured() ? View.GONE : View.VISIBLE);
	    
	    builder.setView(view);
	    return builder.create();
	}
	
	DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    
			// The fields are looked up on the dialog because the inflated view was attached with
			// setView. Both values are passed on exactly as entered, with no further checks.
			AlertDialog alertDlg = (AlertDialog) dialog;
			
			EditText emailField= (EditText)alertDlg.findViewById(R.id.forgottenPasswordEmail);
			EditText serviceField= (EditText)alertDlg.findViewById(R.id.forgottenPasswordService);
			
			forgottenPasswordRequestListener.onForgottenPasswordRequested(serviceField.getText().toString(), emailField.getText().toString());

		}
	};

}
