/*
 * Lets the user pick or enter a mentor for the current assessment and then submit the assessment
 * with that mentor attached. For a placement, onCreateView lists the user's placement mentors and
 * preselects the one already assigned. Otherwise it hides the list and opens the entry dialog at
 * once. Every route (list tap, preselection, dialog) writes the shared selectedMentor field, which
 * onNext requires before the deadline check and _complete. _complete saves the mentor on the
 * assessment and then either publishes it or asks for review through the shared context object.
 */
package com.brirotor.assessment.fragment;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brirotor.assessment.R;
import com.brirotor.assessment.adapter.MentorAdapter;
import com.brirotor.assessment.delegate.AssessmentDelegate;
import com.brirotor.assessment.model.base.Assessment;
import com.brirotor.assessment.utils.CompatUtils;
import com.brirotor.mkmapp.activity.MainActivity;
import com.brirotor.mkmapp.delegate.MKMAppDelegate;
import com.brirotor.mkmapp.fragment.MKMFragment;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.sync.listener.ISyncCompleteListener;
import com.brirotor.mkmbase.utils.Utils;
import com.brirotor.timesheet.delegate.ControlsDelegate;
import com.brirotor.timesheet.delegate.TimesheetDelegate;
import com.brirotor.timesheet.model.base.Mentor;
import com.brirotor.timesheet.model.base.UserPlacement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MentorFragment extends MKMFragment implements ISyncCompleteListener {

	View view;
	private AssessmentDelegate delegate;
	private LayoutInflater inflater;
	
	private View _toolbar;
	private ControlsDelegate _toolbarDelegate;
	
	Assessment assessment;
	
    ExpandableListView listView;
    MentorAdapter adapter;
	/**
	 * Copied from the item summary's completed flag; when true, group taps are swallowed so the
	 * list cannot expand, and the title shows only the mentor label.
	 */
	boolean completeMode;
	
	/**
	 * Raw text of the add dialog's fields, re-read on every OK press before validation.
	 */
	String name, email1, email2;

	/**
	 * Placement mentors other than the one already assigned; built only in the placement branch,
	 * so it stays null for non-placement assessments.
	 */
	List<Mentor>  mentors;
	/**
	 * Set by a list tap, by the preselection loop or by the add dialog; onNext refuses to continue
	 * while it is null.
	 */
	Mentor selectedMentor;
	/**
	 * Last add dialog shown, kept so sizePopup can resize it on rotation; null until onAdd first
	 * runs.
	 */
	AlertDialog addPopup;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// we want to save certain information between calls
		// to portrait and landscape view
		this.setRetainInstance(true);	
		this.inflater = inflater;
		
		this.view = (LinearLayout)inflater.inflate(com.brirotor.assessment.R.layout.approval_view, container, false);

        listView =(ExpandableListView) view.findViewById(R.id.list_view);        
        this.listView.setDivider(null);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
					long id) {
				// suppress opening in complete mode
				if (completeMode)
					return true;
				return false;
			}
		});
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {
				// The child position indexes straight into mentors, so the adapter's child order
				// must match this list.
				selectedMentor = mentors.get(childPosition);
				// close group
				listView.collapseGroup(groupPosition);
				// Hands the new choice to the adapter so the collapsed group can reflect it.
				adapter.setSelectedMentor(selectedMentor);
				adapter.getGroupView(groupPosition, false, null, null);
				return true;
			}
		});
        
		// The content provider is assumed to be an AssessmentDelegate; the cast throws otherwise.
		delegate = (AssessmentDelegate)this.getContentProvider();   

		assessment = delegate.currentAssessment();
		ItemSummary summary = ItemSummary.selectByIdAndType(assessment.getAssessmentID(), delegate.type());
		completeMode = summary.isCompleted();

		
		if (assessment.getPlacement()) {
		// check mentor list
			mentors = new ArrayList<Mentor>();
			// If the Timesheet provider is absent or the user has no placement, mentors stays
			// empty and nothing is preselected.
			TimesheetDelegate tsDelegate = (TimesheetDelegate)appDelegate.providerOfType("Timesheet");
			if (tsDelegate != null) {
				UserPlacement up = UserPlacement.selectForUser(tsDelegate.dbSession(), appDelegate.getModel().getUser().getUserID());
				if (up != null) {
					// Every mentor except the one whose ID equals the assigned one enters the
					// list, and the match itself becomes the preselected mentor.
					// getMentorID() must not be null here.
					for(Mentor m : up.getMentors()) {
						if (m.getMentorID().equals(assessment.getPlacementMentorID())) {
							selectedMentor = m;
							continue;
						}
						else {
							mentors.add(m);
						}
					}
				}
			}
			
		}
		else {
			// Non-placement assessments have no mentor list, so the user must type mentor details
			// in the dialog opened next; mentors stays null and is passed as such to the adapter.
			listView.setVisibility(View.GONE);
        	onAdd();
		}

		// Runs after mentors and selectedMentor are settled so the adapter is built with the
		// preselection.
		reload();
		
		((MainActivity)getActivity()).viewCreated(this);		

		getActivity().setTitle(completeMode ? appDelegate.getModel().getUser().str("csMentor_v") : String.format(this.getString(R.string.SELECT_MENTOR), appDelegate.getModel().getUser().str("csMentor_v")));

		return view;
	}    

	@Override
    public void onResume() {
    	super.onResume();
    }    

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
		// Whenever the view goes away, the shared context's "selectMentor" flag is reset to "NO".
		ContentContext context = delegate.getContextObject();
		context.data.put("selectMentor", "NO");
		delegate.setContextObject(context, false);

    }
	
    @Override
	public void applyStyles(){
		super.applyStyles();

		User user = appDelegate.getModel().getUser();
		
		view.setBackgroundColor(user.color("BackgroundColour", "#dbdee2"));
		
	}
    
    @Override
	public void applySettings() {
		super.applySettings();
		
	}   
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Add reopens the entry dialog; Next runs the same submission path as the confirmation
        // popup's OK.
        if (id == R.id.mentor_add) {
        	onAdd();
        	
        	return true;
        }
        else if (id == R.id.mentor_next) {
        	onNext();
        	
        	return true;
        }
        else if (id == android.R.id.home) {
        	// return to previous screen
    		ContentContext context = delegate.getContextObject();
    		context.data.put("selectMentor", "NO");
    		context.data.put("forReview", "NO");
    		delegate.setContextObject(context, false);
    		
        	return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onBackPressed() {
    	return super.onBackPressed();
    }    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);

    	// Resizes an open add dialog to the new orientation; does nothing if none was ever opened.
    	sizePopup(newConfig.orientation);
    }

	
    /**
     * Builds a fresh adapter from the current list and selection each time; settings are applied
     * first.
     */
    private void reload() {
    	
    	this.applySettings();
    	
    	adapter = new MentorAdapter(getActivity(), delegate, this.mentors, listView, this, selectedMentor);
    	listView.setAdapter(adapter);
    	
    	
    }
    
    /**
     * Needs an assessment and a mentor. If there is no deadline, or the deadline is still ahead,
     * it completes at once. Deadline.after(now) is strict, so a deadline equal to now counts as
     * passed. A passed deadline with action "MarkAsLate" or "RejectLateResponses" shows a
     * non-cancelable message and completes only on OK. Any other action completes silently.
     */
    private	void onNext() {

    	if (assessment == null || selectedMentor == null) {
	    	Utils.showMessage(this.getActivity(), String.format(this.getString(R.string.SELECT_MENTOR), appDelegate.getModel().getUser().str("csMentor_v")));
	    	
    		return;
    	}
    	

		ItemSummary itemSummary = delegate.valueObjectSummary();
		Date deadline = itemSummary.getDeadline();
		if (deadline != null) {
			// compare with now
			Date now = new Date();
			if (deadline.after(now)) {
				// not yet reached
				_complete();
			}
			else {
				String msg = null;
				if ("MarkAsLate".equals(itemSummary.getDeadlineAction())) {
					msg = String.format(getString(R.string.MARK_AS_LATE_MSG),   appDelegate.getModel().getUser().str("csAssessment_v"), appDelegate.getModel().getUser().str("csResponse_v"));
				}
				else if ("RejectLateResponses".equals(itemSummary.getDeadlineAction())) {
					msg = String.format(getString(R.string.REJECT_LATE_MSG),   appDelegate.getModel().getUser().str("csAssessment_v"), appDelegate.getModel().getUser().str("csResponse_v"));
				}
				
				if (msg != null) {
			    	new AlertDialog.Builder(getContext())
			    	.setMessage(msg)
			    	.setCancelable(false)
			    	.setPositiveButton(
			    		getString(R.string.OK),	    
			    		new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								_complete();
							}
						}
			    	)
			    	.show();
				}
				else {
					_complete();
				}
			}
		}
		else {
			_complete();
		}

    	
    	
    }
    
    /**
     * Writes the mentor's ID, name and email onto the assessment and saves it before the context
     * changes. It then branches on getDisableTutorSelection: true publishes directly, false sets
     * forReview to "YES" and hands the context back with two flags.
     */
    private void _complete() {
		assessment.setPlacementMentorID(selectedMentor.getMentorID());
		assessment.setEmailValidationName(selectedMentor.getName());
		assessment.setEmailValidationEmail(selectedMentor.getEmail());
		assessment.update();		

		// return to previous screen
		ContentContext context = delegate.getContextObject();
		context.data.put("selectMentor", "NO");
		
		if (assessment.getDisableTutorSelection()) {
		
			delegate.setContextObject(context, false);
			
			// check whether the assessment is complete
			delegate.checkComplete();
			
			// Logs a publish event for this assessment, then nulls the value object and summary so
			// the next screen loads them afresh.
			AppEvent.log("publish", delegate.type(), assessment.getAssessmentID(), false, AppEvent.APP, assessment.getTitle(), assessment.getAllocatedAssessmentID());

			// setup null objects to force reload of data
			delegate.setValueObjectSummary(null);
			delegate.setValueObject(null, false);
			
			((MainActivity)getActivity()).getMenuLeft().reload();
			
			 ((MKMAppDelegate)appDelegate).clearDownMainView(true);
			
			// initiate sync up if auto sync set
			String autoSyncUp = Utils.retrieveUserPreference("autoSyncUp", appDelegate.getModel().getUser().getUserID());
			// Only the exact preference value "YES" starts a background sync; a missing preference
			// skips it.
			if ("YES".equals(autoSyncUp)) {
				appDelegate.syncQuietly();
			}
			
		}
		else {
			// request review
			context.data.put("forReview", "YES");
	    	// return to previous screen
			delegate.setContextObject(context, true, false);
		}
    }
    
    // make sure current view is reloaded when sync occurs
    					
    @Override
    public void syncComplete() {
    	((MKMAppDelegate)appDelegate).clearDownMainView(true);
    }
    
    /**
     * Builds and shows the mentor entry dialog, styling the title, message and inputs with the app
     * text colour.
     */
    private void onAdd() {
		final String msg = String.format(this.getString(R.string.OBSERVER_DETAILS_MSG), appDelegate.getModel().getUser().str("csMentor_v"), appDelegate.getModel().getUser().str("csAssessment_v"), appDelegate.getModel().getUser().str("csResponse_v"));
		
		LinearLayout dummy = new LinearLayout(getActivity());
		// With a non-null root, inflate attaches the layout and returns the root, so
		// observerDetailsView is the throwaway LinearLayout holding the popup.
		View observerDetailsView = inflater.inflate(R.layout.observer_details_popup, dummy);
		
		TextView titleLabel = (TextView)observerDetailsView.findViewById(R.id.titleLabel);
		CompatUtils.setTextAppearance(titleLabel, android.R.style.TextAppearance_DeviceDefault_Medium);
		titleLabel.setTextColor(Utils.textColor() );

		
		TextView label = (TextView)observerDetailsView.findViewById(R.id.msgLabel);
		label.setText(msg);
		CompatUtils.setTextAppearance(label, android.R.style.TextAppearance_DeviceDefault_Medium);
		label.setTextColor(Utils.textColor() );
		
		
		// configure name input
		final EditText nameInput = (EditText)observerDetailsView.findViewById(R.id.name);
		nameInput.setTextColor(Utils.textColor() );
		nameInput.setHintTextColor(Utils.textColor());
		
		// configure first email input
		final EditText emailInput1 = (EditText)observerDetailsView.findViewById(R.id.email);
		emailInput1.setTextColor(Utils.textColor() );
		emailInput1.setHintTextColor(Utils.textColor());
		
		// configure second email input
		final EditText emailInput2 = (EditText)observerDetailsView.findViewById(R.id.email2);
		emailInput2.setTextColor(Utils.textColor() );
		emailInput2.setHintTextColor(Utils.textColor());

		// check preference
		final boolean doubleEntryEmail = Boolean.parseBoolean(Utils.retrieveUserPreference("doubleEntryEmail", appDelegate.getModel().getUser().getUserID()));
		emailInput2.setVisibility(doubleEntryEmail ? View.VISIBLE : View.GONE);
		
    	final AlertDialog alert = new AlertDialog.Builder(getActivity())
    		.setView(observerDetailsView)
    		.setNegativeButton(
    				getString(R.string.CANCEL),
    				new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// do nothing
						}
					}
    		)
    		.setPositiveButton(
					getString(R.string.OK), 
					null 
			)
    		.setCancelable(false)
    		.create();
    	
    	// The positive button exists only once the dialog is shown, so its listener is attached
    	// here. Because it replaces the default dismissing handler, each early return below leaves
    	// the dialog open for correction.
    	alert.setOnShowListener(new DialogInterface.OnShowListener() {

    		@Override
    		public void onShow(DialogInterface dialogInterface) {

    			Button button = ((AlertDialog) alert).getButton(AlertDialog.BUTTON_POSITIVE);
    			button.setOnClickListener(new View.OnClickListener() {

					@Override
    				public void onClick(View view) {

    					// check data retrieved
    					name = nameInput.getText().toString();
    					email1 = emailInput1.getText().toString();
    					email2 = emailInput2.getText().toString();
    					
    					if (name.length() == 0) {
    						Utils.showMessage(getActivity(), getResources().getString(R.string.msg_missing_mentorname));
    						return;
    					}

    					if (email1.length() == 0) {
    						Utils.showMessage(getActivity(), getResources().getString(R.string.msg_missing_mentoremail));
    						return;
    					}

    					if (!Utils.validateEmail(email1)) {
    						Utils.showMessage(getActivity(), getResources().getString(R.string.msg_invalid_email));
    						return;
    					}
    					
    					if (doubleEntryEmail && !email1.toLowerCase().equals(email2.toLowerCase())) {
    						Utils.showMessage(getActivity(), getResources().getString(R.string.EMAILS_DONT_MATCH));
    						return;
    					}

    					if (email1.toLowerCase().equals(appDelegate.getModel().getUser().email().toLowerCase())) {
    						Utils.showMessage(getActivity(), getResources().getString(R.string.msg_invalid_email_as_own));
    						return;
    					}

    					// check if mentor exists with given name and email address
    					TimesheetDelegate tsDelegate = (TimesheetDelegate)appDelegate.providerOfType("Timesheet");
    					// Reuses a stored mentor with the same name and email; otherwise a new one
    					// is created and saved.
    					Mentor m = (Mentor) Mentor.selectBy(tsDelegate.dbSession(), name, email1);
    					if (m == null) {
    						// add to directory
    						m = (Mentor) Mentor.newInst(tsDelegate.dbSession());
    						m.setName(name);
    						m.setEmail(email1);
    						m.update();
    					}
    					// A typed mentor replaces any list choice; submission then continues
    					// through the confirmation popup's OK.
    					MentorFragment.this.selectedMentor = m;

    					// close dialog asap
    					alert.dismiss();
    					
    					// show confirmation msg
    					MentorFragment.this.showConfirmPopup();
    				}
    			});
    		}
    	});
    	
    	alert.show();
    
   		// Stored only after show so sizePopup, called next and on rotation, can set the window
   		// layout.
   		addPopup = alert;
    	this.sizePopup(this.getResources().getConfiguration().orientation);
	}
    
    
    /**
     * Sizes the dialog from the display metrics: width 90% in portrait, otherwise 80%, and height
     * always 80%, truncated to int. For example, 1080x1920 portrait gives 972x1536 and 1920x1080
     * landscape gives 1536x864.
     */
    private void sizePopup(int orientation) {
    	if (addPopup != null) {
    		DisplayMetrics metrics = new DisplayMetrics();
    		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    		int width = metrics.widthPixels;
    		int height = metrics.heightPixels;
    		double wPercent = (orientation == Configuration.ORIENTATION_PORTRAIT) ? 0.9 : 0.8;
    		double hPercent = 0.8;
    		addPopup.getWindow().setLayout((int)(width * wPercent), (int)(height * hPercent));
    	}
    }

    /**
     * Thank-you popup with a custom padded title. It cannot be cancelled, and its OK calls onNext,
     * so an entered mentor is submitted without another menu tap.
     */
    private void showConfirmPopup() {
		
		String msgFormat = getString(R.string.OBSERVER_DETAILS_CONFIRM_MSG);
		String theMsg = String.format(msgFormat, appDelegate.getModel().getUser().str("csResponse_v"));

		TextView t = new TextView(getContext());
        int pad = (int)getResources().getDimension(R.dimen.def_padding);
        t.setPadding(pad, pad, pad, pad);
        CompatUtils.setTextAppearance(t, android.R.style.TextAppearance_DeviceDefault_Medium);
        t.setTextColor(Utils.textColor());
        t.setText(getString(R.string.THANKS));
        
    	new AlertDialog.Builder(getActivity())
    		.setCustomTitle(t)
    		.setMessage(theMsg)
    		.setPositiveButton(
    				getString(R.string.OK),
    				new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MentorFragment.this.onNext();
						}
					}
    				)
    		.setCancelable(false).show();

    }
    
}
