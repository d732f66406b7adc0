/*
 * Stores one widget of a dashboard together with its completion targets, filling both from server
 * JSON. mapInOrCreate finds or inserts the widget by widgetId, current user and parent dashboard
 * id, then overwrites its fields and maps each target. It applies student-response completion
 * values to the targets by id and then batch-updates the targets and updates the widget. The
 * widget keeps a to-one link to its Dashboard, cached per foreign key, and a lazily loaded target
 * list that can be sorted. Relation loading and delete, update and refresh need a session set
 * through __setDaoSession.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportWidget extends MkmVO{

    private Long id;
    private String assessmentID;
    private String assessmentName;
    private Integer displayIndex;
    private Boolean encourageOverCompletion;
    private String groupID;
    private String groupName;
    private Integer highThreshold;
    private Integer lowThreshold;
    /**
     * Database id of the parent dashboard, passed in by mapInOrCreate and used as part of both
     * lookup keys.
     */
    private Long parentDashboardID;
    private String question;
    private String reportWidgetID;
    private Boolean useColourCoding;
    private String userID;
    private Integer widgetType;
    /**
     * Foreign key behind getDashboard; setDashboard keeps it in step with the dashboard object.
     */
    private Long drw_dashboardId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ReportWidgetDao myDao;

    private Dashboard dashboard;
    /**
     * Foreign key the cached dashboard was loaded for; it is compared with drw_dashboardId to
     * notice that the key has changed.
     */
    private Long dashboard__resolvedKey;

    /**
     * Cached target list; null means not loaded yet, and resetTargets and deleteChildren set it
     * back to null.
     */
    private List<CompletionTarget> targets;

    public ReportWidget() {
    }

    public ReportWidget(Long id) {
        this.id = id;
    }

    public ReportWidget(Long id, String assessmentID, String assessmentName, Integer displayIndex, Boolean encourageOverCompletion, String groupID, String groupName, Integer highThreshold, Integer lowThreshold, Long parentDashboardID, String question, String reportWidgetID, Boolean useColourCoding, String userID, Integer widgetType, Long drw_dashboardId) {
        this.id = id;
        this.assessmentID = assessmentID;
        this.assessmentName = assessmentName;
        this.displayIndex = displayIndex;
        this.encourageOverCompletion = encourageOverCompletion;
        this.groupID = groupID;
        this.groupName = groupName;
        this.highThreshold = highThreshold;
        this.lowThreshold = lowThreshold;
        this.parentDashboardID = parentDashboardID;
        this.question = question;
        this.reportWidgetID = reportWidgetID;
        this.useColourCoding = useColourCoding;
        this.userID = userID;
        this.widgetType = widgetType;
        this.drw_dashboardId = drw_dashboardId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getReportWidgetDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAssessmentID() {
        return assessmentID;
    }

    public void setAssessmentID(String assessmentID) {
        this.assessmentID = assessmentID;
    }

    public String getAssessmentName() {
        return assessmentName;
    }

    public void setAssessmentName(String assessmentName) {
        this.assessmentName = assessmentName;
    }

    public Integer getDisplayIndex() {
        return displayIndex;
    }

    public void setDisplayIndex(Integer displayIndex) {
        this.displayIndex = displayIndex;
    }

    public Boolean getEncourageOverCompletion() {
        return encourageOverCompletion;
    }

    public void setEncourageOverCompletion(Boolean encourageOverCompletion) {
        this.encourageOverCompletion = encourageOverCompletion;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Integer getHighThreshold() {
        return highThreshold;
    }

    public void setHighThreshold(Integer highThreshold) {
        this.highThreshold = highThreshold;
    }

    public Integer getLowThreshold() {
        return lowThreshold;
    }

    public void setLowThreshold(Integer lowThreshold) {
        this.lowThreshold = lowThreshold;
    }

    public Long getParentDashboardID() {
        return parentDashboardID;
    }

    public void setParentDashboardID(Long parentDashboardID) {
        this.parentDashboardID = parentDashboardID;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getReportWidgetID() {
        return reportWidgetID;
    }

    public void setReportWidgetID(String reportWidgetID) {
        this.reportWidgetID = reportWidgetID;
    }

    public Boolean getUseColourCoding() {
        return useColourCoding;
    }

    public void setUseColourCoding(Boolean useColourCoding) {
        this.useColourCoding = useColourCoding;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public Integer getWidgetType() {
        return widgetType;
    }

    public void setWidgetType(Integer widgetType) {
        this.widgetType = widgetType;
    }

    public Long getDrw_dashboardId() {
        return drw_dashboardId;
    }

    public void setDrw_dashboardId(Long drw_dashboardId) {
        this.drw_dashboardId = drw_dashboardId;
    }

    /** To-one relationship, resolved on first access. */
    public Dashboard getDashboard() {
        Long __key = this.drw_dashboardId;
        // Loads when the relation was never resolved or the key has changed. Example: resolved for
        // 5, then setDrw_dashboardId(7), so the next call loads dashboard 7.
        if (dashboard__resolvedKey == null || !dashboard__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DashboardDao targetDao = daoSession.getDashboardDao();
            Dashboard dashboardNew = targetDao.load(__key);
            dashboard = dashboardNew;
            dashboard__resolvedKey = __key;
        }
        return dashboard;
    }

    public void setDashboard(Dashboard dashboard) {
        this.dashboard = dashboard;
        // A null dashboard clears the foreign key too. Recording the resolved key lets
        // getDashboard return this object without a query.
        drw_dashboardId = dashboard == null ? null : dashboard.getId();
        dashboard__resolvedKey = drw_dashboardId;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public synchronized List<CompletionTarget> getTargets() {
        // Queries only on first access; targetsList sorts this same cached instance in place.
        if (targets == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            CompletionTargetDao targetDao = daoSession.getCompletionTargetDao();
            // Targets are found through this widget's database id.
            targets = targetDao._queryReportWidget_Targets(id);
        }
        return targets;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetTargets() {
        targets = null;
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
     * Inserts an empty row at once so the widget has a database id before its targets are mapped
     * against it.
     */
    public static MkmVO newInst (AbstractDaoSession pdaoSession) {
        ReportWidget newReportWidget = new ReportWidget();
        ((DaoSession) pdaoSession).getReportWidgetDao().insert(newReportWidget);
        return newReportWidget;
    }

    /**
     * The lookup key is widgetId, the current user's ID and parentDashboardId. The display index
     * is taken from the argument when it is non-null; a null leaves the stored index unchanged.
     * All other fields are overwritten on every call.
     */
    public static MkmVO mapInOrCreate (AbstractDaoSession pdaoSession, JSONObject pJSONObject, Long parentDashboardId, Integer pdisplayIndex) {
        User theUser = Delegate.inst().getModel().getUser();
        String widgetId = Utils.stringForKey("widgetId", pJSONObject);
        List<ReportWidget> rws = ((DaoSession) pdaoSession).getReportWidgetDao().queryBuilder()
                .where(ReportWidgetDao.Properties.ReportWidgetID.eq(widgetId), ReportWidgetDao.Properties.UserID.eq(theUser.getUserID()), ReportWidgetDao.Properties.ParentDashboardID.eq(parentDashboardId))
                .list();
        ReportWidget theReporWidget = rws.size() > 0 ? rws.get(0) : null;
        if (theReporWidget == null) {
            theReporWidget = (ReportWidget) newInst(pdaoSession);
            theReporWidget.reportWidgetID = widgetId;
            theReporWidget.parentDashboardID = parentDashboardId;
            theReporWidget.userID = theUser.getUserID();
        }
        if (pdisplayIndex != null){
            theReporWidget.displayIndex = pdisplayIndex;
            pdisplayIndex += 1;
        }
        // String concatenation stores the assessment id as text, so 42 becomes "42", and a null
        // from intForKey becomes "null".
        theReporWidget.assessmentID = "" + Utils.intForKey("assessmentId", pJSONObject);
        theReporWidget.assessmentName = Utils.stringForKey("assessmentName", pJSONObject);
        theReporWidget.encourageOverCompletion = Utils.booleanForKey("encourageOverCompletion", pJSONObject);
        theReporWidget.groupID = Utils.stringForKey("groupId", pJSONObject);
        theReporWidget.groupName = Utils.stringForKey("groupName", pJSONObject);
        theReporWidget.highThreshold = Utils.intForKey("highThreshold", pJSONObject);
        theReporWidget.lowThreshold = Utils.intForKey("lowThreshold", pJSONObject);
        theReporWidget.question = Utils.stringForKey("question", pJSONObject);
        theReporWidget.useColourCoding = Utils.booleanForKey("useColourCoding", pJSONObject);
        theReporWidget.widgetType = Utils.intForKey("widgetType", pJSONObject);

        JSONArray jCompletionTargets = Utils.arrayForKey("completionTargets", pJSONObject);
        JSONArray jStudentResponses = Utils.arrayForKey("studentResponses", pJSONObject);

        if (jCompletionTargets != null) {
            // Maps completionTargetID to target so that student responses can be matched. If two
            // targets share an ID, the later one replaces the earlier in the map and only it
            // receives responses.
            Map<String, CompletionTarget> completionTargetHashMap = new HashMap<>();
            List<CompletionTarget> theCompletionTargets = new ArrayList<CompletionTarget>();
            for (int i=0; i<jCompletionTargets.length(); i++) {
                try {
                    // The widget's id is non-null here because it was loaded or just inserted, and
                    // the target's array index becomes its display index.
                    CompletionTarget ct = (CompletionTarget) CompletionTarget.mapInOrCreate(pdaoSession, jCompletionTargets.getJSONObject(i), theReporWidget.getId(), i);
                    ct.setWidget(theReporWidget);
                    theCompletionTargets.add(ct);
                    completionTargetHashMap.put(ct.getCompletionTargetID(), ct);
                }
                catch (JSONException je) { je.printStackTrace(); }
            }
            // Responses are read only when a completionTargets array is present; a response whose
            // completionTargetId matches none of this payload's targets is ignored.
            if (jStudentResponses !=null) {
                for (int j=0; j< jStudentResponses.length(); j++){
                    try {
                        JSONObject js = jStudentResponses.getJSONObject(j);
                        String id = Utils.stringForKey("completionTargetId", js);
                        CompletionTarget ct = completionTargetHashMap.get(id);
                        if (ct != null){
                            // Set before the batch update below, so the completed values are saved
                            // together with the rest of each target.
                            ct.setCompleted(Utils.intForKey("completed", js));
                        }
                    }
                    catch (JSONException je){ je.printStackTrace(); }
                }
            }

            ((DaoSession) pdaoSession).getCompletionTargetDao().updateInTx(theCompletionTargets);
        }
        ((DaoSession) pdaoSession).getReportWidgetDao().update(theReporWidget);
        return theReporWidget;
    }

    /**
     * Matches on assessmentID rather than widgetId, plus the current user and parent dashboard; it
     * returns the first match or null.
     */
    public static MkmVO selectById (AbstractDaoSession pdaoSession, String assessmentId, Long parentDashboardId) {
        User theUser = Delegate.inst().getModel().getUser();
        ReportWidgetDao reportWidgetDao = ((DaoSession) pdaoSession).getReportWidgetDao();
        List<ReportWidget> rws = reportWidgetDao
                .queryBuilder()
                .where(ReportWidgetDao.Properties.AssessmentID.eq(assessmentId), ReportWidgetDao.Properties.UserID.eq(theUser.getUserID()), ReportWidgetDao.Properties.ParentDashboardID.eq(parentDashboardId))
                .list();
        if (rws.size() > 0)
            return rws.get(0);
        else
            return null;
    }

    @Override
    public String itemID() {
                // Returns assessmentID, the same field selectById filters on.
                return assessmentID;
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
        return (List<MkmVO>) (List) targetsList();

    }

    @Override
    public List<MkmVO> navChildren() {
        // Returns null, so navigation stops at the widget even though itemChildren lists its
        // targets.
        return null;
    }

    @Override
    public boolean isNode() {
        return true;
    }

    public List<CompletionTarget> targetsList() {
            List<CompletionTarget> theTargets = getTargets();
        // Sorts the cached list in place, treating a null display index as 0; the sort is stable,
        // so ties keep query order.
        Collections.sort(theTargets, new Comparator<CompletionTarget>() {
            @Override
            public int compare(CompletionTarget lhs, CompletionTarget rhs) {
                Integer lhsdi = (lhs.getDisplayIndex() == null)?0:lhs.getDisplayIndex();
                Integer rhsdi = (rhs.getDisplayIndex() == null)?0:rhs.getDisplayIndex();
                return lhsdi.compareTo(rhsdi);
            }
        });
            return theTargets;
        }

    /**
     * Deletes this widget's targets in one batch and clears the cache; Dashboard.deleteChildren
     * calls this for each widget before it deletes the widgets themselves.
     */
    public void deleteChildren(DaoSession pdaoSession) {
        List<CompletionTarget> cts = this.getTargets();
        pdaoSession.getCompletionTargetDao().deleteInTx(cts);
        this.resetTargets();
    }

}
