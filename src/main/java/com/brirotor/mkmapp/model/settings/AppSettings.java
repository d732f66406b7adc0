/*
 * Builds the grouped list of SettingDef entries that items() returns, once per instance. The
 * constructor runs setup(), which creates the entries up front and then assembles a
 * personal-settings group, one entry per distinct content provider class, and an about-this-app
 * group, in that order. Config flags read through Utils.getConfigStringValue decide which optional
 * entries join: MinimalSettings drops sync-on-launch and all provider settings, while
 * UsesAboutPage, UsesAutoSync, UsesAutoSyncNew and UsesOnBoarding each add entries.
 */
package com.brirotor.mkmapp.model.settings;

import com.brirotor.mkmapp.R;
import com.brirotor.mkmapp.delegate.MKMAppDelegate;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.ContentProvider;
import com.brirotor.mkmbase.model.SettingDef;
import com.brirotor.mkmbase.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class AppSettings {
    /**
     * Values stored in btnAction by setup(); each of these five constants tags exactly one button
     * entry.
     */
    public static final String kREPLAY_WELCOME = "replayWelcome";
    public static final String kABOUT = "about";
    public static final String kPRIVACY_POLICY = "privacyPolicy";
    public static final String kLOGOUT = "logout";
    public static final String kSUBMIT_USAGE = "submitUsage";

    /**
     * Field initializers run before the constructor body, so this is set when setup() uses it; the
     * cast throws ClassCastException if the shared delegate is not an MKMAppDelegate.
     */
    protected MKMAppDelegate appDelegate = (MKMAppDelegate)Delegate.inst();
    /**
     * Top-level groups in display order, filled only by setup().
     */
    private Vector<SettingDef> _itemsList = new Vector<SettingDef>();


    public AppSettings(){
        this.setup();
    }

    private void setup(){
        boolean minimalSettings = Utils.getConfigStringValue(this.appDelegate.getContext(), "MinimalSettings");

        // Entries whose type is not changed below get a plain identifier string as their second
        // argument, while LABEL entries get a value from the delegate there.
        SettingDef rememberMe = 			new SettingDef(this.appDelegate.getContext().getString(R.string.REMEMBER_ME), "rememberMe", null);
        SettingDef syncOnLaunch = 			new SettingDef(this.appDelegate.getContext().getString(R.string.SYNC_ON_LAUNCH), "syncOnLaunch", null);
        SettingDef syncBeforeSignOut = 		new SettingDef(this.appDelegate.getContext().getString(R.string.SYNC_BEFORE_SIGN_OUT), "syncBeforeSignOut", null);
        SettingDef autoSync = 		        new SettingDef(this.appDelegate.getContext().getString(R.string.AUTO_SYNC), "autoSync", null);
        SettingDef autoSyncUp = 		    new SettingDef(this.appDelegate.getContext().getString(R.string.AUTO_SYNC_UPLOADS), "autoSyncUp", null);
        SettingDef autoSyncDown = 	        new SettingDef(this.appDelegate.getContext().getString(R.string.AUTO_SYNC_DOWNLOADS), "autoSyncDown", null);
        SettingDef onlySyncOverWifi = 		new SettingDef(this.appDelegate.getContext().getString(R.string.ONLY_SYNC_OVER_WIFI), "onlySyncOverWifi", null);
        SettingDef enablePullDownToSync = 	new SettingDef(this.appDelegate.getContext().getString(R.string.ENABLE_PULL_DOWN_TO_SYNC), "enablePullDownToSync", null);

        SettingDef replayWelcome = 		    new SettingDef(this.appDelegate.getContext().getString(R.string.REPLAY_WELCOME), null, null);
        replayWelcome.type				= SettingDef.SETTING_TYPE.BUTTON;
        replayWelcome.btnAction			= AppSettings.kREPLAY_WELCOME;
        replayWelcome.btnColor			= this.appDelegate.getContext().getResources().getColor(R.color.CNT_BLUE);

        // The last-sync, version and build values are read once here, so these labels show what
        // the delegate returned when this object was built.
        SettingDef lastSync = 				new SettingDef(this.appDelegate.getContext().getString(R.string.LAST_SYNC), this.appDelegate.lastSync(), null);
        lastSync.type					= SettingDef.SETTING_TYPE.LABEL;

        SettingDef usage = 					new SettingDef(this.appDelegate.getContext().getString(R.string.USAGE), null, null);
        usage.type						= SettingDef.SETTING_TYPE.BUTTON;
        usage.btnAction					= AppSettings.kSUBMIT_USAGE;
        usage.btnColor					= this.appDelegate.getContext().getResources().getColor(R.color.CNT_BLUE);

        SettingDef appVersion = 			new SettingDef(this.appDelegate.getContext().getString(R.string.APP_VERSION), this.appDelegate.appVersion(), null);
        appVersion.type					= SettingDef.SETTING_TYPE.LABEL;

        SettingDef build = 					new SettingDef(this.appDelegate.getContext().getString(R.string.BUILD), this.appDelegate.build(), null);
        build.type						= SettingDef.SETTING_TYPE.LABEL;

        SettingDef privacyPolicy = 			new SettingDef(this.appDelegate.getContext().getString(R.string.PRIVACY_POLICY), null, null);
        privacyPolicy.type				= SettingDef.SETTING_TYPE.BUTTON;
        privacyPolicy.btnAction			= AppSettings.kPRIVACY_POLICY;
        privacyPolicy.btnColor			= this.appDelegate.getContext().getResources().getColor(R.color.CNT_GREY);


        // Final order: last sync, usage, version, build, privacy policy, then About when
        // UsesAboutPage is set, then logout.
        Vector<SettingDef> aboutThisAppItems = new Vector<SettingDef>();
        aboutThisAppItems.add(lastSync);
        aboutThisAppItems.add(usage);
        aboutThisAppItems.add(appVersion);
        aboutThisAppItems.add(build);
        aboutThisAppItems.add(privacyPolicy);

        SettingDef aboutThisApp = new SettingDef(this.appDelegate.getContext().getString(R.string.ABOUT_THIS_APP), null, aboutThisAppItems);

        if(Utils.getConfigStringValue(this.appDelegate.getContext(), "UsesAboutPage")){
            SettingDef about = 					new SettingDef(this.appDelegate.getContext().getString(R.string.ABOUT), null, null);
            about.type						= SettingDef.SETTING_TYPE.BUTTON;
            about.btnAction					= AppSettings.kABOUT;
            about.btnColor					= this.appDelegate.getContext().getResources().getColor(R.color.kCOLOR_VAL_RED);
            aboutThisAppItems.add(about);
        }


        {
            // Logout is always added, after any About button.
            SettingDef logout = 				new SettingDef(this.appDelegate.getContext().getString(R.string.LOGOUT), null, null);
            logout.type						= SettingDef.SETTING_TYPE.BUTTON;
            logout.btnAction				= AppSettings.kLOGOUT;
            logout.btnColor					= this.appDelegate.getContext().getResources().getColor(R.color.kCOLOR_VAL_RED);

            aboutThisAppItems.add(logout);
        }




        // With MinimalSettings on and every Uses flag off, this group holds remember me, sync
        // before sign out, only sync over wifi and pull down to sync.
        Vector<SettingDef> personalSettingsItems = new Vector<SettingDef>();
        personalSettingsItems.add(rememberMe);
        if(!minimalSettings){
            personalSettingsItems.add(syncOnLaunch);
        }
        personalSettingsItems.add(syncBeforeSignOut);

        if(Utils.getConfigStringValue(this.appDelegate.getContext(), "UsesAutoSync")){
            personalSettingsItems.add(autoSync);
        }

        if(Utils.getConfigStringValue(this.appDelegate.getContext(), "UsesAutoSyncNew")){
            personalSettingsItems.add(autoSyncUp);
            personalSettingsItems.add(autoSyncDown);
        }

        personalSettingsItems.add(onlySyncOverWifi);
        personalSettingsItems.add(enablePullDownToSync);
        // When onboarding is used, replay welcome is the last personal entry.
        if(Utils.getConfigStringValue(this.appDelegate.getContext(), "UsesOnBoarding")){
            personalSettingsItems.add(replayWelcome);
        }

        SettingDef personalSettings = 		new SettingDef(this.appDelegate.getContext().getString(R.string.PERSONAL_SETTINGS), null, personalSettingsItems);

        // Personal settings are always the first group.
        this._itemsList.add(personalSettings);

        if(!minimalSettings){
            Map contentItems = new HashMap();
            // Keyed by class name, so only the first provider of each class with non-null settings
            // contributes, and only the first SettingDef of its list; an empty list throws
            // IndexOutOfBoundsException. The "YES" value only marks the key as seen.
            for(ContentProvider cp: this.appDelegate.getContentProviders()){
                if(cp.settings() != null && contentItems.get(cp.getClass().toString()) == null){
                    this._itemsList.add(cp.settings().get(0));
                    contentItems.put(cp.getClass().toString(), "YES");
                }
            }
        }

        // About this app is always the last group.
        this._itemsList.add(aboutThisApp);
    }



    public Vector<SettingDef> items(){
        // Returns the internal Vector itself, so changes a caller makes show up in later calls.
        return this._itemsList;
    }
}
