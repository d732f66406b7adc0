/*
 * Main screen that hosts a navigation drawer holding a menu fragment, with one content fragment at
 * a time in content_frame. Drawer menu selections and the launch intent go to the app delegate.
 * The current content fragment, stored by setContent or viewCreated, receives back presses,
 * activity results, sync events and update notices. Together with the current menu item, it drives
 * the title and the bottom toolbar in configureUI. A language action cycles through the languages
 * found in the content's item summaries, saves the choice per screen title and rewrites summary
 * names and descriptions with translations. Expanded groups of a registered expandable list are
 * captured on stop and on save, then expanded again on start or restore.
 */
package com.brirotor.mkmapp.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.brirotor.mkmapp.R;
import com.brirotor.mkmapp.delegate.MKMAppDelegate;
import com.brirotor.mkmapp.fragment.MenuListFragment;
import com.brirotor.mkmapp.fragment.SummaryListFragment;
import com.brirotor.mkmapp.fragment.listener.IMenuListener;
import com.brirotor.mkmapp.model.menu.MenuItem;
import com.brirotor.mkmbase.component.ProgressView;
import com.brirotor.mkmbase.fragment.ContentFragment;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.sync.SyncDelegate;
import com.brirotor.mkmbase.sync.listener.ISyncCompleteListener;
import com.brirotor.mkmbase.utils.BitmapUtils;
import com.brirotor.mkmbase.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MainActivity extends MKMActivity implements IMenuListener, SyncDelegate.SyncProgressDelegate {

	private DrawerLayout mDrawerLayout;
	private View mDrawerLeft;

	private ActionBarDrawerToggle mDrawerToggle;

	private MenuListFragment menuLeft;

	private ContentFragment contentView;

	ProgressView _progressView;



	/**
	 * Set only when configureUI inflates the sync label; while it is null, updateMailboxLabel does
	 * nothing.
	 */
	private TextView _mailboxUpdateLabel;
	private LinearLayout toolbar;
	private MenuItem item;

	private ContentContext contentProviderContext;

	private ExpandableListView expandableListView;     // reference to the listview
	private ExpandableListAdapter expandableListAdapter; // reference to the menu adapter
	/**
	 * Holds group ids, not positions, so restoring looks up each group's current position by its
	 * id.
	 */
	private long[] expandedIds;     // array of saved expanded group ids
	private android.view.MenuItem menuLanguageItem;

	/**
	 * Static, so the last chosen language is shared by every instance of this activity.
	 */
	private static String currentSelectedLanguage;


	@Override
    public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		toolbar = (LinearLayout)findViewById(R.id.toolbar);

		// find the left drawer
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLeft = findViewById(R.id.drawer);

		menuLeft = (MenuListFragment) getSupportFragmentManager().findFragmentById(R.id.left_menu_fragment);
		menuLeft.setMenuListener(this);

		// On every open and close the toggle re-syncs its indicator and forces the options menu to
		// rebuild, so onPrepareOptionsMenu runs again.
		mDrawerToggle = new ActionBarDrawerToggle(
                this,                   /* host Activity */
				mDrawerLayout,          /* DrawerLayout object */
				R.string.drawer_open,   /* "open drawer" description */
				R.string.drawer_close   /* "close drawer" description */) {

			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);

				invalidateOptionsMenu();
				mDrawerToggle.syncState();
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);

				invalidateOptionsMenu();
				mDrawerToggle.syncState();
			}

		};
		mDrawerLayout.addDrawerListener(mDrawerToggle);


		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

		// Consumes every touch on the drawer so taps do not fall through to the content
		// underneath.
		mDrawerLeft.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		Boolean selectInitial = getIntent().getBooleanExtra("selectInitial", false);
		String intentProvider = getIntent().getStringExtra("provider");
		String intentData = getIntent().getStringExtra("data");

		// With the selectInitial extra, the delegate picks the first menu item from the provider
		// and data extras; otherwise it is handed the static intent_menuItem.
		if (selectInitial) {

			delegate.selectInitialMenuItem(this, intentProvider, intentData);
		} else {
			delegate.menuItemSelected(MKMAppDelegate.intent_menuItem, this);
		}

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// The key joins "selectedLanguage-" with the screen title, so each title keeps its own
		// language; only a missing value changes the static here, setting it to "en-GB".
		String _currentSelectedLanguage = sharedPref.getString("selectedLanguage-" + currentTitle.toString(), "");
		if(_currentSelectedLanguage.isEmpty())
		{
			currentSelectedLanguage = "en-GB";
		}
    }




	public void setDrawerState(boolean enabled) {
		// Both branches call syncState after changing the indicator so the action bar icon is
		// redrawn at once.
		if (enabled) {
			mDrawerToggle.setDrawerIndicatorEnabled(true);
			mDrawerToggle.syncState();
		} else {
			mDrawerToggle.setDrawerIndicatorEnabled(false);
			mDrawerToggle.syncState();
		}
	}

	protected void applyStyles() {
		super.applyStyles();

		// Rebuilt on every resume, because MKMActivity.onResume calls applyStyles.
		Bitmap backgroundImage = BitmapUtils.getBitmapResource(this, R.drawable.bg, 2);

		BitmapDrawable d = new BitmapDrawable(getResources(), backgroundImage);

		findViewById(R.id.content_frame).setBackground(d);
		findViewById(R.id.toolbar_border_top).setBackgroundColor(Color.LTGRAY);
		invalidateOptionsMenu();
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}



    /**
     * Stores the fragment without a transaction, unlike setContent, and then refreshes the UI and
     * the menu for it.
     */
    public void viewCreated(ContentFragment cf) {

		setContentObject(cf);

		configureUI();

        invalidateOptionsMenu();
    }

    /**
     * Changes the state of the UP button in the action bar and sets up the correct behavior for
     * it.
     */
    public void setUpActionState(boolean on) {
		// Turning "up" on hides the drawer indicator so the toggle shows the up arrow instead.
		mDrawerToggle.setDrawerIndicatorEnabled(!on);

    }

	@Override
	public void onBackPressed() {
		
		// An open drawer is closed first. Otherwise the content fragment handles back, and if it
		// declines, the task is sent to the background instead of finishing.
		if (mDrawerLayout.isDrawerOpen(mDrawerLeft)) {
			mDrawerLayout.closeDrawers();
		} else {
			if (!contentView.onBackPressed()) {
				moveTaskToBack(true);
			}
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Points the delegate back at this activity before forwarding, since another activity was
		// in front while the result was produced.
		delegate.setActivity(this);
		super.onActivityResult(requestCode, resultCode, data);
		if (contentView!=null) {
			contentView.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// special ActionBarDrawerToggle, which handles opening/closing your drawer and spinning the arrow
		// must be synchronized with the state of the drawer
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// just to make sure everything is up to date, pass any configuration drawer
		// to the drawerToggle
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {

    	// The toggle consumes the home tap while the drawer indicator is enabled.
    	if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

		if(item.getItemId() == R.id.action_sync) {
				// The content fragment is passed as the completion listener only when it
				// implements ISyncCompleteListener; otherwise null is passed.
				delegate.sync(this, (contentView instanceof ISyncCompleteListener) ? (ISyncCompleteListener)contentView : null);
				return true;
		}

    	ContentFragment contentFragment = null;


		// The next language is the one after the current title, wrapping at the end. With [en-GB,
		// fr-FR, de-DE]: fr-FR (index 1) gives de-DE, de-DE (index 2, the last) gives en-GB, and
		// an unknown title (index -1) gives en-GB. An empty list gives "".
		if (item.getItemId() == R.id.action_language)
		{
			String currentTitle = item.getTitle().toString();
			List<String> supportedLanguages = GetSupportedLanguages();
			String newTitle;
			int index = supportedLanguages.indexOf(currentTitle);
			if(supportedLanguages.size() == 0)
				newTitle = "";
			else if(index == supportedLanguages.size() - 1)
				newTitle = supportedLanguages.get(0);
			else
				newTitle = supportedLanguages.get(index + 1);

			item.setTitle(newTitle);
			item.setEnabled(true);
			currentSelectedLanguage = newTitle;

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPref.edit();
			// Uses the activity's screen title field, not the local currentTitle holding the menu
			// item text, so the choice is stored per screen.
			editor.putString("selectedLanguage-" + this.currentTitle.toString(), newTitle);
			editor.commit();

			{
				List<ItemSummary> sumaries = null;
				if(contentView instanceof SummaryListFragment)
					sumaries = ((SummaryListFragment)contentView).getDataProvider();
				else
                    sumaries = ((SummaryListFragment)contentView).getAdapter().getData();
				if(sumaries != null)
				{
					for(int i = 0; i < sumaries.size(); i++)
					{
						String languages = sumaries.get(i).getLanguages();
						// Summaries with null or "[]" languages are skipped. The contains check is
						// a substring test on the raw string.
						if(languages != null && languages.equals("[]") == false)
						{
							if(languages.contains(newTitle))
							{
								try
								{
									String translationFormTemplateTitle = sumaries.get(i).getTranslationTextByLanguage(newTitle, "formTemplateTitle");
									String translationFormTemplateDesc = sumaries.get(i).getTranslationTextByLanguage(newTitle, "formTemplateDescription");
									if(translationFormTemplateTitle != null)
										sumaries.get(i).setName(translationFormTemplateTitle);
									if(translationFormTemplateDesc != null)
										sumaries.get(i).setDesc(translationFormTemplateDesc);
								}catch (Exception ex) { }
							}
						}
					}

					((SummaryListFragment)contentView).setDataProvider(sumaries);
					((SummaryListFragment)contentView).reload();
				}
			}

			return true;
		}
		else
		{
			contentFragment = contentView;
		}

	    //Handle item selection
        switch (item.getItemId()) {
        // Pops the fragment back stack and then falls through to the superclass handler, since the
        // case has no return or break.
        case android.R.id.home:
           getSupportFragmentManager().popBackStack();
        default:
            return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public void onMenuItemSelected(MenuItem item) {

		delegate.menuItemSelected(item, this);
	}

	public MenuListFragment getMenuLeft() {
		return menuLeft;
	}

	public DrawerLayout getDrawerLayout() {
		return mDrawerLayout;
	}

	public View getDrawerLeft() {
		return mDrawerLeft;
	}

	public ActionBarDrawerToggle getDrawerToggle() {
		return mDrawerToggle;
	}

	/*
	 * SET MAIN CONTENT
	 */
	public void setContent(ContentFragment cf) {

		// The content field is set before the transaction so configureUI below sees the new
		// fragment.
		setContentObject(cf);

		FragmentManager fragmentManager = getSupportFragmentManager();

		// Added to the back stack, so back or home pops return to the previous content.
		fragmentManager.beginTransaction().replace(R.id.content_frame, cf).addToBackStack(null).commit();

		mDrawerLayout.closeDrawer(mDrawerLeft);

		configureUI();

		invalidateOptionsMenu();
	}

	public void setContentObject(ContentFragment cf) {
		this.contentView = cf;
	}

	public void closeDrawer() {
		mDrawerLayout.closeDrawers();
	}


	public View showProgress(String message) {
		return showProgress(message, null);
	}

	public View showProgress(String message, String title) {
		return showProgress(null, title, message, false);
	}

	/**
	 * Passes only phrase and caption to the shared ProgressView and always returns null.
	 */
	public View showProgress(String caption, String message, String phrase, boolean hasCancelButton) {

		ProgressView.showProgress(this, phrase, caption);
		return null;
	}

	public void hideProgress() {
		hideProgress(false);
	}

	public void hideProgress(boolean animated) {
		ProgressView.hideProgress(animated);
	}

	public void onProgressViewCancel() {
		hideProgress();
	}


	public void syncProgessDelegateShow(String phrase, String caption, String syncLabel) {
		// The sync label is passed as the message argument of showProgress.
		showProgress(caption, syncLabel, phrase, true);
	}

	@Override
	public void syncAlreadyInProgress(final SyncDelegate syncDelegate) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle(getString(R.string.SYNC_IN_PROGRESS))
        .setMessage(getString(R.string.START_NEW_SYNC))
        .setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        })
        .setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            	syncDelegate.setSyncInProgress(false);
            	if (contentView!=null) {
					contentView.syncAlreadyInProgress();
				}
            }
        });

		builder.show();
	}

	public void syncError(String error) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
	        .setTitle(getString(R.string.ERROR))
	        .setMessage(error)
	        .setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {

	            }
	        });

		builder.show();
	}

	@Override
	public void syncProgessDelegateHide() {
		ProgressView.hideProgress(true);
	}

	@Override
	public void syncProgessDelegateSetMessage(String phrase) {
		ProgressView.showProgress(this, null, phrase);
	}

	@Override
	public void syncProgressDelegateComplete() {

		// Reloads the drawer menu, tells the content with null arguments, then hides the progress
		// view with animation.
		getMenuLeft().reload();

		if (contentView!=null) {
			contentView.updateComplete(null, null);
		}

		ProgressView.hideProgress(true);
	}

	public void updateComplete(String objName, Map<String, Object> args) {

		if (contentView!=null) {
			contentView.updateComplete(objName, args);
		}
		updateMailboxLabel();
	}

	/**
	 * Shows NEVER when the provider has no last update date; otherwise shows day, full month name,
	 * year and 24-hour time.
	 */
	protected void updateMailboxLabel() {
		if (_mailboxUpdateLabel!=null) {
			Date lastFetch = item.getProvider().lastUpdateDate();

			String phrase = null;
			if (lastFetch==null) {
				phrase = getString(R.string.NEVER);
			} else {
				phrase = Utils.formatterWithFormat("dd MMMM yyyy, HH:mm").format(lastFetch);
			}
			_mailboxUpdateLabel.setText(phrase);
		}
	}

	public MenuItem getItem() {
		return item;
	}

	public void setItem(MenuItem item) {
		this.item = item;
		configureUI();
	}

	/**
	 * Does nothing until both a menu item and a content fragment are set. The title is the
	 * provider's name, or the item label when the name is null. The bottom toolbar shows either
	 * the content's own toolbar view or a sync label with the last update time.
	 */
	public void configureUI() {

		if (item==null || contentView==null) {
			return;
		}

		String name = item.getProvider().name();
        setTitle((name==null) ? item.getLabel() : name);

		boolean wantsBottomBar = item.getProvider().wantsBottomBar();

		toolbar.setVisibility((wantsBottomBar) ? View.VISIBLE : View.GONE);
		if (toolbar!=null && wantsBottomBar) {
			final ContentFragment cf = contentView;
			// Clears the toolbar so repeated calls do not stack views.
			toolbar.removeAllViews();

			if (cf!=null && cf.toolbarView()!=null) {
				final View view = cf.toolbarView();
				// The toolbar's width is known only after layout, so the view is resized to match
				// it in a posted runnable.
				view.post(new Runnable() {
							public void run() {
								LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)view.getLayoutParams();
								lp.width = MainActivity.this.toolbar.getWidth();
								view.setLayoutParams(lp);
							}
						});

				// Added only when the view has no parent, so a view that is already attached is
				// not added a second time.
				if (view.getParent()==null) {
					toolbar.addView(view);
				}
			} else {
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.sync_label, new LinearLayout(delegate.getContext()));
				toolbar.addView(layout);

				TextView tv = (TextView)layout.findViewById(R.id.title);
				// Label colours come from the user's TextColourDark value, with dark grey as the
				// fallback.
				tv.setTextColor(delegate.getModel().getUser().color("TextColourDark", Color.DKGRAY));

				_mailboxUpdateLabel = (TextView)layout.findViewById(R.id.label);
				_mailboxUpdateLabel.setTextColor(delegate.getModel().getUser().color("TextColourDark", Color.DKGRAY));
				updateMailboxLabel();
			}

			toolbar.postInvalidate();
		}
	}

	public ExpandableListAdapter getExpandableListAdapter() {

		return expandableListAdapter;
	}

	public void setExpandableListAdapter(ExpandableListAdapter listAdapter) {

		this.expandableListAdapter = listAdapter;
	}

	public ExpandableListView getExpandableListView() {

		return expandableListView;
	}

	public void setExpandableListView(ExpandableListView listView) {

		this.expandableListView = listView;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reapplies the expanded groups captured in onStop.
		if (expandedIds!=null) {
			restoreExpandedState(expandedIds);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		expandedIds = getExpandedIds(); // retrieve current list
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Refreshes the ids before saving; with no adapter they are null, and
		// onRestoreInstanceState then skips restoring.
		saveExpandedIDs();

		savedInstanceState.putLongArray("ExpandedIds", expandedIds);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		long[] expandedIds = savedInstanceState.getLongArray("ExpandedIds");

		if (expandedIds!=null) {
			restoreExpandedState(expandedIds);
		}
	}

	public void saveExpandedIDs() {
		expandedIds = getExpandedIds();
	}

	public void restoreExpandedState() {
		restoreExpandedState(expandedIds);
	}

	/**
	 * Returns null when no adapter is registered. With four groups where positions 1 and 3 are
	 * expanded, the result holds those two groups' ids.
	 */
	private long[] getExpandedIds() {

		ExpandableListView expandableListView = getExpandableListView();
		ExpandableListAdapter listAdapter = getExpandableListAdapter();

		if (listAdapter!=null) {
			ArrayList<Long> ids = new ArrayList<Long>();

			int count = listAdapter.getGroupCount();
			for (int i = 0; i < count; i++) {
				if (expandableListView.isGroupExpanded(i)) {
					ids.add(listAdapter.getGroupId(i));
				}
			}

			return toLongArray(ids);

		}
		return null;
	}

	/**
	 * Stores the array as the current state, then expands each group whose id is in it. Groups not
	 * listed are left as they are, not collapsed.
	 */
	private void restoreExpandedState(long[] expandedIds) {
		this.expandedIds = expandedIds;

		if (expandedIds!=null) {

			ExpandableListView expandableListView = getExpandableListView();
			ExpandableListAdapter listAdapter = getExpandableListAdapter();

			if (listAdapter!=null) {

				int count = listAdapter.getGroupCount();
				for (int i = 0; i < count; i++) {

					if (inArray(expandedIds, listAdapter.getGroupId(i))) {
						boolean expanded = expandableListView.expandGroup(i);
						Log.d("","expanded group : " + (expanded ? "Y" : "N"));
					}
				}
			}
		}
	}

	/**
	 * Linear scan of the array, which is enough for the number of groups in a menu.
	 */
	private static boolean inArray(long[] list, long value) {

		for (long item : list) {
			if (item == value) {
				return true;
			}
		}

		return false;
	}

	// Converts a list of Longs to primitive longs
	private static long[] toLongArray(List<Long> list) {

		long[] ret = new long[list.size()];
		int i = 0;
		for (Long e : list) {
			ret[i++] = e.longValue();
		}
		return ret;
	}
	public void saveContentProviderContext(ContentContext cpContext) {
		this.contentProviderContext = cpContext;
	}

	public ContentContext getContentProviderContext() {
		return contentProviderContext;
	}

	/** Set up the language menu item */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Runs before the superclass, and returning true keeps the menu shown.
		PopulateSupportedLanguages(menu);
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	/**
	 * Acts only when there are at least two languages. It sets the first menu item's title to the
	 * stored choice for this screen, or "en-GB" when none is stored, and keeps the static in step.
	 * Any exception is swallowed, so the menu still appears.
	 */
	private void PopulateSupportedLanguages(Menu menu)
	{
		try
		{
			List<String> supportedLanguages = GetSupportedLanguages();

			if(supportedLanguages.size() > 1)
			{
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
				String _currentSelectedLanguage = sharedPref.getString("selectedLanguage-" + currentTitle.toString(), "");
				if(_currentSelectedLanguage.isEmpty())
				{
					menu.getItem(0).setTitle("en-GB");
					currentSelectedLanguage = "en-GB";
				}
				else
				{
					menu.getItem(0).setTitle(_currentSelectedLanguage);
					currentSelectedLanguage = _currentSelectedLanguage;
				}
				menu.getItem(0).setEnabled(true);
			}
		}catch (Exception ex) { }
	}

	/**
	 * Collects the union of languages across all summaries in first-seen order, without
	 * duplicates. For example, [en-GB, fr-FR] and [fr-FR, de-DE] give [en-GB, fr-FR, de-DE]. If an
	 * exception occurs, whatever was collected so far is returned, which may be an empty list.
	 */
	private List<String> GetSupportedLanguages()
	{
		List<String> supportedLanguages = new ArrayList<String>();
		try
		{
			List<ItemSummary> supportedLanguagesList = null;

			if(contentView instanceof SummaryListFragment)
				supportedLanguagesList = ((SummaryListFragment)contentView).getDataProvider();
			else
				supportedLanguagesList = ((SummaryListFragment)contentView).getAdapter().getData();

			if(supportedLanguagesList != null && supportedLanguagesList.size() > 0)
			{
				for(int i = 0; i < supportedLanguagesList.size(); i++)
				{
					List<String> currentSupportedLanguagesList = supportedLanguagesList.get(i).getLanguagesAsList();
					for(int j = 0; j < currentSupportedLanguagesList.size(); j++)
					{
						if(supportedLanguages.contains(currentSupportedLanguagesList.get(j)) == false)
							supportedLanguages.add(currentSupportedLanguagesList.get(j));
					}
				}

			}
		}
		catch (Exception ex) { }
		return supportedLanguages;
	}

	@Override
	public void syncProgessDelegateSetProgress(float progress) {

	}

	/**
	 * Hands the URL to whichever app handles ACTION_VIEW for it.
	 */
	public void OpenDestinationUrl(String url)
	{
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}

}
