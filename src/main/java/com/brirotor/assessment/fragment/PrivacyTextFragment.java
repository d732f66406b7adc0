/*
 * Shows the assessment's privacy text with an accept switch and holds back progress until that
 * switch is on. Toggling the switch stores the accepted state on the assessment and calls update()
 * at once. The privacy_accept menu item needs the switch on, then sets the context's
 * "selectPrivacyText" flag to "NO" and passes the context to the delegate with its drill-down
 * setting. Home drops the current value objects, clears the main view and returns to the
 * assessments list unless the provider is a group. Completed mode here needs the summary to be
 * both completed and submitted.
 */
package com.brirotor.assessment.fragment;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.brirotor.assessment.R;
import com.brirotor.assessment.delegate.AssessmentDelegate;
import com.brirotor.assessment.model.base.Assessment;
import com.brirotor.assessment.utils.CompatUtils;
import com.brirotor.assessment.utils.Settings;
import com.brirotor.mkmapp.activity.MainActivity;
import com.brirotor.mkmapp.delegate.MKMAppDelegate;
import com.brirotor.mkmapp.fragment.MKMFragment;
import com.brirotor.mkmapp.model.AppProvider;
import com.brirotor.mkmapp.model.AppProviderGroup;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.utils.Utils;

public class PrivacyTextFragment extends MKMFragment {
	
	TextView textView;
	Switch agreeBtn;
	View view;
	
	private AssessmentDelegate delegate;
	private boolean completedMode;
	private Assessment assessment;
	
	

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	super.onCreateView(inflater, container, savedInstanceState);
	
    	delegate = (AssessmentDelegate)this.getContentProvider();
    	assessment = delegate.currentAssessment();

        // Inflate the layout for this fragment
            view = (LinearLayout)inflater.inflate(R.layout.privacy_text_view, container, false);
        
        //apply styles here
        User user = appDelegate.getModel().getUser();
        ScrollView scrollView = (ScrollView)view.findViewById(R.id.scroll_view);
        Drawable background = scrollView.getBackground();
        // mutate() gives this view its own drawable state, so recolouring the shape does not
        // change other views that share the same background resource.
        GradientDrawable shape = (GradientDrawable)background.mutate();
        // With the dark setting the dark branding colour is used, otherwise the light one with
        // white as the fallback.
        int scrollViewBackgroundColor = Settings.isDark() ? user.color("BrandingColourDark", "#333439") : user.color("BrandingColourLight", Color.WHITE);
        shape.setColor(scrollViewBackgroundColor);
        
        textView = (TextView)view.findViewById(R.id.textView);
        CompatUtils.setTextAppearance(textView);
        // The text colour follows the light-text setting, not the background colour chosen above.
        int textColor = Settings.isLightText() ? Color.WHITE : Color.DKGRAY;
        textView.setTextColor(textColor);
        
        agreeBtn = (Switch)view.findViewById(R.id.agreeBtn);
        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Every tap saves the switch state immediately, so unchecking after accepting also
            	// writes false.
            	assessment.setPrivacyTextAccepted(agreeBtn.isChecked());
            	assessment.update();
            }
        });
        
        if (assessment != null) {
        	textView.setText(assessment.getPrivacyText());
        }
        
        agreeBtn.setText(getString(R.string.I_ACCEPT));

		ItemSummary assessmentSummary = (ItemSummary)ItemSummary.selectById(assessment.getAssessmentID(), 
				appDelegate.getModel().getUser().getUserID(), delegate.type());
		// Here it only hides the up button in onResume; the switch and the menu items stay active.
		completedMode = assessmentSummary.isCompleted() && assessmentSummary.isSubmitted();

        ((MainActivity)getActivity()).viewCreated(this);
        
        getActivity().setTitle(getString(R.string.PRIVACY_STATEMENT));
        
        return view;
    }
    
    @Override
    public void onResume() {
      super.onResume();
      ContentContext context = delegate.getContextObject();
      // Marks the privacy step as active; PlacementFragment reads this key on home to decide
      // whether it must come back through this screen.
      context.data.put("selectPrivacyText", "YES");
      delegate.setContextObject(context, false);
      
      getActivity().invalidateOptionsMenu();
      
      MainActivity activ = (MainActivity)getActivity();
      activ.setUpActionState(true);
      // lock the drawer closed
      activ.getDrawerLayout().setDrawerLockMode(1);
      
	  activ.getSupportActionBar().setDisplayHomeAsUpEnabled(!completedMode);  
    }
    
    @Override
    public void onPause() {
      super.onPause();
      
      MainActivity activ = (MainActivity)getActivity();
      // unlock the drawer
      activ.getDrawerLayout().setDrawerLockMode(0);
    }
    
    @Override
	public void onDestroyView() {
		super.onDestroyView();
		
	}
	
	@Override
	public void applyStyles() {
		super.applyStyles();
		
		User user = appDelegate.getModel().getUser();

		int backgroundColor = user.color("BackgroundColour", "#dbdee2");
		view.setBackgroundColor(backgroundColor);

	}
	
	@Override
	public void applySettings() {
		super.applySettings();
		  
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
        int id = item.getItemId();
		if (id == R.id.privacy_accept) {
			
			// Progress is refused while the switch is off, and returning false leaves the flag at
			// "YES".
			if (!agreeBtn.isChecked()) {
				Utils.showMessage(getActivity(), getResources().getString(R.string.please_accept));
				return false;
			}
			
			ContentContext context = delegate.getContextObject();
			context.data.put("selectPrivacyText", "NO");
		    delegate.setContextObject(context, delegate.wantsDrillDown(), false);
		    
		    
		} else if (id == android.R.id.home) {
			// Read before the value objects are cleared and the main view is reset.
			AppProvider highLevelProvider = ((MainActivity)appDelegate.getActivity()).getItem().getProvider(); 
			
			delegate.setValueObjectSummary(null);
			delegate.setValueObject(null, false);
			
			((MKMAppDelegate)appDelegate).clearDownMainView();
			
			//reload the left hand menu
			((MainActivity)getActivity()).getMenuLeft().reload();
			
			// For a provider that is not a group, pops back to the "Assessments" entry and keeps
			// that entry (flags 0).
			if (!(highLevelProvider instanceof AppProviderGroup)) {
				getActivity().getSupportFragmentManager().popBackStack("Assessments", 0);
			
			}
			appDelegate.getActivity().invalidateOptionsMenu();
		} 
		
		// Returns true for every item, including ones not handled above, so none reach the
		// superclass.
		return true;
	}
	
	@Override 
	public boolean onBackPressed() {
		
		return super.onBackPressed();
	}
	 
}
