/*
 * Lets the user pick one placement location for the current assessment from an expandable list, or
 * only view the choice once the assessment's summary is completed. onCreateView splits the
 * assessment's stored "placement/location" ID and loads the user's placements through the
 * Timesheet provider. It flattens them into two index-aligned lists, which reload() hands to a
 * fresh PlacementAdapter together with the current selection. Child clicks change
 * selectedPlacement and selectedLocation and rebuild the adapter. The placement menu item writes
 * the selection into the assessment and sets the context's "selectPlacement" flag to "NO", while
 * home either steps back one screen or leaves the assessment flow.
 */
package com.brirotor.assessment.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.brirotor.assessment.R;
import com.brirotor.assessment.adapter.PlacementAdapter;
import com.brirotor.assessment.delegate.AssessmentDelegate;
import com.brirotor.assessment.model.base.Assessment;
import com.brirotor.mkmapp.activity.MainActivity;
import com.brirotor.mkmapp.fragment.MKMFragment;
import com.brirotor.mkmapp.model.AppProvider;
import com.brirotor.mkmapp.model.AppProviderGroup;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.utils.Utils;
import com.brirotor.timesheet.delegate.TimesheetDelegate;
import com.brirotor.timesheet.model.base.Location;
import com.brirotor.timesheet.model.base.Placement;
import com.brirotor.timesheet.model.base.PlacementLocation;
import com.brirotor.timesheet.model.base.UserPlacement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlacementFragment extends MKMFragment {
	
	/**
	 * Current choice: restored from the stored ID in onCreateView, replaced by child clicks, and
	 * required to be non-null before the placement menu item can save in editable mode.
	 */
	Location selectedLocation;
	Placement selectedPlacement;
	View view;
	ExpandableListView listView;
	PlacementAdapter adapter;
	
	private AssessmentDelegate assessmentDelegate;	
	/**
	 * True when the assessment's summary is completed; it blocks group expansion, child selection
	 * and saving, and switches the title and the up button.
	 */
	private boolean completedMode;
	private Assessment assessment;
		
	/**
	 * Holds one entry per placement location, so a placement with three locations appears three
	 * times; index i here matches index i in placementLocations.
	 */
	List<Placement>placements;
	List<Map<String, Location>>placementLocations;
	

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	super.onCreateView(inflater, container, savedInstanceState);
    	    	
    	assessmentDelegate = (AssessmentDelegate)this.getContentProvider();
		assessment = assessmentDelegate.currentAssessment();
    	
        // Inflate the layout for this fragment
        view = (LinearLayout)inflater.inflate(R.layout.placement_view, container, false);
        
        
        listView = (ExpandableListView)view.findViewById(R.id.list_view);
        listView.setDivider(null);
        
        // Returning true consumes the group click, so in completed mode groups cannot be expanded
        // or collapsed by tapping.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            	if (completedMode) {
            		return true;
            	}
            	return false;
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {  
            	// In completed mode the selection stays as it was loaded.
            	if (completedMode) {
            		return false;
            	}
            	// childPosition indexes both flattened lists directly.
            	selectedPlacement = placements.get(childPosition);
            	//there is only one entry in each map, keyed by placement id
            	Map<String, Location> map = placementLocations.get(childPosition);
            	Location location = map.get(selectedPlacement.getPlacementID());
            	selectedLocation  = location;

            	// Rebuilds the adapter so that it is created with the new selection.
            	reload();

            	return false;
            }
         });

        ItemSummary assessmentSummary = (ItemSummary)ItemSummary.selectById(assessment.getAssessmentID(), 
					appDelegate.getModel().getUser().getUserID(), assessmentDelegate.type());
		// Read before the lists and the adapter are built, because reload() and the click
		// listeners depend on it.
		completedMode = assessmentSummary.isCompleted();
        
		
      //get currently selected placement id elems
        String placementID = assessment.getPlacementID();
		String placementElem = null;
		String locationElem = null;
        if (placementID != null) {
			// The stored ID has the form written by onOptionsItemSelected; for example "P7/L3"
			// gives placementElem "P7" and locationElem "L3".
			String[] elems = placementID.split("/");
			placementElem = elems[0];
			locationElem = elems[1];
		}
		
		//populate placements and placementLocations from the user's placements
		placements = new ArrayList<Placement>();
    	placementLocations = new ArrayList<Map<String, Location>>();

    	// Without a Timesheet provider or a stored user placement, both lists stay empty and the
    	// adapter gets no rows.
    	TimesheetDelegate timesheetDelegate = (TimesheetDelegate)appDelegate.providerOfType("Timesheet");
    	if (timesheetDelegate != null) {
    		UserPlacement userPlacement = UserPlacement.selectForUser(timesheetDelegate.dbSession(), appDelegate.getModel().getUser().getUserID());
    		if (userPlacement != null) {
				for (Placement placement : userPlacement.getPlacements()) {
					// Matching happens while flattening, so the saved selection is restored before
					// any click; the location is matched by its ID alone across every placement,
					// and the last match wins.
					if (placement.getPlacementID().equals(placementElem)) {
						selectedPlacement = placement;
					}
					for (PlacementLocation placementLocation : placement.getLocations()) {
						if (placementLocation.getLocation().getLocationID().equals(locationElem)) {
							selectedLocation = placementLocation.getLocation();
						}
						
    		
						placements.add(placement);
						//one single-entry map per placement location, matching the placements list by index
						Map<String, Location> map = new HashMap<String, Location>();
						map.put(placement.getPlacementID(), placementLocation.getLocation());
						placementLocations.add(map);
					}
				}
    		}
    	}
        
        // First build of the adapter, done once the lists and the restored selection are ready.
        reload();
        
        ((MainActivity)getActivity()).viewCreated(this);

        if (completedMode) {
        	getActivity().setTitle(appDelegate.getModel().getUser().str("csPlacement"));
        } else {
        	getActivity().setTitle(String.format(getString(R.string.SELECT_PLACEMENT), appDelegate.getModel().getUser().str("csPlacement_v")));
        }
        
        return view;
    }
    
    @Override
    public void onResume() {
      super.onResume();
      ContentContext context = assessmentDelegate.getContextObject();
      // Marks the placement step as active in the shared context; onOptionsItemSelected sets it to
      // "NO" when the choice is saved, or back to "YES" on home.
      context.data.put("selectPlacement", "YES");
      assessmentDelegate.setContextObject(context, false);
      
      getActivity().invalidateOptionsMenu();

      MainActivity activ = (MainActivity)getActivity();
      activ.setUpActionState(true);
      // lock the drawer closed
      activ.getDrawerLayout().setDrawerLockMode(1);
      
	  // The up button is hidden once the assessment is completed.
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
		
		appDelegate.getActivity().invalidateOptionsMenu();
	}
 
	
	@Override
	public void applyStyles() {
		super.applyStyles();
		
		User user = appDelegate.getModel().getUser();
		
		//background
		int backgroundColor = user.color("BackgroundColour", "#dbdee2");
		// Uses the inflated view, so this only works after onCreateView has run.
		view.setBackgroundColor(backgroundColor);
	}
	
	@Override
	public void applySettings() {
		super.applySettings();
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Up is enabled before the item is handled, whatever its ID.
		MainActivity activity = (MainActivity)appDelegate.getActivity();
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        int id = item.getItemId();
		if (id == R.id.placement) {
			
			if (!completedMode) {
				// Saving needs both parts; the message is formatted with the user's term for
				// placement, and returning false leaves the context flag unchanged.
				if (selectedPlacement == null || selectedLocation == null) {
					String message = String.format(getResources().getString(R.string.msg_missing_placement), appDelegate.getModel().getUser().str("csPlacement_v"));
					Utils.showMessage(getActivity(), message);
					return false;
				}
				
				// Uses the same "placement/location" format that onCreateView splits on "/".
				assessment.setPlacementID(selectedPlacement.getPlacementID() + "/" + selectedLocation.getLocationID());
				assessment.setPlacementName(selectedPlacement.getUniqueID());
				assessment.setLocationName(selectedLocation.getName());
			}
			
			
			ContentContext context = assessmentDelegate.getContextObject();
			context.data.put("selectPlacement", "NO");
		    // In completed mode only the flag changes, and the stored selection is left as it was.
		    assessmentDelegate.setContextObject(context, assessmentDelegate.wantsDrillDown(), false);
		    
		} else if (id == android.R.id.home) {

			
			//check if we are pressing back from the privacy text fragment
			ContentContext context = assessmentDelegate.getContextObject();
			Object s =  context.data.get("selectPrivacyText");
			// "NO" means the privacy text step is finished (PrivacyTextFragment uses this key); in
			// that case, or in completed mode, the assessment flow is left, otherwise only this
			// screen is popped.
			if ("NO".equals(s) || completedMode) {	
				//if we are pad then clean up after ourselves
				AppProvider highLevelProvider = activity.getItem().getProvider(); 
				boolean isPad = (highLevelProvider instanceof AppProviderGroup);
				AppProviderGroup pad = null;
				if (isPad) {
					pad = (AppProviderGroup)highLevelProvider;
				}
				
				//check if we need to come back through the privacy text screen
				if (!assessment.hasPrivacyText()) {
					assessmentDelegate.setValueObjectSummary(null);
					assessmentDelegate.setValueObject(null, false);

					delegate.clearDownMainView();
				} else {
					context.data.put("selectPrivacyText", "YES");
				}
								
				//reload the left hand menu
				((MainActivity)getActivity()).getMenuLeft().reload();
				
				if (!(isPad) && !assessment.hasPrivacyText()) {
					// Flags 0 pops the entries above the back-stack entry named "Assessments" but
					// keeps that entry; this is skipped for a group provider or when a privacy
					// screen is pending.
					getActivity().getSupportFragmentManager().popBackStack("Assessments", 0);
				}
				appDelegate.getActivity().invalidateOptionsMenu();
			} else {
				// Steps back one screen, to the privacy text, and resets the flag to "YES" so that
				// the placement step still counts as active.
				context.data.put("selectPlacement", "YES");
				assessmentDelegate.setContextObject(context, false);
				getActivity().getSupportFragmentManager().popBackStack();
			}
			return true;
		} 
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override 
	public boolean onBackPressed() {
		
		return super.onBackPressed();
	}
	 
	
	private void reload() {
		applySettings();
		// Each call creates a new adapter from the current lists, selection and mode, and the list
		// view is reset with it.
		adapter = new PlacementAdapter(getActivity(), assessmentDelegate, placementLocations, placements, listView, this, selectedPlacement, selectedLocation, completedMode);
		listView.setAdapter(adapter);
	}
	
}
