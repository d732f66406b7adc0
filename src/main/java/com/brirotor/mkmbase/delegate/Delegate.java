/*
 * Holds app-wide state as one instance reached through inst(): the current Model and its user, the
 * Context and activity, the content providers and a lazily opened database session. Server
 * responses for branding, terminology, tutor and coordinator lists, mailboxes and config are
 * parsed here into per-user preferences and database rows keyed by the model's current user ID.
 * Syncing starts either from sync(), which shows progress, or from a self-repeating background
 * timer. Both run a network check whose result comes back to
 * asyncTaskCheckDetailedNetworkAccessResult, which decides whether to hand off to a SyncDelegate.
 * Login and logout set a stored flag and start or stop that timer.
 */
package com.brirotor.mkmbase.delegate;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.brirotor.mkmbase.MKMAndroidApplication;
import com.brirotor.mkmbase.R;
import com.brirotor.mkmbase.activity.MKMBaseFragmentActivity;
import com.brirotor.mkmbase.model.ContentProvider;
import com.brirotor.mkmbase.model.Model;
import com.brirotor.mkmbase.model.base.CohortMember;
import com.brirotor.mkmbase.model.base.DaoMaster;
import com.brirotor.mkmbase.model.base.DaoSession;
import com.brirotor.mkmbase.model.base.Mailbox;
import com.brirotor.mkmbase.model.base.Role;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.model.base.UserMailbox;
import com.brirotor.mkmbase.model.migration.BaseUpdateHelper;
import com.brirotor.mkmbase.service.AsyncTaskCheckDetailedNetworkAccess;
import com.brirotor.mkmbase.service.WebServiceUtils;
import com.brirotor.mkmbase.service.listener.IAsyncTaskCheckDetailedNetworkAccessListener;
import com.brirotor.mkmbase.sync.SyncDelegate;
import com.brirotor.mkmbase.sync.SyncDelegate.SyncProgressDelegate;
import com.brirotor.mkmbase.sync.listener.ISyncCompleteListener;
import com.brirotor.mkmbase.utils.AttachmentUtils;
import com.brirotor.mkmbase.utils.Utils;

import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the network-check listener so that foreground and background syncs both resume here
 * once the check finishes.
 */
public class Delegate implements IAsyncTaskCheckDetailedNetworkAccessListener {

	/**
	 * Supplies the user whose ID scopes every per-user preference read or written below; mapInUser
	 * swaps that user.
	 */
	Model model;
	String _phoneID;
	/**
	 * Set only by serviceRootPreConfigured(); while it is null, serviceRoot() falls back to the
	 * keychain.
	 */
	String _serviceRoot;
	boolean _serviceRootPreConfigured;
	String _appVersion;
	double _appVersionNumber;
	String _build;
	Context context;
	
	/**
	 * Set by sync() and read later when the network check reports back; background checks reuse
	 * whatever the last sync() call left, or null if sync() never ran.
	 */
	private ISyncCompleteListener _syncCompleteListener;
	private SyncDelegate _syncDelegate;
	private SyncProgressDelegate _syncProgressDelegate;
	/**
	 * The handler and runnable of the background sync loop; the runnable also acts as a token,
	 * since the loop reschedules itself only while it is still the one stored here.
	 */
	private Handler _syncHandler;
	private Runnable _syncRunnable;
	private boolean isLoggedIn;
	private MKMBaseFragmentActivity activity;
	private boolean isAuthenticatingDropbox;
	protected Vector<ContentProvider> contentProviders;
	private DaoSession daoSession;
	private DaoMaster daoMaster;
	private SQLiteDatabase db;
	private List<String> dashboardIDs;
	protected DropboxAPI<AndroidAuthSession> mDBApi;

	/**
	 * Set by the constructor and never cleared.
	 */
	private static Delegate _inst;

	/**
	 * Registers this object as the single instance, so a second construction throws and inst()
	 * returns null before the first.
	 */
	public Delegate() {
		if (_inst != null) {
			throw new RuntimeException("Delegate already exists!");
		}
		_inst = this;

		setModel(new Model());
	}
	
	public static Delegate inst() {
		return _inst;
	}

	
	/**
	 * Keeps only the first two dot-separated parts and parses them as a number, e.g. "2.4.1"
	 * becomes "2.4" and then 2.4. A "1.10" version reads as 1.1, and an empty or non-numeric name
	 * falls into the catch and yields 0.
	 */
	public double appVersionNumber() {
		double number = 0;
		try {
			String versionString= appVersion();
			String[] portions = versionString.split("\\.");
			if(portions.length > 2) {
				versionString= portions[0].concat(".").concat(portions[1]);
			}
			number = Double.parseDouble(versionString);
		}
		catch (Exception e) {
		}
		_appVersionNumber = number;
		return number;
	}

	public String appVersion() {
		String appversion = "";
		try {
			appversion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		_appVersion = appversion;
		return _appVersion;
	}

	/**
	 * Returns the version code as text, or "-1" when the package lookup fails.
	 */
	public String build() {
		int buildNumber = -1;
		try {
			buildNumber = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		_build = "" + buildNumber;
		return _build;
	}

	/**
	 * True for any active network that is connected or still connecting, whereas hasWifi() below
	 * needs the Wi-Fi network fully connected.
	 */
	public boolean isConnected() {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getActiveNetworkInfo();
		if (mWifi != null && mWifi.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	public boolean hasWifi() {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (mWifi != null && mWifi.isConnected()) {
			return true;
		}
		return false;
	}

	public boolean isLoggedIn() {
		// The login flag lives in a private preferences file named after the app_name string, so
		// it survives restarts; setLoggedIn writes the same key in the background via apply().
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
		isLoggedIn = prefs.getBoolean("key_loggedIn", false);
		
		return isLoggedIn;
	}

	public void setLoggedIn(boolean isLoggedIn) {
		this.isLoggedIn = isLoggedIn;
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("key_loggedIn", isLoggedIn);
		editor.apply();
	}

	public String serviceRoot() {
		if (_serviceRoot != null) {
			return _serviceRoot;
		}
		return Utils.retrieveFromKeychain("key_serviceRoot");
	}

	/**
	 * Refreshes the flag from the "DefaultServiceLocation" config entry and, when present, caches
	 * it so serviceRoot() returns it instead of the keychain value.
	 */
	public boolean serviceRootPreConfigured() {
		_serviceRootPreConfigured = Utils.hasConfigString(context, "DefaultServiceLocation");
		if (_serviceRootPreConfigured) {
			_serviceRoot = Utils.getConfigString(context, "DefaultServiceLocation");
		}
		return _serviceRootPreConfigured;
	}

	/**
	 * The keychain value wins; only when it is missing or empty is the platform ANDROID_ID read
	 * and stored, so later calls return the same ID.
	 */
	public String phoneID() {
		_phoneID = Utils.retrieveFromKeychain("key_phoneID");
		if (_phoneID == null || _phoneID.length() == 0) {
			_phoneID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			Utils.saveToKeychain("key_phoneID", _phoneID);
		}
		return _phoneID;
	}

	public void checkTint() {
		int color = this.model.getUser().color("BrandingColour", -1);
		// Weighted luminance scaled to 0..1 and inverted: white gives 0, black gives 1, and pure
		// red (255,0,0) gives 1 - 0.299 = 0.701, so it counts as dark. The fallback -1 is opaque
		// white as an ARGB int.
		double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		if (darkness < 0.5) {
			this.getModel().darkBranding = false; // It's a light color
		} else {
			this.getModel().darkBranding = true; // It's a dark color
		}
	}

	public boolean isDropboxAuthenticated() {
		return "YES".equals(Utils.retrieveUserPreference("dropboxAuthenticated", this.getModel().getUser().getUserID()));
	}

	public DropboxAPI<AndroidAuthSession> dropboxSession() {
		return mDBApi;
	}

	public boolean isAuthenticatingDropbox() {
		return isAuthenticatingDropbox;
	}

	public void setAuthenticatingDropbox(boolean isAuthenticatingDropbox) {
		this.isAuthenticatingDropbox = isAuthenticatingDropbox;
	}

	public Model getModel() {
		return model;
	}

	public void setModel(Model _model) {
		model = _model;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public String getDropboxToken() {
		return Utils.retrieveUserPreference("key_dropboxToken", this.getModel().getUser().getUserID());
	}

	/**
	 * Writes the "YES" flag that isDropboxAuthenticated() checks, then the token, both scoped to
	 * the current user.
	 */
	public void setDropboxToken(String token) {
		Utils.saveUserPreference("dropboxAuthenticated", "YES", this.getModel().getUser().getUserID());
		Utils.saveUserPreference("key_dropboxToken", token, this.getModel().getUser().getUserID());
	}

	public List<String> getDashboardIDs() {
		return dashboardIDs;
	}

	/**
	 * Keeps the list in memory and persists it for the current user; the getter returns only the
	 * in-memory copy, which is null until this runs.
	 */
	public void setDashboardIDs(List<String> dashboardIDs) {
		this.dashboardIDs = dashboardIDs;
		Utils.saveUserPreferenceArray("Dashboard_ids", dashboardIDs, this.model.getUser().getUserID());
	}

	/**
	 * Opens the writable "mkmbase-db" database on the first call and keeps that one session for
	 * all later calls.
	 */
	public DaoSession dbSession() {
		if (daoSession == null) {
			DaoMaster.OpenHelper helper = new BaseUpdateHelper(context, "mkmbase-db", null);
			db = helper.getWritableDatabase();
			daoMaster = new DaoMaster(db);
			int oldVersion = db.getVersion();
			int newVersion = daoMaster.getSchemaVersion();
			if (oldVersion == newVersion) {
				helper.onUpgrade(db, 1, newVersion);
			}
			daoSession = daoMaster.newSession();
		}
		return daoSession;
	}

	/**
	 * If the text is not valid JSON, the method returns before any preference is touched.
	 */
	public void parseBranding(String result) {
		JSONObject json;
		try {
			json = new JSONObject(result);
		}
		catch(Exception e) {
			e.printStackTrace();
			return;
		}

		String theUserID = this.model.getUser().getUserID();
		Utils.saveUserPreference("BrandingColour", "BrandingColour", theUserID);
		Utils.saveUserPreference("BrandingColourDark", "BrandingColourDark", theUserID);
		Utils.saveUserPreference("BrandingColourLight", "BrandingColourLight", theUserID);
		Utils.saveUserPreference("TextColourDark", "TextColourDark", theUserID);
		Utils.saveUserPreference("TextColourLight", "TextColourLight", theUserID);
		Utils.saveUserPreference("TextColourWhite", "TextColourWhite", theUserID);

		// Each non-empty field from the response overrides the stored preference; missing fields
		// leave the entries written just above.
		String value;
		value = Utils.stringForKey("lightTextColour", json);
		if (value.length() > 0) {
			Utils.saveUserPreference("TextColourLight", value, theUserID);
		}
		value = Utils.stringForKey("darkTextColour", json);
		if (value.length() > 0) {
			Utils.saveUserPreference("TextColourDark", value, theUserID);
		}
		value = Utils.stringForKey("brandingColour", json);
		if (value.length() > 0) {
			Utils.saveUserPreference("BrandingColour", value, theUserID);
			// darkBranding is recomputed only when a new branding colour arrives.
			this.checkTint();
		}
		value = Utils.stringForKey("backgroundColour1", json);
		if (value.length() > 0) {
			Utils.saveUserPreference("BackgroundColour", value, theUserID);
		}

		// logoID and logoName keep their old values when the response has no logo object.
		JSONObject logoObject = Utils.dictForKey("logo", json);
		if (logoObject != null) {
			this.model.logoID = Utils.stringForKey("id", logoObject);
			this.model.logoName = Utils.stringForKey("imageName", logoObject);
		}

	}

	public void parseTerminology(String result) {
		JSONArray responseArray;
		try {
			responseArray = new JSONArray(result);
		}
		catch(Exception e) {
			e.printStackTrace();
			return;
		}

		String theUserID = this.model.getUser().getUserID();
		// Each entry needs a name, contentValue and title; the title is stored under the name and
		// contentValue under name plus "_v", e.g. {name:"Cohort", contentValue:"3", title:"Group"}
		// stores Cohort=Group and Cohort_v=3. Entries missing any of the three, or that are not
		// objects, are skipped.
		for (int i = 0; i < responseArray.length(); i++) {
			JSONObject obj = null;
			try {
				obj = responseArray.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}
			String name = Utils.stringForKey("name", obj);
			String version = Utils.stringForKey("contentValue", obj);
			String contentValue = Utils.stringForKey("title", obj);

			if (name.length() > 0 && version.length() > 0 && contentValue.length() > 0) {
				Utils.saveUserPreference(name, contentValue, theUserID);
				Utils.saveUserPreference(name + "_v", version, theUserID);
			}
		}
	}

	public void parseTcLists(String result) {
		JSONObject json;
		try {
			json = new JSONObject(result);
		}
		catch(Exception e) {
			e.printStackTrace();
			return;
		}

		String theUserID = this.model.getUser().getUserID();
		// Tutor list first
		JSONObject tutorDict = Utils.dictForKey("tutorList", json);
		if (tutorDict == null) {
			tutorDict = new JSONObject();
		}
		Iterator<?> tutorKeys = tutorDict.keys();

		// Copying into a TreeMap processes tutors in string order of their IDs, so "10" comes
		// before "9".
		SortedMap<String,String> sortedMap = new TreeMap<String,String>();
		while( tutorKeys.hasNext() ) {
			try {
				String key = tutorKeys.next().toString();
				String value = tutorDict.getString(key);
				sortedMap.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Iterator<String> it = sortedMap.keySet().iterator();
		for(; it.hasNext(); ) {
			String theKey = it.next();
			String username = Utils.stringForKey(theKey, tutorDict);
			// A user unknown locally is inserted with just its ID; the username is then set and
			// updated on every parse.
			User user = User.selectById(theKey);
			if (user==null) {
				user = new User();
				user.setUserID(theKey);
				this.dbSession().getUserDao().insert(user);
			}
			user.setUsername(username);
			user.update();

			// Creates the role on first use; its name is the type the links below carry.
			Role role = Role.selectOrCreateByName("Tutor_review");
			CohortMember cohortMember = null;

			// The existing-link lookup is by member ID and role, among the current user's links.
			cohortMember = CohortMember.selectByCohortMemberIDAndRolename(theKey, role.getRoleName());
			// Only a missing link is inserted, so parsing the same list again adds no duplicates
			// and leaves existing links as they are.
			if (cohortMember==null) {
				cohortMember = new CohortMember();
				cohortMember.setUserID(theUserID);
				cohortMember.setCohortMemberID(theKey);
				cohortMember.setType(role.getRoleName());
				this.dbSession().getCohortMemberDao().insert(cohortMember);
			}
		}

		// Coordinator list
		JSONObject coordinatorDict = Utils.dictForKey("coordinatorList", json);
		if (coordinatorDict == null) {
			coordinatorDict = new JSONObject();
		}
		// Unlike tutors, coordinators are handled in the JSON object's own key order.
		Iterator<?> coordinatorKeys = coordinatorDict.keys();
		while (coordinatorKeys.hasNext()) {
			String theKey = (String) coordinatorKeys.next();
			String username = Utils.stringForKey(theKey, coordinatorDict);

			User user = User.selectById(theKey);
			if (user == null) {
				user = new User();
				user.setUserID(theKey);
				this.dbSession().getUserDao().insert(user);
			}
			user.setUsername(username);
			user.update();

			Role role = Role.selectOrCreateByName("Coordinator_review");
			CohortMember cohortMember = null;

			cohortMember = CohortMember.selectByCohortMemberIDAndRolename(theKey, role.getRoleName());
			if (cohortMember == null) {
				cohortMember = new CohortMember();
				cohortMember.setUserID(theUserID);
				cohortMember.setCohortMemberID(theKey);
				cohortMember.setType(role.getRoleName());
				this.dbSession().getCohortMemberDao().insert(cohortMember);
			}
		}
	}

	public void parseMailboxes(String result) {
		JSONArray responseArray;
		try {
			responseArray = new JSONArray(result);
		}
		catch(Exception e) {
			e.printStackTrace();
			return;
		}

		// order advances only for entries that are objects, so [obj, 5, obj] gives the two
		// mailboxes orders 0 and 1.
		int order = 0;
		for (int i = 0; i < responseArray.length(); i++) {
			JSONObject obj = null;
			try {
				obj = responseArray.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}

			// Make new Mailbox objects:
			Mailbox mailbox = Mailbox.mapInOrCreate(obj, order);
			order++;

			// Subscribe the user to these mailboxes
			UserMailbox userMailbox = UserMailbox.selectForUserAndMailbox(this.model.getUser().getId(), mailbox.getId());
			if (userMailbox == null) {
				userMailbox = new UserMailbox();
				userMailbox.setUser(this.model.getUser());
				userMailbox.setMailbox(mailbox);
				Delegate.inst().dbSession().getUserMailboxDao().insert(userMailbox);
			}
		}
	}

	public void parseConfig(String result) {
		JSONObject json;
		try {
			json = new JSONObject(result);
		}
		catch(Exception e) {
			e.printStackTrace();
			return;
		}

		String theUserID = this.model.getUser().getUserID();
		// Set to null so that the following keys only take the values from the JSON string
		Utils.saveUserPreference("responseEndPoint", null, theUserID);
		Utils.saveUserPreference("epadUrl", null, theUserID);

		// Each top-level key is stored as a per-user preference: booleans become "true" or
		// "false", integers their decimal text such as "42", and strings stay as they are.
		Iterator<?> iter = json.keys();
		while(iter.hasNext()) {
			String key = (String)iter.next();
			Object myObject = Utils.objectForKey(key, json);
			String value = key;
			if (myObject instanceof java.lang.Boolean) {
				Boolean booleanVal = (Boolean)myObject;
				value = Boolean.toString(booleanVal);
			} else if (myObject instanceof java.lang.Integer) {
				Integer intVal = (Integer)myObject;
				value = Integer.toString(intVal);
			} else if (myObject instanceof java.lang.String) {
				String stringVal = (String)myObject;
				value = stringVal;
			}
			Utils.saveUserPreference(key, value, theUserID);
		}
	}

	/**
	 * Replaces the model's user, which every per-user method here reads for its ID.
	 */
	public void mapInUser(JSONObject dict) {
		User user = User.mapInOrCreate(dict);
		this.model.setUser(user);
	}

	public void onLoggedIn() {
		this.setLoggedIn(true);

		// Each login restarts the single 30-minute loop.
		this.syncInBackground();
	}

	public void onLoggedOut() {
		// Providers hear about the logout before the stored flag is cleared.
		if (this.contentProviders != null) {
			for (ContentProvider contentProvider : this.contentProviders) {
				contentProvider.onLoggedOut();
			}
		}
		this.setLoggedIn(false);
		// Nulling the runnable also stops a run already in progress from rescheduling, because its
		// identity check then fails.
		if (_syncHandler != null) {
			_syncHandler.removeCallbacks(_syncRunnable);
			_syncRunnable = null;
		}

		// Reads the last user ID before the keychain is cleared and writes it back, so that entry
		// survives the logout.
		String lastUserID = Utils.retrieveFromKeychain("key_lastUserID");
		Utils.clearKeychain();
		Utils.saveToKeychain("key_lastUserID", lastUserID);
	}

	public boolean dropBoxCapable() {
		return false;
	}
	
	/**
	 * Starts an empty provider list; contentProviders stays null until this runs, and the lookups
	 * below iterate it directly.
	 */
	protected void setupContentProviders() {
		contentProviders = new Vector<ContentProvider>();
	}
	
	public Vector<ContentProvider> getContentProviders() {
		return contentProviders;
	}

	/**
	 * This lookup and the two below return the first match in list order, or null when none
	 * matches.
	 */
	public ContentProvider contentProviderThatOwns(String owns) {
		for (ContentProvider provider : contentProviders) {
			if (provider.owns(owns)) {
				return provider;
			}
		}
		return null;
	}

	public ContentProvider contentProviderWithMailbox(String mailboxType) {
		for (ContentProvider provider : contentProviders) {
			if (provider.getMailbox() != null && mailboxType.equals(provider.getMailbox().getType())) {
				return provider;
			}
		}
		return null;
	}

	public ContentProvider providerOfType(String providerType) {
		for (ContentProvider provider : contentProviders) {
			if (providerType.equals(provider.titleIdentifier()) ) {
				return provider;
			}
		}
		return null;
	}


	/**
	 * Cancels any pending run of the previous loop, then posts a new one at once. new Handler()
	 * binds to the calling thread's looper, so this must be called from a thread that has one.
	 */
	public void syncInBackground() {
		if (_syncHandler != null) {
			_syncHandler.removeCallbacks(_syncRunnable);
		}
		final Handler handler = new Handler();
		_syncHandler = handler;
		_syncRunnable = new Runnable() {
			@Override
			public void run() {
				// Exceptions are swallowed so a failed attempt still schedules the next one 30
				// minutes later.
				try {
					_syncInBackground();
				} catch (Exception e) {
				} finally {
					if (this == _syncRunnable) {
						handler.postDelayed(this, 30*60*1000);
					}
				}
			}
		};
		handler.post(_syncRunnable);
	}

	public void syncQuietly() {
		this._syncInBackground();
	}

	private void _syncInBackground() {    	
		// Background syncing happens only when the user has turned on upward or downward
		// auto-sync; otherwise the call does nothing.
		if ("YES".equals(Utils.retrieveUserPreference("autoSyncUp", this.getModel().getUser().getUserID())) 
				|| "YES".equals(Utils.retrieveUserPreference("autoSyncDown", this.getModel().getUser().getUserID())) ) {
			// First, you must have permission
			if (!AttachmentUtils.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Missing storage permission ends the attempt silently, here and in sync(), with
				// no progress shown and no listener called.
				return;
			}
			if (!AttachmentUtils.checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
				return;
			}
			// Now actually try to sync
			String location = Utils.retrieveFromKeychain("key_location");
			// false marks this as a background check, so the callback shows no errors or progress
			// for it.
			AsyncTaskCheckDetailedNetworkAccess checkNetworkTask = new AsyncTaskCheckDetailedNetworkAccess(this, location, false);
			// From Honeycomb on, the thread-pool executor lets the check run alongside other
			// AsyncTasks instead of waiting in the serial queue.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				checkNetworkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				checkNetworkTask.execute();
			}  
		}
	}

	public void sync(SyncProgressDelegate syncProgressDelegate, ISyncCompleteListener syncCompleteListener) {
		// First, you must have permission
		if (!AttachmentUtils.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			return;
		}
		if (!AttachmentUtils.checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			return;
		}

		// Now actually try to sync

		// Pick this back up in asyncTaskCheckDetailedNetworkAccessResult()
		_syncProgressDelegate = syncProgressDelegate;
		_syncCompleteListener = syncCompleteListener;

		// Progress is shown before the check starts; the callback closes it on each early exit,
		// and on success passes it to the SyncDelegate.
		_syncProgressDelegate.syncProgessDelegateShow(
				getContext().getString(R.string.SYNC_IN_PROGRESS), 
				getContext().getString(R.string.PLEASE_WAIT), 
				null);

		String location = Utils.retrieveFromKeychain("key_location");
		AsyncTaskCheckDetailedNetworkAccess checkNetworkTask = new AsyncTaskCheckDetailedNetworkAccess(this, location, true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			checkNetworkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			checkNetworkTask.execute();
		}     
	}

	@Override
	public void asyncTaskCheckDetailedNetworkAccessResult(int responseCode, String url, boolean showSyncProgressDelegate) {
		// A background check carries on to the sync even without a connection
		if ((!isConnected() || url == null) && showSyncProgressDelegate) {
			this.noConnectionError();
			_syncProgressDelegate.syncProgressDelegateComplete();
			return;
		}
		// On mobile data with the Wi-Fi-only preference set to "YES", both kinds of sync stop;
		// only a foreground one closes its progress and reports the error.
		if (isConnected() && !hasWifi()) {
			if ("YES".equals(Utils.retrieveUserPreference("onlySyncOverWifi", this.getModel().getUser().getUserID()))) {
				if (showSyncProgressDelegate) {
					_syncProgressDelegate.syncProgressDelegateComplete();
					this.noWifiError();
				}
				return;
			}
		}
		// A certificate pinning failure also stops both kinds, with a message only for a
		// foreground sync.
		if (responseCode == WebServiceUtils.CERTIFICATE_PINNING_ISSUE) {
			if (showSyncProgressDelegate) {
				Utils.showMessage(this.getActivity(), MKMAndroidApplication.getInstance().getString(R.string.certificate_pin_error));
				_syncProgressDelegate.syncProgressDelegateComplete();
			}
			return;
		}

		// Created on the first hand-off and reused for every later sync.
		if (_syncDelegate==null) {
			_syncDelegate = new SyncDelegate();
		}

		_syncDelegate.sync(_syncProgressDelegate, this.getContentProviders(), _syncCompleteListener, showSyncProgressDelegate);
	}

	public PendingIntent buildNotificationIntent() {
		return null;
	}

	public Class<?> activityClass() {
		return null;
	}

	/**
	 * Both overloads end in the two-argument version with finished set to true, which does nothing
	 * here.
	 */
	public void contentProviderDidReloadView() {
		this.contentProviderDidReloadView(false);
	}

	public void contentProviderDidReloadView(boolean doneDownload) {
		this.contentProviderDidReloadView(doneDownload, true);
	}

	public void contentProviderDidReloadView(boolean fromCache,	boolean finished) {
	}

	public MKMBaseFragmentActivity getActivity() {
		return activity;
	}

	public void setActivity(MKMBaseFragmentActivity activity) {
		this.activity = activity;
	}

	/**
	 * Reads "syncDays" for the current user: "14" gives 14, while a missing, empty or non-numeric
	 * value such as "abc" keeps the default 30.
	 */
	public int getDefaultSummaryDaysSince() {
		int defaultSyncDaysSince = 30;
        String syncDays = Utils.retrieveUserPreference("syncDays", this.model.getUser().getUserID());
    	if (syncDays!=null && syncDays.length()>0) {
    		try {
    			defaultSyncDaysSince = Integer.parseInt(syncDays);
    		} catch (Exception e) {

    		} finally {
    		}
    	}
    	return defaultSyncDaysSince;
	}
	
	public void saveInstanceState(Bundle savedInstanceState) {
	}
	
	public void restoreInstanceState(Bundle savedInstanceState) {
	}
	
	public void noConnectionError() {}

	public void noWifiError() {}

	public void certificateIssueError() {}

	/**
	 * Returns the stored URL, or "" when it is unset or empty, so callers never get null.
	 */
	public String getEPADURL() {
		String epadurl = "";
		epadurl = Utils.retrieveUserPreference("epadUrl", this.model.getUser().getUserID());
		if (epadurl != null && epadurl.length() > 0) {
			return epadurl;
		}
		return "";
	}
}
