/*
 * Provides the timesheet module to the host app: it chooses which fragment and action menu to
 * show, lazily opens the module's local database and runs two sync jobs. loadSummaries starts a
 * placements download, and the result handler clears and rebuilds locations, activities, mentors
 * and placements for the current user. sendItems counts the entries to send, then sendNextItem and
 * the submit result handler call each other, submitting one entry at a time until none remain and
 * the job completes. The _numToSend and _progress counters feed the sending progress message.
 */
package com.brirotor.timesheet.delegate;

import android.database.sqlite.SQLiteDatabase;

import com.brirotor.mkmapp.model.AppProvider;
import com.brirotor.mkmapp.model.menu.MenuItem;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.model.base.MkmVO;
import com.brirotor.mkmbase.service.WebServiceUtils;
import com.brirotor.mkmbase.sync.SyncCount;
import com.brirotor.mkmbase.sync.SyncDelegate;
import com.brirotor.mkmbase.utils.Utils;
import com.brirotor.timesheet.R;
import com.brirotor.timesheet.constants.TimesheetConstants;
import com.brirotor.timesheet.fragment.ApprovalFragment;
import com.brirotor.timesheet.fragment.TimesheetFragment;
import com.brirotor.timesheet.fragment.TimesheetListFragment;
import com.brirotor.timesheet.model.base.Activity;
import com.brirotor.timesheet.model.base.DaoMaster;
import com.brirotor.timesheet.model.base.DaoSession;
import com.brirotor.timesheet.model.base.Location;
import com.brirotor.timesheet.model.base.Mentor;
import com.brirotor.timesheet.model.base.Placement;
import com.brirotor.timesheet.model.base.TimesheetEntry;
import com.brirotor.timesheet.model.base.UserPlacement;
import com.brirotor.timesheet.model.migration.TimesheetUpdateHelper;
import com.brirotor.timesheet.service.AsyncTaskGetPlacements;
import com.brirotor.timesheet.service.AsyncTaskSubmitTimesheetEntry;
import com.brirotor.timesheet.service.listener.IAsyncTaskGetPlacementsListener;
import com.brirotor.timesheet.service.listener.IAsyncTaskSubmitTimesheetEntryListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimesheetDelegate extends AppProvider implements IAsyncTaskGetPlacementsListener, IAsyncTaskSubmitTimesheetEntryListener {

    /**
     * Values for approvaleState; actionMenu hides the menu for ENTRIES and PLACEMENTS and shows it
     * for MENTORS.
     */
    public static int ENTRIES = 1;
    public static int PLACEMENTS = 2;
    public static int MENTORS = 3;
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private SQLiteDatabase db;
    private ContentContext contextObject;
    /**
     * _numToSend is fixed when sendItems starts and _progress counts submissions from then on,
     * giving the n/total progress text.
     */
    int _numToSend;
    int _progress;

    public int approvaleState;

    @Override
    public String name() {
        // The base name is replaced only when it equals the singular item type, and then the
        // user's timesheet label is formatted into the new-entry string.
        String name = super.name();
        if (name.equals(TimesheetConstants.TIMESHEET)) {
            name = String.format(delegate.getContext().getString(R.string.NEW_TIMESHEET_ENTRY),
                    delegate.getModel().getUser().str(TimesheetConstants.CSTIMESHEET_V));
        }
        return name;
    }

    @Override
    public int icon() {
        return R.drawable.timesheet_icon;
    }

    @Override
    public Class<?> xibClass() {

        // The approval context takes priority; otherwise an open entry shows its editor and no
        // open entry shows the list.
        if (contextObject != null && contextObject.getString(TimesheetConstants.kCONTEXT_APPROVAL).equals("YES")) {
            return ApprovalFragment.class;
        }
        if (currentTimesheet() != null) {
            return TimesheetFragment.class;
        }
        return TimesheetListFragment.class;
    }

    @Override
    public int actionMenu() {

        // With an entry open, the full menu appears only when a Location child is selected in a
        // mentor-approval context; every other open-entry case gets the empty menu.
        if (valueObject != null) {
            if (currentValueObjectChild != null && currentValueObjectChild instanceof Location) {
                if (contextObject != null && contextObject.getString(TimesheetConstants.kCONTEXT_APPROVAL_MENTOR).equals("YES")) {
                    return R.menu.timesheet_menu;
                }
            }
            return R.menu.timesheet_menu_none;
        }

        if (approvaleState == ENTRIES || approvaleState == PLACEMENTS) {
            return R.menu.timesheet_menu_none;
        }
         else if (approvaleState == MENTORS) {
            return R.menu.timesheet_menu;
        }

        return R.menu.timesheet_menu;
    }

    @Override
    public boolean isFunction() {
        // Reads the flag stored under the current user's ID; parseBoolean gives false for null or
        // for anything other than true, ignoring case.
        return Boolean.parseBoolean(Utils.retrieveUserPreference(TimesheetConstants.kTIMESHEETS_ENABLED, delegate.getModel().getUser().getUserID()));
    }

    @Override
    public boolean hasItems() {
        return items().size() > 0;
    }

    @Override
    public List<ItemSummary> items() {

        return ItemSummary.selectIncompleteAndUnsentItems(TimesheetConstants.TIMESHEET);
    }

    public TimesheetEntry currentTimesheet() {
        // Casts the shared value object, so this returns null when nothing is open.
        return (TimesheetEntry) valueObject;
    }

    @Override
    public MenuItem navigation(MenuItem menuItem) {
        return null;
    }

    public void setContextObject(ContentContext contextObject) {
        setContextObject(contextObject, true);
    }

    public ContentContext getContextObject() {
        return contextObject;
    }

    /**
     * Passing false for reloadView swaps the context without redrawing, while the one-argument
     * overload always reloads.
     */
    public void setContextObject(ContentContext contextObject, boolean reloadView) {
        this.contextObject = contextObject;
        if (delegate != null && reloadView) {
            delegate.contentProviderDidReloadView(true);
        }
    }

    @Override
    public MkmVO selectItemByID(String itemID) {
        return TimesheetEntry.selectById(dbSession(), itemID);
    }

    @Override
    public int numberOfNewItems() {
        return 0;
    }

    @Override
    public boolean hasNewItems() {
        return false;
    }

    @Override
    public int numberOfItemsToSend() {
        return ItemSummary.selectCompleteAndUnsentItemsToSubmit(type()).size();
    }

    @Override
    public void setValueObjectByItemSummary(ItemSummary itemSummary) {

        setValueObject((TimesheetEntry) TimesheetEntry.selectById(dbSession(), itemSummary.itemID()));
        // Resets any selected child, which actionMenu checks, so a newly opened entry starts with
        // no Location selected.
        currentValueObjectChild = null;
    }

    @Override
    public void setValueObject(MkmVO object) {

        // Sets the object through the two-argument base form, then always asks the host to reload
        // the view.
        super.setValueObject(object, false);

        delegate.contentProviderDidReloadView(true);
    }

    @Override
    public void loadSummaries(SyncDelegate syncCallback) {
        super.loadSummaries(syncCallback);

        // The placements download runs in the background, and its outcome arrives in
        // asyncTaskGetPlacementsResult, which completes the sync job.
        AsyncTaskGetPlacements asyncTaskGetPlacements = new AsyncTaskGetPlacements(delegate.getContext(), this, syncCallback, getString(R.string.FETCHING_DATA));
        asyncTaskGetPlacements.execute();
    }

    @Override
    public void sendItems(SyncDelegate syncCallback) {
        // Registers the SENT counter under TIMESHEETS before any submission, because the submit
        // result handler increments it through countFor.
        syncCallback.addSyncCount(SyncCount.SyncCountType.SENT, TimesheetConstants.TIMESHEETS,
                                             getString(R.string.MSG_NUM_SENT_OK));
         // Takes the total before the base class starts sending, so the denominator stays fixed
         // while items are marked submitted.
         _numToSend = numberOfItemsToSend();
        _progress = 0;
        super.sendItems(syncCallback);
    }

    @Override
    public ItemSummary sendNextItem(SyncDelegate syncCallback) {
        ItemSummary item = super.sendNextItem(syncCallback);
        // A null item means nothing is left to send, and the job completes with no error.
        if (item != null) {

            _progress++;
            // For the third of five entries the message ends with the label followed by 3/5.
            String msg = getString(R.string.SENDING) + " " + delegate.getModel().getUser().str(TimesheetConstants.CSTIMESHEETS_V) + ": " + _progress + "/" + _numToSend;
            TimesheetEntry timesheet = (TimesheetEntry) TimesheetEntry.selectById(dbSession(), item.itemID());
            try {

                AsyncTaskSubmitTimesheetEntry asyncTaskSubmitTimesheetEntry = new AsyncTaskSubmitTimesheetEntry(delegate.getContext(), this, item, timesheet, syncCallback, msg);

                asyncTaskSubmitTimesheetEntry.execute();

            } catch (Exception ex) {
                ex.printStackTrace();
                // If building or starting the task throws, the method calls itself to carry on
                // with the next pick instead of stopping the queue.
                sendNextItem(syncCallback);
            }
        } else {
            _syncCallback.syncJobComplete(null);
        }
        return item;
    }

    @Override
    public List<String[]> syncJobs() {
        // Each pair holds a method name of this class and a label, with syncing listed before
        // sending.
        List<String[]> syncJobs = new ArrayList<String[]>();
        syncJobs.add(new String[]{"loadSummaries", "syncing"});
        syncJobs.add(new String[]{"sendItems", "sending"});
        return syncJobs;
    }

    @Override
    public String titleIdentifier() {
        return TimesheetConstants.TIMESHEET;
    }

    @Override
    public String titleIdentifierPlural() {
        return TimesheetConstants.TIMESHEET;
    }

    @Override
    public boolean wantsBottomBar() {
        return true;
    }

    public DaoSession dbSession() {
        // Opens the database once per instance and caches the session, using databaseName() with
        // -db appended as the file name.
        if (daoSession == null) {
            DaoMaster.OpenHelper helper = new TimesheetUpdateHelper(delegate.getContext(), databaseName() + "-db", null);
            db = helper.getWritableDatabase();
            daoMaster = new DaoMaster(db);

            // When the stored version already equals the schema version, the helper's own upgrade
            // path does not run, so with schema 3 and an app version below 6.0 the 1-to-3 upgrade
            // is invoked here directly.
            if (db.getVersion() == daoMaster.getSchemaVersion()) {
                if (daoMaster.getSchemaVersion() == 3 && delegate.appVersionNumber() < 6.0) {
                    helper.onUpgrade(db, 1, 3);
                }
            }
            daoSession = daoMaster.newSession();
        }
        return daoSession;
    }

    @Override
    public void asyncTaskGetPlacementsResult(int result, String response) {
        // A null response becomes an empty string, which fails JSON parsing and reports the
        // placements error.
        response = (response == null ? "" : response.trim());
        if (result != WebServiceUtils.RESPONSE_OK) {
            _syncCallback.syncJobComplete(String.format(getString(R.string.GET_PLACEMENTS_ERROR), TimesheetConstants.TIMESHEETS));
        } else {
            try {

                // Clears the reference tables and the session cache before rebuilding, so records
                // dropped on the server also disappear locally; mentors go through
                // deleteSystemMentors rather than deleteAll.
                dbSession().getLocationDao().deleteAll();
                dbSession().getActivityDao().deleteAll();
                Mentor.deleteSystemMentors(dbSession());
                dbSession().getPlacementDao().deleteAll();
                dbSession().getPlacementLocationDao().deleteAll();
                dbSession().getPlacementActivityDao().deleteAll();
                dbSession().getPlacementMentorDao().deleteAll();
                dbSession().clear();

                String userId = delegate.getModel().getUser().getUserID();
                // A single UserPlacement row per user anchors every downloaded record, and one is
                // created with a random ID when it is missing.
                UserPlacement userPlacement = UserPlacement.selectForUser(dbSession(), userId);
                if (userPlacement == null) {
                    userPlacement = (UserPlacement) UserPlacement.newInst(dbSession());
                    userPlacement.setUserPlacementID(UUID.randomUUID().toString());
                    userPlacement.setUserID(delegate.getModel().getUser().getUserID());
                    userPlacement.update();
                }
                // On a JSONException the tables above stay cleared and the job completes with an error.
                JSONObject data = new JSONObject(response);

                // Each list is mapped into entities with mapInOrCreate, linked to the user's
                // placement and written in one transaction; locations and activities also receive
                // their list index.
                JSONArray locations = data.getJSONArray("locations");
                Location[] locationArray = new Location[locations.length()];
                for (int i = 0; i < locations.length(); i++) {
                    JSONObject location = locations.getJSONObject(i);
                    Location loc = (Location) Location.mapInOrCreate(dbSession(), location, i);
                    loc.setUserPlacement(userPlacement);
                    locationArray[i] = loc;
                }
                dbSession().getLocationDao().updateInTx(locationArray);

                JSONArray activityTypes = data.getJSONArray("activityTypes");
                Activity[] activityArray = new Activity[activityTypes.length()];
                for (int i = 0; i < activityTypes.length(); i++) {
                    JSONObject activity = activityTypes.getJSONObject(i);
                    Activity act = (Activity) Activity.mapInOrCreate(dbSession(), activity, i);
                    act.setUserPlacement(userPlacement);
                    activityArray[i] = act;
                }
                dbSession().getActivityDao().updateInTx(activityArray);

                JSONArray mentors = data.getJSONArray("mentors");
                Mentor[] mentorArray = new Mentor[mentors.length()];
                for (int i = 0; i < mentors.length(); i++) {
                    JSONObject mentor = mentors.getJSONObject(i);
                    Mentor men = (Mentor) Mentor.mapInOrCreate(dbSession(), mentor);
                    men.setUserPlacement(userPlacement);
                    mentorArray[i] = men;
                }
                dbSession().getMentorDao().updateInTx(mentorArray);

                // getJSONArray throws when a key is absent, so a response without placements
                // reaches the error path after locations, activities and mentors have already been
                // written.
                JSONArray placements = data.getJSONArray("placements");
                Placement[] placementArray = new Placement[placements.length()];
                for (int i = 0; i < placements.length(); i++) {
                    JSONObject placement = placements.getJSONObject(i);
                    Placement plc = (Placement) Placement.mapInOrCreate(dbSession(), placement);
                    plc.setUserPlacement(userPlacement);
                    placementArray[i] = plc;
                }
                dbSession().getPlacementDao().updateInTx(placementArray);


            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
                _syncCallback.syncJobComplete(String.format(getString(R.string.GET_PLACEMENTS_ERROR), TimesheetConstants.TIMESHEETS));
                return;
            }

            // updateComplete runs only after all four lists have been stored.
            updateComplete();
            _syncCallback.syncJobComplete(null);
        }
    }

    @Override
    public void asyncTaskSubmitTimesheetEntryResult(ItemSummary item, int result, String response) {
        // A failed submission is neither marked submitted nor counted, but the queue still moves
        // on to the next entry.
        if (result == WebServiceUtils.RESPONSE_OK) {
            item.setSubmitted(true);
            item.update();
            _syncCallback.countFor(TimesheetConstants.TIMESHEETS).increment(SyncCount.SyncCountType.SENT);
        }
        sendNextItem(_syncCallback);
    }

    @Override
    public boolean deleteItemByItemSummary(ItemSummary item) {

        // Deletes the entry first and then the summary through the base class; a missing entry
        // returns false and leaves the summary in place.
        TimesheetEntry entry = (TimesheetEntry) TimesheetEntry.selectById(dbSession(), item.itemID());
        if (entry == null) {
            return false;
        }

        entry.delete();

        return super.deleteItemByItemSummary(item);
    }


    /**
     * Adds each placement once per location, so this list lines up index for index with
     * getPlacementLocations; a placement with no locations is left out.
     */
    public List<Placement> getPlacements() {

        UserPlacement userPlacement = getUserPlacement();
        List<Placement> placementList = new ArrayList<>();
        if (userPlacement != null) {
            List<Placement> placements = userPlacement.getPlacements();
            for (Placement placement : placements) {
                List<Location> locations = placement.locationsList();
                for (Location location : locations) {
                    placementList.add(placement);
                }
            }
        }
        return placementList;
    }

    public List<Map<String, Location>> getPlacementLocations() {

        UserPlacement userPlacement = getUserPlacement();
        List<Map<String, Location>> placementList = new ArrayList<>();
        if (userPlacement != null) {
            List<Placement> placements = userPlacement.getPlacements();
            for (Placement placement : placements) {
                List<Location> locations = placement.locationsList();
                for (Location location : locations) {
                    // Each element is a one-entry map from placement ID to one location, so a
                    // placement with two locations yields two maps.
                    Map<String, Location> map = new HashMap<>();
                    map.put(placement.getPlacementID(), location);
                    placementList.add(map);
                }
            }
        }
        return placementList;
    }

    public UserPlacement getUserPlacement() {

        // Null when no placements download has yet created a row for the current user.
        UserPlacement userPlacement = UserPlacement.selectForUser(dbSession(), delegate.getModel().getUser().getUserID());

        return userPlacement;
    }
}
