/*
 * Builds the app's left menu and toolbar from the registered content providers, turns a menu
 * selection into a content fragment shown in MainActivity, and handles login and logout, switch
 * settings, the last-sync label, shibb login-button data and a daily outbox alarm. The cached
 * _leftMenuItems and _toolbarItems are built lazily from contentProviders and dropped on
 * onLoggedIn or invalidateLeftMenuItems, so later calls rebuild them. menuItemSelected drives
 * display: it may rebuild the left menu through refreshLeftMenu, which reads leftMenuItems, and
 * then installs a fragment chosen by the item's provider. menuItemForProvider and
 * selectInitialMenuItem search the same cached tree.
 */
package com.brirotor.mkmapp.delegate;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.brirotor.mkmapp.R;
import com.brirotor.mkmapp.activity.MainActivity;
import com.brirotor.mkmapp.model.AppProvider;
import com.brirotor.mkmapp.model.AppProviderGroup;
import com.brirotor.mkmapp.model.LoginProvider;
import com.brirotor.mkmapp.model.menu.MenuItem;
import com.brirotor.mkmapp.receiver.AlarmReceiver;
import com.brirotor.mkmbase.activity.MKMBaseFragmentActivity;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.fragment.ContentFragment;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.ContentProvider;
import com.brirotor.mkmbase.model.SettingDef;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MKMAppDelegate extends Delegate {
    /**
     * Raw JSON from the last parseShibbProviders that parsed; onLoggedIn stores it as the
     * "shibbData" preference of the logged-in user.
     */
    private String _shibbData;
    private boolean _shibbHideUsernamePassword;
    private Vector<LoginProvider> _shibbProviders;
    private static int _ID_OUTBOX_NOTIF;
    /**
     * Static, so shared by all instances; each setActivity call with a non-null activity replaces
     * both this and _alarmMgr.
     */
    private static PendingIntent _alarmIntent;
    private static AlarmManager _alarmMgr;

    //=============================================================================================
    // UI Related

    public int productColor(String productName) {
        return getContext().getResources().getColor(0);
    }

    public Drawable productImage() {
        return ContextCompat.getDrawable(getContext(), R.drawable.ic_launcher);
    }

    public Drawable productLogo() {
        return getContext().getResources().getDrawable (R.drawable.ic_launcher);
    }

    @Override
    public void noConnectionError() {
        // The one button has an empty listener; AlertDialog closes itself on a button click, so it
        // only dismisses.
        new AlertDialog.Builder(getActivity())
                .setTitle(getContext().getString(R.string.CONNECTION_LOST))
                .setMessage(getContext().getString(R.string.NO_CONNECTION))
                .setPositiveButton(getContext().getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    @Override
    public void noWifiError() {
        // The builder needs an activity context, so with none attached no dialog is shown.
        if (getActivity() == null) return;
        // The message is SYNC_ON_WIFI_ERR with the ONLY_SYNC_OVER_WIFI text put into its format
        // placeholder.
        new AlertDialog.Builder(getActivity())
                .setTitle(getContext().getString(R.string.CONNECTION_LOST))
                .setMessage(String.format(getContext().getString(R.string.SYNC_ON_WIFI_ERR),getContext().getString(R.string.ONLY_SYNC_OVER_WIFI)))
                .setPositiveButton(getContext().getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();        
    }

    //=============================================================================================
    // Login/Logut related
    
    @Override
    public void onLoggedIn() {
        super.onLoggedIn();
        // Dropping both caches makes leftMenuItems and toolbarItems rebuild on next use with the
        // new user's labels and providers.
        _leftMenuItems = null;
        _toolbarItems = null;
        if (Utils.getConfigStringValue(getContext(), "UsesShibb")) {
            // _shibbData is set only by a parseShibbProviders call whose payload parsed, so
            // without one nothing is saved.
            if(_shibbData !=null){
                Utils.saveUserPreference("shibbData", _shibbData, getModel().getUser().getUserID());
            }
        }
    }

    @Override
    public void onLoggedOut() {
        // The service root, and under UsesShibb the location, are read before super.onLoggedOut()
        // and written back after, so they keep their pre-logout values whatever the base call does
        // to the keychain.
        String location = Utils.retrieveFromKeychain("key_serviceRoot");
        if (Utils.getConfigStringValue(getContext(), "UsesShibb")) {
            String shibbLocation = Utils.retrieveFromKeychain("key_location");
            super.onLoggedOut();
            Utils.saveToKeychain("key_location",shibbLocation);
        }else {
            super.onLoggedOut();
        }
        Utils.saveToKeychain("key_serviceRoot",location);
    }

    //=============================================================================================
    // Fragment Transitions
    public void selectInitialMenuItem(MainActivity main, String intentType, String intentSubType) {
        // Sections are walked in order (modules, in, ePAD, outbox, completed); in each, a child
        // whose type ID equals intentType is tried first when intentSubType is non-empty, then the
        // first CONTEXT_IN child of an in section. As both checks run per section, a type match in
        // a later section is reached only if the in section has no CONTEXT_IN child.
        for (MenuItem menuItem:leftMenuItems()) {
            if (intentSubType != null && intentSubType.length() > 0) {
                for (MenuItem menuItemSub: menuItem.getItems()) {
                    String typeId = menuItemSub.getTypeID();
                    if (typeId != null && typeId.equals(intentType)) {
                        this.menuItemSelected(menuItemSub,main);
                        return;
                    }
                }
            }
            if (menuItem.context == ContentContext.CONTEXT.CONTEXT_IN) {
                for (MenuItem menuItemSub: menuItem.getItems()) {
                    if (menuItemSub.context == ContentContext.CONTEXT.CONTEXT_IN) {
                        this.menuItemSelected(menuItemSub,main);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Overload chain: the current activity stands in for main, then forceReload defaults to false,
     * then refreshSubs to false.
     */
    public void menuItemSelected(MenuItem item) {menuItemSelected(item, (MainActivity)getActivity());}
    public void menuItemSelected(MenuItem item, MainActivity main) {
        menuItemSelected(item, main, false);
    }
    protected void menuItemSelected(MenuItem item, MainActivity main, boolean forceReload) {
        menuItemSelected(item, main, forceReload, false);
    }

    protected void menuItemSelected(MenuItem item, MainActivity main, boolean forceReload, boolean refreshSubs) {
        ContentProvider provider;
        // An item with no link must return an empty string, not null; a link is opened through the
        // current activity and nothing else changes.
        if (item.getDestinationUrl().length() > 0) {
            MainActivity activity = (MainActivity)getActivity();
            activity.OpenDestinationUrl(item.getDestinationUrl());
            return;
        }
        // The item shown now is stored on the new item before main.setItem replaces it below.
        if (item.getProvider().returnsToPrevious()) {
            if(getActivity() instanceof  MainActivity){
                MainActivity activity = (MainActivity) getActivity();
                item.setLastMenuItem(activity.getItem());
            }
        }
        // Leaving a different group that has a selection clears its value object (without the
        // completion callback) and its selection; reselecting the same group keeps its selection.
        if (main != null && main.getItem() != null) {
            AppProvider p = (AppProvider)main.getItem().getProvider();
            if ((p!=null) && (p instanceof AppProviderGroup) && (p!=item.getProvider())) {
                if(((AppProviderGroup)p).getSelectedProvider() != null)
                {
                    p.setValueObject(null, false);
                    ((AppProviderGroup)p).setSelectedProvider(null);
                }
            }
        }
        // The refreshSubs flag becomes refreshLeftMenu's forceRefresh, so the menu is rebuilt
        // before the new fragment is installed.
        refreshLeftMenu(item.getProvider(), main, refreshSubs);

        ContentProvider contentProvider = item.getProvider();
        provider = contentProvider;
        // A group with a selected provider that has a summary shows the selected provider's
        // fragment and marks the left menu submitted when the summary is submitted or completed;
        // otherwise the group itself is shown.
        if (contentProvider instanceof AppProviderGroup) {
            ContentProvider sel = ((AppProviderGroup)contentProvider).getSelectedProvider();
            if (sel != null) {
                ItemSummary itemSummary = sel.valueObjectSummary();
                if (itemSummary != null) {
                    main.getMenuLeft().setSubmittedMode(itemSummary.isSubmitted() || itemSummary.isCompleted());
                    provider = sel;
                }
            }
        }
        // The class must be a ContentFragment subclass with an accessible no-argument constructor;
        // if instantiation fails the trace is printed and the current content and item stay as
        // they were.
        Class<?> c = provider.xibClass();
        ContentFragment fragment;
        try {
            fragment = (ContentFragment)c.newInstance();

            fragment.setContentProvider(provider);
            main.setContent(fragment);
            main.setItem(item);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void refreshLeftMenu(AppProvider p, MainActivity main) {
        refreshLeftMenu(p, main, false);
    }

    public void refreshLeftMenu(AppProvider p, MainActivity main, boolean forceRefresh) {
        // Navigation mode replaces the menu with the provider's navigation tree flattened;
        // otherwise the normal menu is reloaded only when the provider asks for it or forceRefresh
        // is set, and left untouched when neither holds.
        if (p.navigationMode()) {
            MenuItem navRoot = p.navigation(null);
            List<MenuItem> navMenuItems = navRoot.getItemsAsFlatList();
            main.getMenuLeft().load(navMenuItems, true);
            main.getMenuLeft().setNavigationMode(true);
        }else if (p.refreshesMenu() || forceRefresh) {
            main.getMenuLeft().load(leftMenuItems(),false);
            main.getMenuLeft().setNavigationMode(false);
        }
    }

    /**
     * Returns the first item, in pre-order over all sections, whose provider equals the given one
     * or whose group's selected provider equals it; null when none matches.
     */
    public MenuItem menuItemForProvider(ContentProvider provider) {
        List<MenuItem> items = leftMenuItems();
        List<MenuItem> flat = new ArrayList<MenuItem>();
        for (MenuItem item : items) {
            _allMenuItems(item,flat);
        }
        for (MenuItem mi: flat) {
            if (mi.getProvider() != null
                    && (mi.getProvider().equals(provider)
                    || (((mi.getProvider() instanceof AppProviderGroup)
                    && ((AppProviderGroup)mi.getProvider()).getSelectedProvider() != null)
                    && ((AppProviderGroup)mi.getProvider()).getSelectedProvider().equals(provider))))
            {
                return mi;
            }
        }
        return null;
    }

    /**
     * Pre-order: a parent is added before its children, so parents win in menuItemForProvider.
     */
    private void _allMenuItems(MenuItem item, List<MenuItem> flat) {
        flat.add(item);
        for (MenuItem i:item.getItems()) {
            _allMenuItems(i,flat);
        }
    }
    public void clearDownMainView() {clearDownMainView(true);}
    /**
     * A group clears down its selected provider; any other provider has its value object set to
     * null, with completeCallBack passed on in both cases.
     */
    public void clearDownMainView(boolean completeCallBack) {
        if(getActivity() instanceof  MainActivity){
            MainActivity activity = (MainActivity) getActivity();
            ContentProvider provider = activity.getItem().getProvider();
            if ((provider!=null) && (provider instanceof AppProviderGroup)) {
                ((AppProviderGroup)provider).clearDownSelectedProvider(completeCallBack);
            } else {
                provider.setValueObject(null, completeCallBack);
            }
        }
    }

    /**
     * Needs a MainActivity with a current item; that item's provider is cleared.
     */
    public void clearMainContent() {
        MainActivity activity = (MainActivity)getActivity();
         activity.getItem().getProvider().clear();
    }

    @Override
    public void contentProviderDidReloadView(boolean create) {
        super.contentProviderDidReloadView(create);
    }

    @Override
    public void contentProviderDidReloadView(boolean itemDetail, boolean forceReload) {
        // Without an activity there is nothing to redraw.
        MainActivity activity = (MainActivity)getActivity();
        if(activity == null)
            return;
        MenuItem item = activity.getItem();
        activity.setUpActionState(itemDetail);
        // Reselecting the current item rebuilds its fragment; refreshSubs stays false, so the left
        // menu reloads only in navigation mode or when the provider refreshes the menu.
        this.menuItemSelected(item, activity, true);
    }

    //=============================================================================================
    // Menu structure methods

    private List<MenuItem> _leftMenuItems;
    /**
     * Built once and cached; returns null while contentProviders is null and no list was built.
     */
    public List<MenuItem> leftMenuItems(){
        if (_leftMenuItems == null && contentProviders != null) {
            _leftMenuItems = new ArrayList<MenuItem>();

            Vector<MenuItem> IN = new Vector<>();
            Vector<MenuItem> SENT = new Vector<>();
            Vector<MenuItem> MODULES = new Vector<>();
            MenuItem favouritesItem = null;
            MenuItem draftsItem = null;
            MenuItem archiveItem = null;
            MenuItem outbox = null;

            // Each provider matches at most one context; favourites, archive, drafts and outbox
            // take only the first provider of their context.
            for (ContentProvider provider : contentProviders) {
                AppProvider contentProvider = (AppProvider) provider;
                if (contentProvider.context == ContentContext.CONTEXT.CONTEXT_FAVOURITES && favouritesItem == null) {
                    favouritesItem = new MenuItem(getModel().getUser().str("Favourites"));
                    favouritesItem.context = ContentContext.CONTEXT.CONTEXT_FAVOURITES;
                    favouritesItem.setProvider(contentProvider);
                    favouritesItem.setTarget(this, "menuItemSelected");
                }
                if (contentProvider.context == ContentContext.CONTEXT.CONTEXT_ARCHIVED && archiveItem == null) {
                    archiveItem = new MenuItem(getModel().getUser().str("Archive"));
                    archiveItem.context = ContentContext.CONTEXT.CONTEXT_ARCHIVED;
                    archiveItem.setProvider(contentProvider);
                    archiveItem.setTarget(this, "menuItemSelected");
                }
                if (contentProvider.context == ContentContext.CONTEXT.CONTEXT_DRAFT && draftsItem == null) {
                    draftsItem = new MenuItem(getModel().getUser().str("Drafts"));
                    draftsItem.context = ContentContext.CONTEXT.CONTEXT_DRAFT;
                    draftsItem.setProvider(contentProvider);
                    draftsItem.setTarget(this, "menuItemSelected");
                }
                // subMenus fills the item's children; they are then also appended to IN right
                // after their parent, so the section lists them at the same level.
                if (contentProvider.context == ContentContext.CONTEXT.CONTEXT_IN) {
                    MenuItem item = new MenuItem();
                    item.context = ContentContext.CONTEXT.CONTEXT_IN;
                    item.setProvider((AppProvider)contentProvider);
                    item.setTarget(this, "menuItemSelected");
                    IN.add(item);
                    ((AppProvider)contentProvider).subMenus(item);
                    IN.addAll(item.getItems());
                }
                if (contentProvider.context == ContentContext.CONTEXT.CONTEXT_SENT) {
                    MenuItem item = new MenuItem();
                    item.context = ContentContext.CONTEXT.CONTEXT_SENT;
                    item.setProvider((AppProvider)contentProvider);
                    item.setTarget(this, "menuItemSelected");
                    SENT.add(item);
                    ((AppProvider)contentProvider).subMenus(item);
                    SENT.addAll(item.getItems());
                }
                // Module providers appear only if isFunction() is true.
                if (contentProvider.context == ContentContext.CONTEXT.CONTEXT_MODULE && contentProvider.isFunction()) {
                    MenuItem mi = new MenuItem();
                    mi.context = ContentContext.CONTEXT.CONTEXT_MODULE;
                    mi.setProvider((AppProvider)contentProvider);
                    mi.setTarget(this, "menuItemSelected");
                    MODULES.add(mi);
                }
                if (contentProvider.context ==  ContentContext.CONTEXT.CONTEXT_OUT && outbox == null) {
                    outbox = new MenuItem(getModel().getUser().str("Outbox"));
                    outbox.context = ContentContext.CONTEXT.CONTEXT_OUT;
                    outbox.setProvider(contentProvider);
                    outbox.setTarget(this, "menuItemSelected");
                }
            }
            // Sections are added in this order: modules, in (favourites, drafts when present, then
            // in items), ePAD link, ready to send, completed (archive then sent items).
            if (MODULES.size() > 0) {
                MenuItem item = new MenuItem();
                item.context = ContentContext.CONTEXT.CONTEXT_MODULE;
                item.getItems().addAll(MODULES);
                _leftMenuItems.add(item);
            }
            if (IN.size() > 0) {
                MenuItem item = new MenuItem();
                item.context = ContentContext.CONTEXT.CONTEXT_IN;
                item.getItems().add(favouritesItem);
                if(draftsItem !=null)
                    item.getItems().add(draftsItem);
                item.getItems().addAll(IN);
                _leftMenuItems.add(item);
            }
            // add ePAD link if preference set
            String epadUrl = Utils.retrieveUserPreference("epadUrl",Delegate.inst().getModel().getUser().getUserID());
            // With a stored base B, token T and device ID D, the link becomes
            // B?authToken=T&deviceId=D.
            if (epadUrl != null && epadUrl.length() > 0 && epadUrl!="epadUrl") {
                String deviceID = Delegate.inst().phoneID();
                epadUrl = epadUrl.concat("?authToken="+ Delegate.inst().getModel().token);
                epadUrl = epadUrl.concat("&deviceId="+ deviceID);
                MenuItem item = new MenuItem(getModel().getUser().str("ePAD"));
                item.context = ContentContext.CONTEXT.CONTEXT_LINK;
                MenuItem linkItem = new MenuItem();
                linkItem.setLabel("Open ePAD");
                linkItem.setDestinationUrl(epadUrl);
                item.getItems().add(linkItem);
                _leftMenuItems.add(item);
            }
            if (outbox != null) {
                MenuItem item = new MenuItem(getModel().getUser().str("READY TO SEND"));
                item.context = ContentContext.CONTEXT.CONTEXT_OUT;
                item.getItems().add(outbox);
                _leftMenuItems.add(item);
            }
            if (SENT.size() > 0) {
                MenuItem item = new MenuItem(getModel().getUser().str("COMPLETED"));
                item.context = ContentContext.CONTEXT.CONTEXT_SENT;
                item.getItems().add(archiveItem);
                item.getItems().addAll(SENT);
                _leftMenuItems.add(item);
            }
        }
        return _leftMenuItems;
    }
    public void invalidateLeftMenuItems() {
        // Forces the next leftMenuItems call to rebuild from contentProviders.
        _leftMenuItems = null;
    };

    public int menuIndentationDelta() {
        return 6;
    }

    private List<MenuItem> _toolbarItems;
    /**
     * One item per function provider, in contentProviders order; cached until onLoggedIn clears
     * it.
     */
    public List<MenuItem> toolbarItems() {
        if (_toolbarItems == null) {
            _toolbarItems = new ArrayList<MenuItem>();
            MenuItem funcItem = null;
            for (ContentProvider provider: contentProviders) {
                AppProvider contentProvider = (AppProvider)provider;
                if (contentProvider.isFunction()) {
                    if (funcItem == null) {
                        funcItem = new MenuItem(getModel().getUser().str("FUNCTIONS"));
                    }
                    MenuItem item = new MenuItem();
                    item.setProvider(contentProvider);
                    item.setTarget(this, "menuItemSelected");
                    _toolbarItems.add(item);
                }
            }
        }
        return _toolbarItems;
    }

    //=============================================================================================
    // Settings related
    public void onSetting(MenuItem menuItem) {
        // Only SWITCH settings are handled; other types do nothing.
        SettingDef def = menuItem.getSettingDef();
        String userId = getModel().getUser().getUserID();
        if ( def.type== SettingDef.SETTING_TYPE.SWITCH) {
            String val = Utils.retrieveUserPreference(def.keyName, userId);
            String newVal = "NO";
            // A stored "NO", or a value equal to the key name, becomes "YES"; any other value,
            // such as "YES", becomes "NO".
            boolean ck = (val.equals(def.keyName) || val.equals("NO"));
            newVal = (ck) ? "YES" : "NO";
            Utils.saveUserPreference(def.keyName, newVal,userId);
            Map<String,Object> object = new HashMap<>();
            object.put(def.keyName,newVal);
            // Listeners get "ntf_settingChanged" with a map from the key name to the new value.
            Delegate.inst().getActivity().updateComplete("ntf_settingChanged", object);
        }
    }
    //=============================================================================================
    // SYNC related
    private boolean syncOnInitial;
    public boolean isSyncOnInitial() {
        return syncOnInitial;
    }
    public void setSyncOnInitial(boolean syncOnInitial) {
        this.syncOnInitial = syncOnInitial;
    }
    /**
     * Returns the latest last-synced date among providers that have a mailbox, formatted, or the
     * NEVER string if none has a date.
     */
    public String lastSync(){
        Date lastSync = null;
        for(ContentProvider cProvider : getContentProviders()){
            if(cProvider.getMailbox() != null){
                Date _lastSynced = (Date)cProvider.getMailbox().getLastSynced();
                // The first mailbox seen sets lastSync even if its date is null; after that a
                // non-null later date replaces it, so of two dates the later one is kept.
                if(lastSync ==null || _lastSynced !=null && lastSync.compareTo(_lastSynced) < 0) {
                    lastSync = _lastSynced;
                }
            }
        }
        if(lastSync !=null) {
            // The pattern gives a two-digit day, full month name, four-digit year and 24-hour
            // time.
            return Utils.formatterWithFormat("dd MMMM yyyy, HH:mm").format(lastSync);
        }
        return Delegate.inst().getContext().getString(R.string.NEVER);
    }

    //=============================================================================================
    // Shibb related

    public void parseShibbProviders(String payload) {
        // Invalid JSON prints the trace and returns, leaving the earlier payload, flag and
        // providers as they were.
        JSONObject _shibbProvidersTemplate = null;
        try {
            _shibbProvidersTemplate = new JSONObject(payload);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        _shibbData = payload;
        _shibbHideUsernamePassword = Utils.booleanForKey("hideUsernamePassword",_shibbProvidersTemplate);
        JSONArray _shibbProviderJSONs = Utils.arrayForKey("loginButtons", _shibbProvidersTemplate);
        Vector<LoginProvider> _shibbProviderTemp = new Vector<>();
        // Each "loginButtons" entry becomes a LoginProvider; an entry that throws JSONException is
        // skipped and the rest are kept.
        for (int i = 0; i < _shibbProviderJSONs.length(); i++) {
            try {
                JSONObject provider = (JSONObject) _shibbProviderJSONs.get(i);
                LoginProvider provider_temp = new LoginProvider();
                provider_temp.buttonText = Utils.stringForKey("buttonText", provider);
                provider_temp.redirectUrl = Utils.stringForKey("redirectUrl", provider);
                provider_temp.buttonType = LoginProvider.fromType(Utils.intForKey("buttonType", provider));
                _shibbProviderTemp.add(provider_temp);
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
        // The list is replaced as a whole, not merged with earlier providers.
        _shibbProviders = _shibbProviderTemp;
    }

    public boolean is_shibbHideUsernamePassword() {
        return _shibbHideUsernamePassword;
    }

    public void set_shibbHideUsernamePassword(boolean _shibbHideUsernamePassword) {
        this._shibbHideUsernamePassword = _shibbHideUsernamePassword;
    }

    public Vector<LoginProvider> getShibbProviders() {
        return _shibbProviders;
    }

    //=============================================================================================
    // Alarm related
    @Override
    public void setActivity(MKMBaseFragmentActivity activity) {
        // With a null activity only the base call runs and no alarm is set.
        super.setActivity(activity);
        if(activity == null) return;
        _alarmMgr = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(activity, AlarmReceiver.class);
        intent.putExtra("alarmOutboxNotification", true);
        // FLAG_IMMUTABLE exists from API 23, so older versions get FLAG_UPDATE_CURRENT alone; the
        // request code is _ID_OUTBOX_NOTIF, which holds its default 0.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
            _alarmIntent = PendingIntent.getBroadcast(activity, _ID_OUTBOX_NOTIF, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else
            _alarmIntent = PendingIntent.getBroadcast(activity, _ID_OUTBOX_NOTIF, intent,PendingIntent.FLAG_UPDATE_CURRENT);
        // HOUR 9 with AM_PM 0 is 9 AM today; at 14:00 that is past, so it moves to 9 AM tomorrow,
        // while at 08:00 it stays today. The alarm then repeats daily, and reusing the same
        // PendingIntent makes AlarmManager replace any earlier alarm for it.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR, 9);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.AM_PM, 0); // AM
        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DATE, 1);
        }
        // Set the alarm to start at the calculated time of day
        _alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, _alarmIntent);
    }

    //=============================================================================================
    // Restart Activity
    @Override
    public void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);
        // After the base restore the app restarts at the class from getResetActivityClass() in a
        // fresh task, clearing the existing one.
        Intent intent = new Intent(getContext(), ((MKMAppDelegate)Delegate.inst()).getResetActivityClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getActivity().startActivity(intent);
        // The current activity is finished so only the restarted one remains.
        getActivity().finish();
    }
    //=============================================================================================
    // About text
    public String aboutText() {
        return "";
    }
    //==============================================================================================
    public Class<?> getResetActivityClass() {return null;};

    //=============================================================================================
    public static MenuItem intent_menuItem;

    //==============================================================================================
    public void returnTo(MenuItem item) {}
}
