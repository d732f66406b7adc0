/*
 * Provides the dashboard feature to the app and syncs it in two jobs. loadSummaries rebuilds this
 * type's item summaries from the dashboard IDs the app delegate holds. loadContentForSummaries
 * then fetches dashboards one at a time: each AsyncTaskGetDashboard result is stored or removed,
 * then the next fetch starts until no summary is left. Dashboards live in their own database,
 * opened lazily by dbSession(). The cached list behind dashboards() is cleared whenever that
 * content changes.
 */
package com.brirotor.dashboard.delegate;

import android.database.sqlite.SQLiteDatabase;

import com.brirotor.dashboard.R;
import com.brirotor.dashboard.constants.DashboardConstants;
import com.brirotor.dashboard.fragment.PagedView;
import com.brirotor.dashboard.model.base.DaoMaster;
import com.brirotor.dashboard.model.base.DaoSession;
import com.brirotor.dashboard.model.base.Dashboard;
import com.brirotor.dashboard.model.migration.DashboardUpdateHelper;
import com.brirotor.dashboard.service.AsyncTaskGetDashboard;
import com.brirotor.dashboard.service.listener.IAsyncTaskGetDashboardListener;
import com.brirotor.mkmapp.model.AppProvider;
import com.brirotor.mkmapp.model.menu.MenuItem;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.service.WebServiceUtils;
import com.brirotor.mkmbase.sync.SyncCount;
import com.brirotor.mkmbase.sync.SyncDelegate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DashboardDelegate extends AppProvider implements IAsyncTaskGetDashboardListener {

    private SQLiteDatabase db;
    private DaoMaster daoMaster;
    private DaoSession daoSession;

    /**
     * Built lazily by dashboards(). loadSummaries and each fetched dashboard reset it to null so it
     * is rebuilt.
     */
    List<Dashboard> dashboards;
    /**
     * Set when content loading starts: _numToGet from the count of unready summaries, _progress
     * raised once per fetch started.
     */
    int _numToGet;
    int _progress;

    @Override
    public int icon() {
        return R.drawable.icon_dashboard;
    }

    @Override
    public Class<?> xibClass() {
        return PagedView.class;
    }

    @Override
    public List<ItemSummary> items() {
        // Only content-ready summaries are returned, so dashboards() lists downloaded dashboards
        // only.
        return ItemSummary.selectContentReadyItems(type());
    }

    @Override
    public boolean isFunction() {
        return true;
    }

    @Override
    public String titleIdentifier() {
        return "Dashboard";
    }

    @Override
    public String titleIdentifierPlural() {
        return "Dashboard";
    }

    @Override
    public boolean wantsBottomBar() {
        return false;
    }

    @Override
    public int numberOfItemsToGet() {
        // Counts the summaries whose content has not been fetched yet.
        List<ItemSummary> items = ItemSummary.selectContentUnreadyItems(type());

        return items.size();
    }

    public List<Dashboard> dashboards() {
        // Built once per reset, one entry per ready summary, in the order items() returns them.
        if (dashboards == null) {
            dashboards = new ArrayList<Dashboard>();
            String userID = delegate.getModel().getUser().getUserID();

            for (ItemSummary summary : items()) {
                Dashboard dashboard = (Dashboard) Dashboard.selectById(dbSession(), summary.itemID(), userID);

                dashboards.add(dashboard);
            }
        }

        return dashboards;
    }

    @Override
    public void loadSummaries(SyncDelegate modelDelegate) {
        // After the base step, all of this user's stored dashboards and summaries of this type are
        // deleted, so every ID from getDashboardIDs is looked up against an emptied table.
        super.loadSummaries(modelDelegate);
        Dashboard.deleteAllForCurrentUser(dbSession());
        ItemSummary.deleteAllForCurrentUser(type());

        dashboards = null;
        // the shown pages follow the emptied list at once
        updateComplete();

        // Get the user ID
        String userID = delegate.getModel().getUser().getUserID();

        // Get the list of dashboards
        List<String> dashboards = delegate.getDashboardIDs();
        List<ItemSummary> newDashboards = new ArrayList<ItemSummary>();

        for (int i = 0; i < dashboards.size(); i++) {
            // Get the next dashboard
            String dashboardID = dashboards.get(i);

            // Look up this dashboard
            ItemSummary is = (ItemSummary) ItemSummary.selectById(dashboardID, userID, type());

            // Do we currently have this dashboard?
            if (is == null) {
                // Create a record
                is = (ItemSummary) ItemSummary.newInst();

                // Set fields
                is.setItemID(dashboardID);
                is.setItemType(type());
                is.setUserID(userID);
                // The loop index becomes the display index, which keeps the order the IDs arrive
                // in.
                is.setDisplayIndex(i);

                // Queue for saving
                newDashboards.add(is);
            }
        }

        // Summaries are saved through the app's main session, not the dashboard database.
        com.brirotor.mkmbase.model.base.DaoSession session = delegate.dbSession();
        session.getItemSummaryDao().updateInTx(newDashboards);

        modelDelegate.syncJobComplete(null);
    }

    @Override
    public void loadContentForSummaries(SyncDelegate modelDelegate) {
        // Counters are reset and the received count recorded before the base implementation takes
        // over.
        _numToGet = numberOfItemsToGet();
        _progress = 0;

        // Record the number of items received
        modelDelegate.addSyncCount(SyncCount.SyncCountType.RECEIVED,
                delegate.getModel().getUser().str(DashboardConstants.CSDASHBOARDS_V),
                getString(R.string.MSG_NUM_RECEIVED_OK));

        super.loadContentForSummaries(modelDelegate);
    }

    @Override
    public ItemSummary loadContentForNextSummary(SyncDelegate modelDelegate) {
        // A null summary ends the chain and reports the job complete through _syncCallback.
        ItemSummary summary = super.loadContentForNextSummary(modelDelegate);

        if (summary != null) {
            _progress++;

            // The result arrives in asyncTaskGetDashboardResult, which calls this method again, so
            // fetches run one after another rather than in parallel.
            new AsyncTaskGetDashboard(delegate.getContext(), this, summary,
                    delegate.getModel().getUser().getUserID()).execute();
        }
        else {
            this._syncCallback.syncJobComplete(null);
        }

        return summary;
    }

    @Override
    public List<String[]> syncJobs() {
        // The first string of each entry matches the name of one of this class's sync methods,
        // listed in the order the jobs run.
        List<String[]> jobs = new ArrayList<String[]>();
        jobs.add(new String[] {"loadSummaries", "syncing"});
        jobs.add(new String[] {"loadContentForSummaries", "fetching"});

        return jobs;
    }

    public DaoSession dbSession() {
        if (daoSession == null) {
            // The database file is named databaseName() + "-db", and getWritableDatabase creates
            // or upgrades it through the helper.
            DaoMaster.OpenHelper helper = new DashboardUpdateHelper(delegate.getContext(), databaseName() + "-db", null);

            db = helper.getWritableDatabase();
            daoMaster = new DaoMaster(db);

            // schema 3 databases under app versions before 6.0 get the upgrade run once more
            if (db.getVersion() == daoMaster.getSchemaVersion()
                    && daoMaster.getSchemaVersion() == 3
                    && delegate.appVersionNumber() < 6.0)
            {
                helper.onUpgrade(db, 1, 1);
            }

            daoSession = daoMaster.newSession();
        }

        return daoSession;
    }

    @Override
    public void asyncTaskGetDashboardResult(ItemSummary summary, int responseCode, String fileJson) {
        String jsonText;
        // A null body becomes empty text, so trim cannot fail, and empty text is rejected below.
        if (fileJson == null) {
            jsonText = "";
        }
        else {
            jsonText = fileJson.trim();
        }

        // On any non-OK response, the summary is removed from the main database along with any
        // stored dashboard, so the failed dashboard is dropped rather than kept stale.
        if (responseCode != WebServiceUtils.RESPONSE_OK) {
            // Do we have this dashboard stored?
            Dashboard dashboard = (Dashboard) Dashboard.selectById(dbSession(), summary.itemID(),
                    delegate.getModel().getUser().getUserID());

            // Delete this summary
            delegate.dbSession().getItemSummaryDao().delete(summary);

            // Was this dashboard stored?
            if (dashboard != null) {
                // Delete this dashboard
                dbSession().getDashboardDao().delete(dashboard);
            }
        }
        else {
            try {
                // An empty or literal "null" body is thrown as an exception and logged below,
                // leaving the summary unready.
                if ("null".equals(jsonText) || jsonText.length() == 0) {
                    throw new RuntimeException("responseCode:" + responseCode + " JSON=" + fileJson);
                }
                else {
                    // Malformed JSON also throws and is caught and logged the same way.
                    JSONObject json = new JSONObject(jsonText);

                    // Map to a dashboard object
                    Dashboard.mapInOrCreate(dbSession(), json, summary.itemID());

                    // Set the summary to downloaded
                    summary.setContentReady(true);
                    summary.update();
                    // Clearing the cache makes the next dashboards() call include the new
                    // dashboard.
                    dashboards = null;
                }
            }
            catch (Exception e) {
                AppEvent.log("Exception", type(), null, true, AppEvent.APP, e);
            }

            // Runs for every OK response, whether mapping succeeded or failed.
            updateComplete();
        }

        // Load the next summary
        loadContentForNextSummary(_syncCallback);
    }


    @Override
    public MenuItem navigation(MenuItem parentMenuItem) {
        return null;
    }
}
