/*
 * Stores a user's dashboard and its ordered report widgets as greenDAO entities, fills them from
 * server JSON and exposes them as a navigable MkmVO tree. mapInOrCreate finds the dashboard by
 * dashboardID and the current user's ID, or inserts a blank row so it has a database id. It then
 * overwrites audienceType and maps each widget JSON, using the widget's array position as its
 * display index, before batch-updating the widgets and updating the dashboard. The widget list is
 * loaded lazily from the session and cached until reset, and expandedReportWidgetsList flattens
 * the widgets and their sorted targets into a second cache. Relation loading and delete, update
 * and refresh need a session set through __setDaoSession, and deletion removes children first.
 */
package com.brirotor.dashboard.model.base;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.MkmVO;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.utils.Utils;

import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.DaoException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity mapped to table "DASHBOARD".
 */
public class Dashboard extends MkmVO{

    /**
     * Database primary key, null until the row is inserted; the DAO then writes the generated row
     * id back here.
     */
    private Long id;
    /**
     * Server-side identifier; together with userID it is the lookup key in selectById, so each
     * user can hold their own copy of the same dashboardID.
     */
    private String dashboardID;
    private String userID;
    private Integer audienceType;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient DashboardDao myDao;

    /**
     * Cached result of the to-many query; null means not loaded yet, and resetReportWidgets and
     * deleteChildren set it back to null.
     */
    private List<ReportWidget> reportWidgets;

    public Dashboard() {
    }

    public Dashboard(Long id) {
        this.id = id;
    }

    public Dashboard(Long id, String dashboardID, String userID, Integer audienceType) {
        this.id = id;
        this.dashboardID = dashboardID;
        this.userID = userID;
        this.audienceType = audienceType;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // myDao follows the session, so passing null detaches the entity and delete, update and
        // refresh then throw DaoException.
        myDao = daoSession != null ? daoSession.getDashboardDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDashboardID() {
        return dashboardID;
    }

    public void setDashboardID(String dashboardID) {
        this.dashboardID = dashboardID;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public Integer getAudienceType() {
        return audienceType;
    }

    public void setAudienceType(Integer audienceType) {
        this.audienceType = audienceType;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public synchronized List<ReportWidget> getReportWidgets() {
        // Queries only on first access; later calls return the same list instance, so the in-place
        // sort in reportWidgetsList reorders this cached list.
        if (reportWidgets == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ReportWidgetDao targetDao = daoSession.getReportWidgetDao();
            // The widgets are found through this entity's database id, not through dashboardID.
            reportWidgets = targetDao._queryDashboard_ReportWidgets(id);
        }
        return reportWidgets;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetReportWidgets() {
        reportWidgets = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Inserts an empty row at once so the entity gets a database id, which child widgets need as
     * their parent key before any field is filled.
     */
    public static MkmVO newInst (AbstractDaoSession pdaoSession) {
        Dashboard newDashboard = new Dashboard();
        ((DaoSession) pdaoSession).getDashboardDao().insert(newDashboard);
        return newDashboard;
    }

    /**
     * Fields are overwritten on every call. Each widget is mapped with its array index as display
     * index, so the widget at position 1 gets displayIndex 1. If the reportWidgets key is absent,
     * stored widgets are left as they are. Stored widgets that the array no longer lists are not
     * removed.
     */
    public static MkmVO mapInOrCreate (AbstractDaoSession pdaoSession, JSONObject pJSONObject, String pDashboardID) {
        User theUser = Delegate.inst().getModel().getUser();
        Dashboard theDashboard = (Dashboard) Dashboard.selectById(pdaoSession, pDashboardID, theUser.getUserID());
        if (theDashboard == null) {
            theDashboard = (Dashboard) newInst(pdaoSession);
            // Set directly on the new entity because the insert stored these columns as null; the
            // final update writes them.
            theDashboard.dashboardID = pDashboardID;
            theDashboard.userID = theUser.getUserID();
        }
        theDashboard.audienceType = Utils.intForKey("audienceType", pJSONObject);
        JSONArray jreportWidgets = Utils.arrayForKey("reportWidgets", pJSONObject);
        if (jreportWidgets != null) {
            List<ReportWidget> theReportWidgets = new ArrayList<ReportWidget>();
            for (int i=0; i<jreportWidgets.length(); i++) {
                try {
                    // getId() is non-null here, because the dashboard was either loaded from the
                    // database or just inserted by newInst.
                    ReportWidget rw = (ReportWidget) ReportWidget.mapInOrCreate(pdaoSession, jreportWidgets.getJSONObject(i), theDashboard.getId(), i);
                    // setDashboard also copies the dashboard's id into the widget's
                    // drw_dashboardId and marks the relation resolved, so getDashboard returns
                    // this object without a query.
                    rw.setDashboard(theDashboard);
                    theReportWidgets.add(rw);
                }
                catch (JSONException je) {
                    // Only the unreadable entry is skipped; the remaining widgets are still mapped
                    // and updated.
                    je.printStackTrace();
                }
            }
            ((DaoSession) pdaoSession).getReportWidgetDao().updateInTx(theReportWidgets);
        }
        ((DaoSession) pdaoSession).getDashboardDao().update(theDashboard);
        return theDashboard;
    }

    /**
     * Returns the first row matching both dashboardID and userID, or null when there is none; any
     * further matches are ignored.
     */
    public static MkmVO selectById (AbstractDaoSession pdaoSession, String dashboardID, String userID) {
        DashboardDao dashboardDao = ((DaoSession) pdaoSession).getDashboardDao();
        List<Dashboard> dashes = dashboardDao
                .queryBuilder()
                .where(DashboardDao.Properties.DashboardID.eq(dashboardID),DashboardDao.Properties.UserID.eq(userID))
                .list();
        if (dashes.size() > 0 )
            return dashes.get(0);
        else
            return null;
    }

    /**
     * Deletes every dashboard of the current user after first deleting each one's widgets and
     * their targets, so no child rows stay behind.
     */
    public static void deleteAllForCurrentUser (DaoSession pdaoSession) {
        DashboardDao dashboardDao = pdaoSession.getDashboardDao();

        List<Dashboard> dashboards = dashboardDao
                .queryBuilder()
                .where(DashboardDao.Properties.UserID.eq(Delegate.inst().getModel().getUser().getUserID()))
                .list();

        for (Dashboard dash : dashboards){
             dash.deleteChildren(pdaoSession);
        }
        // All of the user's dashboards are removed in one transaction, after their children are
        // gone.
        dashboardDao.deleteInTx(dashboards);
    }

    /* MkmVO methods */
    @Override

    public String itemID() {
        	// Returns the server dashboardID, not the database id.
        	return dashboardID;
    }

    @Override
    public String itemLabel() {
        return "";
    }

    @Override
    public String itemType() {
        return "Dashboard";
    }

    @Override
    public List<MkmVO> itemChildren() {
        // The raw-type cast returns List<ReportWidget> as List<MkmVO>, which works because
        // ReportWidget extends MkmVO; the list is the cached relation list, sorted.
        return (List<MkmVO>) (List) reportWidgetsList();
    }

    @Override
    public List<MkmVO> navChildren() {
        return itemChildren();
    }

    @Override
    public boolean isNode() {
        return true;
    }

    /**
     * Cache for expandedReportWidgetsList. resetReportWidgets does not clear it, so call
     * resetExpandedReportWidgetsList separately after widgets or targets change.
     */
    List<MkmVO> expandedWidgetsList;

    public List<ReportWidget> reportWidgetsList() {
        List<ReportWidget> theReportWidgets = getReportWidgets();
        // Sorts the cached list in place and treats a null display index as 0; Collections.sort is
        // stable, so ties keep query order. Example: indices 2, null, 1 end up ordered null, 1, 2.
        Collections.sort(theReportWidgets, new Comparator<ReportWidget>() {
            @Override
            public int compare(ReportWidget lhs, ReportWidget rhs) {
                Integer lhsdi = (lhs.getDisplayIndex() == null)?0:lhs.getDisplayIndex();
                Integer rhsdi = (rhs.getDisplayIndex() == null)?0:rhs.getDisplayIndex();
                return lhsdi.compareTo(rhsdi);
            }
        });
        return theReportWidgets;
    }

    public void deleteChildren(DaoSession pdaoSession) {
        // Throws DaoException when the entity is detached, because getReportWidgets needs the
        // session.
        List<ReportWidget> rws = this.getReportWidgets();
        for (ReportWidget rw : rws) {
            rw.deleteChildren(pdaoSession);
        }
        // Widgets are deleted in one batch only after each widget has deleted its own targets.
        pdaoSession.getReportWidgetDao().deleteInTx(rws);
        // Clears the cache so a later getReportWidgets queries again instead of returning deleted
        // entities.
        this.resetReportWidgets();
    }

    public void resetExpandedReportWidgetsList () {
        expandedWidgetsList = null;
    }

    public List<MkmVO> expandedReportWidgetsList () {
        // Built once and then reused. Example: widget W0 with targets T0 and T1 and widget W1 with
        // no targets give [W0, T0, T1, W1].
        if (expandedWidgetsList == null) {
            expandedWidgetsList = new ArrayList<MkmVO>();
            List<ReportWidget> widgets = reportWidgetsList();
            for (ReportWidget widget : widgets) {
                expandedWidgetsList.add(widget);
                List<CompletionTarget> ctList = widget.targetsList();
                expandedWidgetsList.addAll(ctList);
            }
        }
        return expandedWidgetsList;
    }

}
