/*
 * Holds one dashboard completion target: a question with its response, a number of target
 * responses and a completed count. It is stored as a greenDAO entity with active-entity helpers.
 * mapInOrCreate inserts or updates a row from a server JSON object, keyed by completion target ID,
 * current user and parent widget. The remote IDs are joined into one comma-delimited string and
 * split again by remoteIDs() when the dashboard opens the content. qaText and completedText turn
 * the fields into HTML-styled text for display.
 */
package com.brirotor.dashboard.model.base;

import android.content.Context;

import com.brirotor.dashboard.R;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.MkmVO;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.utils.Utils;

import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompletionTarget extends MkmVO  {

    /**
     * Primary key used by the DAO for load, update, delete and refresh.
     */
    private Long id;
    private String completionTargetID;
    private Integer displayIndex;
    private String remoteID;
    private String groupName;
    private String groupID;
    private String interactionID;
    private String itemID;
    private String mappingID;
    private String question;
    private String response;
    private Integer responses;
    private Integer completed;
    /**
     * Foreign key to the ReportWidget; getWidget and setWidget keep it in step with
     * widget__resolvedKey.
     */
    private Long rwt_widgetId;
    /**
     * Part of the lookup key in selectById, together with completionTargetID and userID.
     */
    private Long parentWidgetID;
    private String userID;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient CompletionTargetDao myDao;

    private ReportWidget widget;
    /**
     * The key the cached widget was loaded for. getWidget reloads whenever it differs from
     * rwt_widgetId.
     */
    private Long widget__resolvedKey;

    /**
     * When set, the text getters return these; resetTexts clears both.
     */
    private CharSequence qaText;
    private CharSequence completedText;

    @Override
    public String itemLabel() { return ""; }

    /**
     * Null counts are treated as 0. For example, responses 5 and completed 3 give false, responses
     * 3 and completed 5 give true, and both null give true.
     */
    public boolean completionRulesMet() {
        int responses = (getResponses() == null ? 0 : getResponses());
        int completed = (getCompleted() == null ? 0 : getCompleted());
        return (responses <= completed);
    }

    /**
     * Splits the stored string on the delimiter, so "r1,r2" gives [r1, r2]. Arrays.asList returns
     * a fixed-size list, so callers cannot add or remove entries.
     */
    public List<String> remoteIDs() {
        return Arrays.asList(remoteID.split(REMOTE_ID_DELIM));
    }

    public int getCompletedValue() {
        return (getCompleted() == null ? 0 : getCompleted());
    }

    public int getResponsesValue() {
        return (getResponses() == null ? 0 : getResponses());
    }

    /**
     * Used by completedText, where null counts appear as "0".
     */
    public String getCompletedString() {
        return getCompletedValue() + "";
    }

    public String getResponsesString() {
        return getResponsesValue() + "";
    }

    public void resetTexts() {
        qaText = null;
        completedText = null;
    }

    /**
     * Returns the stored qaText when one is set. Otherwise the question is cut to its first 36
     * characters and the response is appended in bold; a 50-character question keeps only 36. The
     * question must be non-null, because length() is called on it.
     */
    public CharSequence qaText() {
        if (qaText == null) {
            int boundary = 36;
            String question = getQuestion();
            if (boundary < question.length()) {
                try {
                    question = question.substring(0, boundary);
                } catch (Exception ex) { }
            }

            return Utils.fromHtml(question + ": <b>" + getResponse() + "</b>");
        }
        return qaText;
    }

    /**
     * Returns the stored completedText when one is set. Otherwise it fills the completed-responses
     * resource string with the user's csResponses_v value and appends the counts. With completed 3
     * and responses 10, the result is "label: <b>3</b>  <small>TARGET: 10</small>", with the
     * target word upper-cased in the default locale.
     */
    public CharSequence completedText(Context context) {
        if (completedText == null) {
            String completedResponses =  String.format(context.getString(R.string.DASHBOARD_COMPLETED_RESPONSES),
                    Delegate.inst().getModel().getUser().str("csResponses_v"));
            String target = context.getString(R.string.TARGET);
            String completed = getCompletedString();
            String responses = getResponsesString();

            return Utils.fromHtml(completedResponses + ": <b>" + completed + "</b>  <small>" +
                    target.toUpperCase(Locale.getDefault()) + ": " + responses + "</small>");
        }
        return completedText;
    }


    // accessor
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCompletionTargetID() {
        return completionTargetID;
    }

    public void setCompletionTargetID(String completionTargetID) {
        this.completionTargetID = completionTargetID;
    }

    public Integer getDisplayIndex() {
        return displayIndex;
    }

    public void setDisplayIndex(Integer displayIndex) {
        this.displayIndex = displayIndex;
    }

    public String getRemoteID() {
        return remoteID;
    }

    public void setRemoteID(String remoteID) {
        this.remoteID = remoteID;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public String getInteractionID() {
        return interactionID;
    }

    public void setInteractionID(String interactionID) {
        this.interactionID = interactionID;
    }

    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    public String getMappingID() {
        return mappingID;
    }

    public void setMappingID(String mappingID) {
        this.mappingID = mappingID;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public Integer getResponses() {
        return responses;
    }

    public void setResponses(Integer responses) {
        this.responses = responses;
    }

    public Integer getCompleted() {
        return completed;
    }

    public void setCompleted(Integer completed) {
        this.completed = completed;
    }

    public Long getRwt_widgetId() {
        return rwt_widgetId;
    }

    public void setRwt_widgetId(Long rwt_widgetId) {
        this.rwt_widgetId = rwt_widgetId;
    }

    public Long getParentWidgetID() {
        return parentWidgetID;
    }

    public void setParentWidgetID(Long parentWidgetID) {
        this.parentWidgetID = parentWidgetID;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    /** To-one relationship, resolved on first access. */
    public ReportWidget getWidget() {
        // Loads the widget only when it has not been loaded or the foreign key has changed since.
        // A detached entity throws DaoException.
        if (widget__resolvedKey == null || !widget__resolvedKey.equals(rwt_widgetId)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ReportWidgetDao targetDao = daoSession.getReportWidgetDao();
            ReportWidget widgetNew = targetDao.load(rwt_widgetId);
            widget = widgetNew;
            widget__resolvedKey = rwt_widgetId;
        }
        return widget;
    }

    public void setWidget(ReportWidget widget) {
        // The foreign key and the resolved key are set together, so the next getWidget returns
        // this object without a reload. A null widget clears the key.
        this.widget = widget;
        rwt_widgetId = widget == null ? null : widget.getId();
        widget__resolvedKey = rwt_widgetId;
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
     * Attaches this entity to a session. Passing null detaches it, after which delete, update and
     * refresh throw.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getCompletionTargetDao() : null;
    }

    private static final String REMOTE_ID_DELIM = ",";

    public CompletionTarget() {
    }

    public CompletionTarget(Long id) {
        this.id = id;
    }

    /**
     * The last parameter is stored as rwt_widgetId.
     */
    public CompletionTarget(Long id, Integer completed, String completionTargetID, Integer displayIndex, String groupID,
            String groupName, String interactionID, String itemID, String mappingID, Long parentWidgetID,
            String question, String remoteID, String response, Integer responses, String userID, Long rwtDashboardItemId) {
        this.id = id;
        this.completed = completed;
        this.completionTargetID = completionTargetID;
        this.displayIndex = displayIndex;
        this.groupID = groupID;
        this.groupName = groupName;
        this.interactionID = interactionID;
        this.itemID = itemID;
        this.mappingID = mappingID;
        this.parentWidgetID = parentWidgetID;
        this.question = question;
        this.remoteID = remoteID;
        this.response = response;
        this.responses = responses;
        this.userID = userID;
        this.rwt_widgetId = rwtDashboardItemId;
    }


    /**
     * Inserts an empty row at once, so the object is bound to a row before mapInOrCreate fills it
     * and calls update().
     */
    public static MkmVO newInst(AbstractDaoSession daoSession) {
        CompletionTarget obj = new CompletionTarget();
        ((DaoSession)daoSession).getCompletionTargetDao().insert(obj);
        return obj;
    }

    /**
     * The identity fields completionTargetID, parentWidgetID and userID are set only when a new
     * row is created. The mapped fields are overwritten on every call. completed is not read from
     * the JSON, so it keeps its stored value.
     */
    public static MkmVO mapInOrCreate(AbstractDaoSession daoSession, JSONObject dict, Long parentId, Integer dspIndex) {
        User user = Delegate.inst().getModel().getUser();
        String completionTargetID = Utils.stringForKey("completionTargetId", dict);
        CompletionTarget result = (CompletionTarget)selectById(daoSession, completionTargetID, parentId);

        if (result == null) {
            result = (CompletionTarget)newInst(daoSession);
            result.completionTargetID = completionTargetID;
            result.parentWidgetID = parentId;
            result.userID = user.getUserID();
        }

        // With a null dspIndex the existing displayIndex is kept.
        if (dspIndex != null) {
            result.displayIndex = dspIndex;
            dspIndex++;
        }

        // remote ids are stored as one delimited string
        StringBuilder remoteIDs = new StringBuilder();
        JSONArray jsonArray = Utils.arrayForKey("remoteIds", dict);
        // For example, ["r1","r2","r3"] is stored as "r1,r2,r3". A missing or empty array stores
        // an empty string. A JSONException part way through keeps the IDs already appended.
        if ((jsonArray != null) && (jsonArray.length() > 0)) {
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    String remoteID = jsonArray.getString(i);
                    if (remoteIDs.length() > 0) {
                        remoteIDs.append(REMOTE_ID_DELIM);
                    }
                    remoteIDs.append(remoteID);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        result.remoteID = remoteIDs.toString();
        result.groupName = Utils.stringForKey("groupName", dict);
        result.groupID = Utils.stringForKey("groupId", dict);
        result.interactionID = Utils.stringForKey("interactionId", dict);
        result.itemID = Utils.stringForKey("itemId", dict);
        result.mappingID = Utils.stringForKey("mappingId", dict);
        result.question = Utils.stringForKey("question", dict);
        result.response = Utils.stringForKey("response", dict);
        result.responses = Utils.intForKey("responses", dict);

        ((DaoSession)daoSession).getCompletionTargetDao().update(result);

        return result;
    }

    public static MkmVO selectById(AbstractDaoSession daoSession, String mkmID, Long parentId) {
        // Matches are limited to the current user, so the same completion target ID under another
        // user or parent widget is a separate row.
        String userId = Delegate.inst().getModel().getUser().getUserID();

        QueryBuilder<CompletionTarget> qb = ((DaoSession)daoSession).getCompletionTargetDao().queryBuilder();
        List<CompletionTarget> list = qb.where(
                CompletionTargetDao.Properties.CompletionTargetID.eq(mkmID),
                CompletionTargetDao.Properties.UserID.eq(userId),
                CompletionTargetDao.Properties.ParentWidgetID.eq(parentId)).list();

        // Returns the first match, or null when there is none.
        if (list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    @Override
    public String itemID() {
        // The completion target ID serves as this item's identifier.
        return completionTargetID;
    }

    @Override
    public String itemType() {
        return "Dashboard";
    }

    @Override
    public boolean isNode() {
        // Reports itself as a node, but returns null for both child lists.
        return true;
    }

    @Override
    public List<MkmVO> navChildren() {
        return null;
    }

    @Override
    public List<MkmVO> itemChildren() {
        return null;
    }

}
