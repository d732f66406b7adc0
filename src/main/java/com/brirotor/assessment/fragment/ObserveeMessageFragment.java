/*
 * Shows a blocking prompt for the current assessment item over a static layout, but only when the
 * delegate already has a value object. For a completed item it gives only a Close button, with
 * separate wording when the status is 100. For any other item it offers cancel or start. Close and
 * cancel clear the delegate's value object and summary, reload the left menu and clear the main
 * view. Start marks the current assessment as started and asks the app delegate to reload its
 * view.
 */
package com.brirotor.assessment.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.brirotor.assessment.R;
import com.brirotor.assessment.delegate.AssessmentDelegate;
import com.brirotor.mkmapp.activity.MainActivity;
import com.brirotor.mkmapp.delegate.MKMAppDelegate;
import com.brirotor.mkmapp.fragment.MKMFragment;
import com.brirotor.mkmbase.model.base.ItemSummary;

/**   
 * <p>Title: ObserveeMessageFragment</p>
 * <p>Description: screen showing the observee message popup</p>
 */
public class ObserveeMessageFragment extends MKMFragment {
	
	View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// we want to save certain information between calls
		// to portrait and landscape view
		this.setRetainInstance(true);	

		this.view = (LinearLayout)inflater.inflate(com.brirotor.assessment.R.layout.observee_message_view, container, false);

		AssessmentDelegate delegate = (AssessmentDelegate)getContentProvider();
		// Without a loaded value object no dialog is built and only the plain layout is shown.
		if (delegate.valueObject != null) createDialog();
		
		((MainActivity)getActivity()).viewCreated(this);		

		return view;
	}    

	@Override
    public void onResume() {
    	super.onResume();
    }    

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }
    
    @Override
	public void applySettings(){
		super.applySettings();
		
	}
   
    @Override
    public boolean onBackPressed() {
    	return super.onBackPressed();
    }    
       
    private void createDialog() {
		
		String msg = null;
		final ItemSummary iSummary = this.getContentProvider().valueObjectSummary();
		
		if (iSummary.isCompleted()) {
			// Status 100 selects the "email for later" completed wording; other statuses use the
			// plain completed message.
			if (100 == iSummary.getStatus()) {
				// complete but sent for later
				msg = this.getString(R.string.OBSERVEE_POPUP_EMAIL_FOR_LATER_MSG_COMPLETED, delegate.getModel().getUser().str("csResponse_v"));
			}
			else {
				msg = this.getString(R.string.OBSERVEE_POPUP_MSG_COMPLETED, delegate.getModel().getUser().str("csResponse_v"));
			}
		    
	    	new AlertDialog.Builder(this.getActivity())
	    	.setMessage(msg)
	    	.setNegativeButton(
					R.string.CLOSE,
	    		new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Nulls the summary and value object so the next screen reloads, then
							// refreshes the left menu and empties the main view.
							AssessmentDelegate delegate = (AssessmentDelegate)ObserveeMessageFragment.this.getContentProvider();
							delegate.setValueObjectSummary(null);
							delegate.setValueObject(null, false);
							((MainActivity)getActivity()).getMenuLeft().reload();
							
							 ((MKMAppDelegate)appDelegate).clearDownMainView(true);
						}
	    		}	    
	    		)
	    	.setCancelable(false)
	    	.show();

		}
		else {
		    
	    	// Fills the prompt with the user's configured labels for observational assessment and
	    	// assessment.
	    	msg = String.format(
	    			this.getString(R.string.OBSERVEE_POPUP_MSG), 
	    			delegate.getModel().getUser().str("csObservationalAssessment_v"), 
	    			delegate.getModel().getUser().str("csAssessment_v")
	    	);
	    	
	    	new AlertDialog.Builder(this.getActivity())
	    	.setMessage(msg)
	    	.setNegativeButton(
	    			String.format(getString(R.string.CANCEL_ASSESSMENT), delegate.getModel().getUser().str("csAssessment_v")), 
	    	
	    		new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Same clearing as the completed Close button, leaving the item
							// unstarted.
							AssessmentDelegate delegate = (AssessmentDelegate)ObserveeMessageFragment.this.getContentProvider();
							delegate.setValueObjectSummary(null);
							delegate.setValueObject(null, false);
							((MainActivity)getActivity()).getMenuLeft().reload();
							
							 ((MKMAppDelegate)appDelegate).clearDownMainView(true);
						}
	    		}	    
	    		)
	    	.setPositiveButton(
					R.string.START,
	    		new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							AssessmentDelegate delegate = (AssessmentDelegate)ObserveeMessageFragment.this.getContentProvider();
				    		// The started flag is set only when a provider and current assessment
				    		// exist, but the view reload runs either way.
				    		if (delegate != null && delegate.currentAssessment() != null) {
				    			delegate.currentAssessment().setHasStarted(true);
				    		}
							// reload contents
				    		appDelegate.contentProviderDidReloadView();
						}
	    		}	    
	    		)
	    	.setCancelable(false)
	    	.show();

		}
    }
    
}
