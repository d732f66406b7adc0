/*
 * Android screen where the user lists email addresses to invite observers to the current
 * assessment, then either publishes or discards them. onResume copies the assessment's stored
 * invites into _data and, when not completed and none exist, seeds persisted blank rows up to the
 * minimum; an adapter binds that list to the ListView. The add buttons append persisted rows, and
 * the menu or back key opens a popup to publish or close. Publishing validates, deletes blank
 * invites, renumbers the rest, logs an event and confirms via complete(). Closing deletes every
 * invite in _data.
 */
package com.brirotor.assessment.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.brirotor.assessment.R;
import com.brirotor.assessment.adapter.EmailInviteAdapter;
import com.brirotor.assessment.delegate.AssessmentDelegate;
import com.brirotor.assessment.model.base.Assessment;
import com.brirotor.assessment.model.base.EmailInvite;
import com.brirotor.assessment.utils.CompatUtils;
import com.brirotor.assessment.utils.Settings;
import com.brirotor.mkmapp.activity.MainActivity;
import com.brirotor.mkmapp.fragment.MKMFragment;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.sync.SyncDelegate;
import com.brirotor.mkmbase.sync.listener.ISyncCompleteListener;
import com.brirotor.mkmbase.utils.Utils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class EmailInviteFragment extends MKMFragment implements ISyncCompleteListener {

	/**
	 * Working copy of the assessment's invites, rebuilt on each resume; the adapter wraps this
	 * same list, so add() appends to it and then notifies the adapter.
	 */
	List<EmailInvite> _data;
	EmailInviteAdapter adapter;
	ListView listView;
	View view;
	View headerView, headerBorderBottom;
	ImageButton previewBtn,addBtnLandscape;
	Button addBtn;
	/**
	 * Minimum number of valid addresses that validate() demands; onResume also uses it as the
	 * number of blank rows to seed.
	 */
	int _minEmails;
	/**
	 * Taken from the summary's completed flag; it hides both add buttons, is passed to the adapter
	 * and limits the popup to its close item.
	 */
	boolean _isCompletedMode;
	TextView descLabel;
	TextView label;
	Assessment _assessment;
	LayoutInflater inflater;
	Context context;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		this.inflater = inflater;

		context = this.getActivity();

		/* inflate the root view */
		view = (LinearLayout) inflater.inflate(R.layout.email_invite_view,container, false);
		headerView = view.findViewById(R.id.header_view);
		listView = (ListView) view.findViewById(R.id.list_view);
		label = (TextView) view.findViewById(R.id.label);
		headerBorderBottom = view.findViewById(R.id.header_border_bottom);
		descLabel = (TextView) view.findViewById(R.id.desc_label);
		previewBtn = (ImageButton) view.findViewById(R.id.preview_btn);
		addBtn = (Button) view.findViewById(R.id.add_btn);
		// The portrait Button and the landscape ImageButton share the same add() handler;
		// showHideFields shows at most one of them.
		addBtnLandscape = (ImageButton) view.findViewById(R.id.add_btn1);

		previewBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Preview drops the assessment's invite list and hides the keyboard, then sets
				// "previewAssessment" to "YES" in the context object's data and hands the object
				// back through setContextObject.
				_assessment.resetEmailInvites();
				closeKeyboard();
				
				ContentContext contextObject = assessmentDelegate().getContextObject();
				contextObject.data.put("previewAssessment", "YES");
				assessmentDelegate().setContextObject(contextObject);
			}

		});

		addBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				add();
			}
		});
		addBtnLandscape.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				add();
			}
		});
		((MainActivity) getActivity()).viewCreated(this);
		return view;
	}
	

	@SuppressLint("NewApi") 
	@Override
	public void onResume() {
		super.onResume();
		// Pan mode is used while this screen is shown; onDestroyView switches back to resize mode.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				
		final MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.setUpActionState(true);
		// The drawer stays locked closed while this screen is resumed; onPause unlocks it.
		mainActivity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED );
		mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		
		delegate.refreshLeftMenu(assessmentDelegate(), mainActivity);
					
		// State is re-read on every resume, and _data is a fresh list, so the rows reflect what is
		// stored now.
		_isCompletedMode = assessmentDelegate().valueObjectSummary().isCompleted();
		_assessment = assessmentDelegate().currentAssessment();
		_minEmails = _assessment.getMinEmailInvites();
		_data = new ArrayList<EmailInvite>();
		_data.addAll(_assessment.getEmailInvites());
		// Seeding example: with _minEmails 3 and no stored invites, three blank invites with
		// display indexes 0, 1 and 2 are created and saved. Nothing is seeded in completed mode or
		// when any invite already exists.
		if (!_isCompletedMode && _data.size()==0) {
			for (int i=0; i<_minEmails; i++) {
				EmailInvite emailInvite = (EmailInvite) EmailInvite.newInst(assessmentDelegate().dbSession());
				emailInvite.setDisplayIndex(i);
				emailInvite.setOwner(_assessment);
				emailInvite.update();
				_data.add(emailInvite);
			}
			_assessment.resetEmailInvites();
		}
		
		Log.v(this.getClass().getSimpleName(), "load: " + _data.size());
		
		label.setText(Utils.fromHtml(_assessment.getTitle()));
		// A minimum of 1 uses the singular message; any other value formats the plural one with
		// the count. validate() returns this same text when too few addresses are given.
		descLabel.setText(_minEmails==1 ? getString(R.string.MSG_PROVIDE_EMAIL_INVITE) :  String.format(getString(R.string.MSG_PROVIDE_EMAIL_INVITES), ""+_minEmails));
		int orientation = this.getResources().getConfiguration().orientation;		
		// Button visibility follows the current orientation; onConfigurationChanged repeats this
		// after a rotation.
		showHideFields(orientation==Configuration.ORIENTATION_PORTRAIT);
		// Runs after _data is filled, because the new adapter is built over that list.
		reload();
		
	}
	@Override
	public void onPause() {
		super.onPause();
		( (MainActivity)getActivity() ).getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		_assessment.resetEmailInvites();
	}

	@SuppressLint("NewApi")
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
		showHideFields(isPortrait);
	}
					
	private void showHideFields(boolean isPortrait) {
		if (isPortrait) {
			// In completed mode neither add button is visible in either orientation.
			this.addBtn.setVisibility(_isCompletedMode ? View.GONE : View.VISIBLE);
			this.addBtnLandscape.setVisibility(View.GONE);
		} else {
			this.addBtn.setVisibility(View.GONE);
			this.addBtnLandscape.setVisibility(_isCompletedMode ? View.GONE : View.VISIBLE);
		}				
	}

	
	@Override
	public void applyStyles() {
		super.applyStyles();
	}
	
	@Override
	public void applySettings() {
		super.applySettings();
		// In the dark theme the background uses the user's BrandingColourDark with a fallback; in
		// the light theme it uses BackgroundColour.
		User user = appDelegate.getModel().getUser();
		if (Settings.isDark()) {
			view.setBackgroundColor(user.color("BrandingColourDark", "#333439"));
			headerView.setBackgroundColor(Color.parseColor("#cc222222"));
			addBtnLandscape.setColorFilter(Color.WHITE);
			previewBtn.setColorFilter(Color.WHITE);
		} else {
			view.setBackgroundColor(user.color("BackgroundColour", "#dbdee2"));
			headerView.setBackgroundColor(Color.WHITE);
			addBtnLandscape.setColorFilter(Color.BLACK);
			previewBtn.setColorFilter(Color.BLACK);
		}
		CompatUtils.setTextAppearance(label);
		label.setTextColor(Settings.isLightText() ? Color.WHITE  : Color.DKGRAY );
		label.setTypeface(null, Typeface.BOLD);
		CompatUtils.setTextAppearance(descLabel);
		descLabel.setTextColor(Settings.isLightText() ? Color.WHITE  : Color.DKGRAY );
		CompatUtils.setTextAppearance(addBtn);
		addBtn.setTextColor(Color.WHITE);
	}
		
	public boolean onOptionsItemSelected(MenuItem item) {
		closeKeyboard();		
		// The publish item and the completed-settings item both open the same popup; any other
		// item goes to the superclass.
		if (item.getItemId() == R.id.assessment_publish || item.getItemId() == R.id.assessment_settings_completed) {
			showPopup();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	public boolean onBackPressed() {
		// With any non-blank address, back opens the popup and returns the superclass result;
		// otherwise close() discards all rows and true is returned.
		if (hasEntries()) {
			showPopup();
			return super.onBackPressed();
		} else {
			close();
		}							
		return true;
	}

	private boolean hasEntries() {
		String s="";
		for (EmailInvite invite : _data) {														
			// A null or whitespace-only address counts as empty.
			s = (invite.getEmailAddress()==null ? "" : invite.getEmailAddress().trim());
			if (s.length()>0) return true;
		}
		return false;
	}

	private void add() {

		// The new row is indexed at the end of the list; with three rows it gets index 3.
		final int displayIndex = _data.size();
		
		EmailInvite emailInvite = (EmailInvite) EmailInvite.newInst(assessmentDelegate().dbSession());
		emailInvite.setDisplayIndex(displayIndex);
		emailInvite.setOwner(_assessment);
		emailInvite.update();
		_data.add(emailInvite);
		
		_assessment.resetEmailInvites();
		adapter.notifyDataSetChanged();			
  }

	private void showPopup() {
		// Close mode offers only Close, at position 0. Publish mode offers Publish at 0 and Close
		// at 1, which the click handler relies on.
		int MODE_CLOSE= 1, MODE_PUBLISH=2;
		final int lMode;		
		
		List<String> items = new ArrayList<String>();
		final String closeLabel = getString(R.string.CLOSE);
		String publishLabel = getString(R.string.SEND_EMAIL_INVITES);
		if (_isCompletedMode || assessmentDelegate().submittedMode()) {
			items.add(closeLabel);
			lMode = MODE_CLOSE;
		} else {
			items.add(publishLabel);
			items.add(closeLabel);
			lMode = MODE_PUBLISH;
		}
		
		new AlertDialog.Builder(getActivity()).setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// In close mode any tap leaves the screen by clearing the value objects, but
				// unlike close() it deletes no invites.
				if (lMode == MODE_CLOSE) {
					assessmentDelegate().setValueObjectSummary(null);
					assessmentDelegate().setValueObject(null, false);
					final MainActivity activity = (MainActivity) getActivity();
					activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					activity.getMenuLeft().reload();
					delegate.clearDownMainView(true);
				} else if (lMode == MODE_PUBLISH) {
					if (which==0) {
						String error = validate();
						if (error != null) {
							((MainActivity) getActivity()).showError(error);
							return;
						}
						
						// Compaction: blank invites are deleted and the rest are renumbered
						// without gaps. For example, filled rows 0 and 2 with a blank row 1 end as
						// indexes 0 and 1.
						int i=0;
						String s="";
						for (EmailInvite invite : _data) {
							s = (invite.getEmailAddress()==null ? "" : invite.getEmailAddress().trim());
							if (s.length()==0) {
								invite.delete();
							} else {
								invite.setDisplayIndex(i);
								invite.update();
								i++;
							}
						}
						_assessment.resetEmailInvites();
						
						AppEvent.log("publish", getContentProvider().type(), _assessment.getAssessmentID(), false, AppEvent.APP, "(email invite)", _assessment.getTitle(), _assessment.getAllocatedAssessmentID());
																															
						Log.v(getClass().getSimpleName(), "publish: " + _assessment.getEmailInvites().size());
						
						showConfirmPopup();
					} else if (which==1) {
						// Close asks for confirmation only when some address has been typed.
						if (hasEntries()) checkClose(); else close();
					}
				}
			}

		}).show();
		
	}

	/**
	 * OK discards everything through close(); Cancel leaves the screen unchanged.
	 */
	private void checkClose() {
		new AlertDialog.Builder(getActivity()).setTitle(R.string.CLOSE_CONFIRM)
		.setMessage(R.string.EMAIL_INVITES_FOUND)
		.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				close();
			}
		})
		.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();			
	}
	
	private void close() {
		// Deletes every row in _data in one transaction, including the seeded blank rows and rows
		// added on this screen.
		assessmentDelegate().dbSession().getEmailInviteDao().deleteInTx(_data);
		_assessment.resetEmailInvites();
		assessmentDelegate().setValueObjectSummary(null);
		assessmentDelegate().setValueObject(null, false);
		final MainActivity activity = (MainActivity) getActivity();
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		delegate.clearMainContent();
		delegate.clearDownMainView(true);
	}
	
	private void showConfirmPopup() {

		// Both buttons run complete(); Sync Now also starts a sync with this fragment as its
		// listener, so syncComplete() is called when it ends.
		new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.MSG_CONFIRM_EMAILS)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				complete();
			}
		})
		.setNegativeButton(getString(R.string.SYNC_NOW), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				complete();
				SyncDelegate.SyncProgressDelegate activity = (SyncDelegate.SyncProgressDelegate) getActivity();
				delegate.sync(activity, EmailInviteFragment.this);
			}
		})
		.show();
	}

	private void complete() {
		
		assessmentDelegate().menuAction(null);
		
		// After menuAction(null), the invites the assessment now holds are deleted from the local
		// session before the fragment leaves the screen.
		List<EmailInvite> emailInvites = _assessment.getEmailInvites();
		assessmentDelegate().dbSession().getEmailInviteDao().deleteInTx(emailInvites);
							
		final MainActivity activity = (MainActivity) getActivity();
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		activity.getMenuLeft().reload();
		assessmentDelegate().setValueObjectSummary(null);
		assessmentDelegate().clearDownMainView();
	}

	
	/**
	 * Returns the first error message found, or null when all checks pass. Each address is trimmed
	 * and lowercased before checking. Blank rows are never added to the list of seen addresses, so
	 * several blank rows do not count as duplicates.
	 */
	private String validate() {
		int i = 0;
		String s="";
		List<String> emails = new ArrayList<String>();		
		for (EmailInvite invite : _data) {														
			s = (invite.getEmailAddress()==null ? "" : invite.getEmailAddress().trim());
			s = s.toLowerCase();
			if (emails.contains(s)) return String.format(getString(R.string.DUPLICATE_EMAIL), s);

			if (s!=null && s.length()>0) {				
				if (!Utils.validateEmail(s)) {					
					return String.format(getString(R.string.MSG_INVALID_EMAIL), s);
				} else {
					i++;
					emails.add(s);
					// Validation of the assessor posting/role chosen for the invite
						if("".equals(invite.getEi_assessorRoleId1()) || invite.getEi_assessorRoleId1()==null){
						    if(_assessment.getItemSummary().getPostings().size()>0){
						    	return  String.format("Please select a posting/role for this observer %s", s);	
						    }
							
							}
						else if("".equals(invite.getEi_assessorRoleId2()) || invite.getEi_assessorRoleId2()==null){
							String postinId=invite.getEi_assessorRoleName1();
						    
						    if((_assessment.getItemSummary().getAssessorRolesByPosting(postinId)).size()>0)
						    return String.format("Please select a role for this observer %s", s);	
						    
						}
						
					}
				}					
			}		
		// i counts only valid, non-blank addresses. For example, with a minimum of 2 and one
		// address filled in, the description text is returned as the error.
		if (i < _minEmails) {
			return descLabel.getText().toString();		
		} 
		return null;
	}

	private void reload() {		
		applySettings();		
		// The adapter is rebuilt on every reload over the current _data and completed flag.
		adapter = new EmailInviteAdapter(getActivity(), _data, listView, _isCompletedMode ,assessmentDelegate());
		listView.setAdapter(adapter);
	}

	/**
	 * The content provider is always cast to AssessmentDelegate, so this screen needs an
	 * assessment provider.
	 */
	private AssessmentDelegate assessmentDelegate() { return (AssessmentDelegate) getContentProvider(); }
	

	@Override
	public void syncComplete() {
		delegate.clearDownMainView(true);	
	}

	private void closeKeyboard() {
		// The keyboard is hidden only when some view has focus; otherwise nothing happens.
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}						
	}
		
}
