/*
 * Holds one date/time answer interaction of an assessment item as a greenDAO row: prompt, answer
 * format, allowed-date rule and links to its owning AssessmentItem and to the InteractionResponse
 * that stores the answer. mapInOrCreate builds or refreshes an entry from item JSON. allResults
 * and mapInResults convert the stored answer between a display pattern chosen by dateFormat and a
 * yyyy-MM-dd'T'HH:mm:ss exchange string. The lazy relation getters and delete, update and refresh
 * need a session attached through __setDaoSession; while detached they throw DaoException.
 */
package com.brirotor.assessment.model.base;

import android.graphics.Point;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.MkmVO;
import com.brirotor.mkmbase.utils.Utils;

import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.DaoException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DateTimeEntry extends TextEntry implements Cloneable {

    public static final String FUTURE_PRESENT = "FUTURE_PRESENT";
    public static final String FUTURE = "FUTURE";
    public static final String PAST_PRESENT = "PAST_PRESENT";
    public static final String PAST = "PAST";
    public static final String PRESENT = "PRESENT";



    private Long id;
    private Integer displayIndex;
    private String interactionID;
    private Boolean isLeaf;
    private Long parentID;
    private String type;
    private String userID;
    private String secondaryID;
    private String renderType;
    private String correctResponses;
    private Integer expectedLines;
    private String prompt;
    private String score;
    private String dateFormat;
    private String allowedDateValue;
    private Long aii_itemId;
    private Long ir_responseId;
    /**
     * Both are null until __setDaoSession runs. The relation getters read daoSession and delete,
     * update and refresh read myDao.
     */
    private transient DaoSession daoSession;
    private transient DateTimeEntryDao myDao;

    private AssessmentItem owner;
    /**
     * Holds the aii_itemId that owner was last loaded or set for. getOwner reloads whenever it
     * differs from the current key.
     */
    private Long owner__resolvedKey;

    private InteractionResponse dateTimeEntryResponse;
    private Long dateTimeEntryResponse__resolvedKey;

    /**
     * These values are compared with dateFormat to pick the display pattern. Any other value, null
     * included, falls back to the date-only pattern "dd MMMM yyyy".
     */
    public static final String kDT_TIME = "TIME";
    public static final String kDT_DATE = "DATE";
    public static final String kDT_DATETIME = "DATETIME";


    public DateTimeEntry() {
    }

    public DateTimeEntry(Long id) {
        this.id = id;
    }

    /**
     * After every column is assigned, the entry snapshots itself through SetDefaultLanguageClone.
     * Entries built with the other two constructors have a null snapshot unless
     * SetDefaultLanguageClone is called later.
     */
    public DateTimeEntry(Long id, Integer displayIndex, String interactionID, Boolean isLeaf, Long parentID, String type, String userID, String secondaryID, String renderType, String correctResponses, Integer expectedLines, String prompt, String score, String dateFormat, String allowedDateValue, Long aii_itemId, Long ir_responseId) {
        this.id = id;
        this.displayIndex = displayIndex;
        this.interactionID = interactionID;
        this.isLeaf = isLeaf;
        this.parentID = parentID;
        this.type = type;
        this.userID = userID;
        this.secondaryID = secondaryID;
        this.renderType = renderType;
        this.correctResponses = correctResponses;
        this.expectedLines = expectedLines;
        this.prompt = prompt;
        this.score = score;
        this.dateFormat = dateFormat;
        this.allowedDateValue = allowedDateValue;
        this.aii_itemId = aii_itemId;
        this.ir_responseId = ir_responseId;

        try {
            //original language
            DateTimeEntry x = (DateTimeEntry) this.clone();
            SetDefaultLanguageClone(x);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

    }

    private DateTimeEntry originalDateTimeEntry;

    /**
     * The argument is cloned before it is stored, so later changes to the passed object are not
     * seen through GetDefaultLanguageClone for fields that clone copies.
     */
    public void SetDefaultLanguageClone(DateTimeEntry dateTimeEntryClone) {
        try {
            this.originalDateTimeEntry =  (DateTimeEntry)dateTimeEntryClone.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public  DateTimeEntry GetDefaultLanguageClone() {
        return this.originalDateTimeEntry;
    }


    /** called internally by DAO */
    @Override
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, which detaches the entity for delete, update and
        // refresh.
        myDao = daoSession != null ? daoSession.getDateTimeEntryDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Integer getDisplayIndex() {
        return displayIndex;
    }

    @Override
    public void setDisplayIndex(Integer displayIndex) {
        this.displayIndex = displayIndex;
    }

    @Override
    public String getInteractionID() {
        return interactionID;
    }

    @Override
    public void setInteractionID(String interactionID) {
        this.interactionID = interactionID;
    }

    @Override
    public Boolean getIsLeaf() {
        return isLeaf;
    }

    @Override
    public void setIsLeaf(Boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    @Override
    public Long getParentID() {
        return parentID;
    }

    @Override
    public void setParentID(Long parentID) {
        this.parentID = parentID;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getUserID() {
        return userID;
    }

    @Override
    public void setUserID(String userID) {
        this.userID = userID;
    }

    @Override
    public String getSecondaryID() {
        return secondaryID;
    }

    @Override
    public void setSecondaryID(String secondaryID) {
        this.secondaryID = secondaryID;
    }

    @Override
    public String getRenderType() {
        return renderType;
    }

    @Override
    public void setRenderType(String renderType) {
        this.renderType = renderType;
    }

    @Override
    public String getCorrectResponses() {
        return correctResponses;
    }

    @Override
    public void setCorrectResponses(String correctResponses) {
        this.correctResponses = correctResponses;
    }

    @Override
    public Integer getExpectedLines() {
        return expectedLines;
    }

    @Override
    public void setExpectedLines(Integer expectedLines) {
        this.expectedLines = expectedLines;
    }

    @Override
    public String getPrompt() {
        return prompt;
    }

    @Override
    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    @Override
    public String getScore() {
        return score;
    }

    @Override
    public void setScore(String score) {
        this.score = score;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getAllowedDateValue() {
        return allowedDateValue;
    }

    public void setAllowedDateValue(String allowedDateValue) {
        this.allowedDateValue = allowedDateValue;
    }

    @Override
    public Long getAii_itemId() {
        return aii_itemId;
    }

    @Override
    public void setAii_itemId(Long aii_itemId) {
        this.aii_itemId = aii_itemId;
    }

    @Override
    public Long getIr_responseId() {
        return ir_responseId;
    }

    @Override
    public void setIr_responseId(Long ir_responseId) {
        this.ir_responseId = ir_responseId;
    }

    /** To-one relationship, resolved on first access. */
    @Override
    public AssessmentItem getOwner() {
        Long __key = this.aii_itemId;
        // A load happens on first access or after aii_itemId changes. For example, if
        // setAii_itemId changes the key from 5 to 7, the next call loads item 7.
        if (owner__resolvedKey == null || !owner__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            owner = daoSession.getAssessmentItemDao().load(__key);
            owner__resolvedKey = __key;
        }
        return owner;
    }

    @Override
    public void setOwner(AssessmentItem owner) {
        // Setting the owner also sets the foreign key and marks it resolved, so the next getOwner
        // returns this object without a database call. If the owner has no id yet, both keys
        // become null and the next getOwner goes to the session.
        this.owner = owner;
        aii_itemId = owner == null ? null : owner.getId();
        owner__resolvedKey = aii_itemId;
    }

    /** To-one relationship, resolved on first access. */
    public InteractionResponse getDateTimeEntryResponse() {
        Long __key = this.ir_responseId;
        // This uses the same resolve-on-key-change rule as getOwner, keyed on ir_responseId.
        if (dateTimeEntryResponse__resolvedKey == null || !dateTimeEntryResponse__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            dateTimeEntryResponse = daoSession.getInteractionResponseDao().load(__key);
            dateTimeEntryResponse__resolvedKey = __key;
        }
        return dateTimeEntryResponse;
    }

    public void setDateTimeEntryResponse(InteractionResponse dateTimeEntryResponse) {
        this.dateTimeEntryResponse = dateTimeEntryResponse;
        ir_responseId = dateTimeEntryResponse == null ? null : dateTimeEntryResponse.getId();
        dateTimeEntryResponse__resolvedKey = ir_responseId;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    @Override
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    @Override
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    @Override
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * The entry is inserted first so it has an id before the response is created and linked back
     * to it. The response is saved with update(). The entry's own ir_responseId is set in memory
     * only by setDateTimeEntryResponse.
     */
    public static MkmVO newInst(AbstractDaoSession session) {
        DateTimeEntry obj = new DateTimeEntry();
        // This needs a current user from the Delegate model, and the userID scopes later lookups
        // in selectById.
        obj.setUserID(Delegate.inst().getModel().getUser().getUserID());
        obj.isLeaf = false;
        ((DaoSession)session).getDateTimeEntryDao().insert(obj);

        InteractionResponse response = (InteractionResponse) InteractionResponse.newInst(session);
        response.setDateTimeEntryOwner(obj);
        response.update();

        obj.setDateTimeEntryResponse(response);
        return obj;
    }

    public static MkmVO mapInOrCreate(AbstractDaoSession session, JSONObject json, long aii_itemId) throws JSONException {
        return mapInOrCreate(session, json, aii_itemId, null);
    }

    /**
     * An existing entry is matched on responseIdentifier, parent item id and current user;
     * otherwise a new one is inserted. renderType and isLeaf come from the top-level JSON and the
     * other fields from its "itemData" object. The changes here are made in memory and nothing in
     * this method calls update().
     */
    public static MkmVO mapInOrCreate(AbstractDaoSession session, JSONObject json, long aii_itemId, Integer displayIndexPtr) throws JSONException {
        JSONObject itemData = Utils.dictForKey("itemData", json);
        String renderType = Utils.stringForKey("mailboxItemType", json);
        String interactionID = Utils.stringForKey("responseIdentifier", itemData);

        DateTimeEntry item = (DateTimeEntry) DateTimeEntry.selectById(session, interactionID, aii_itemId);
        if (item == null) {
            item = (DateTimeEntry) DateTimeEntry.newInst(session);
            item.interactionID = interactionID;
            item.parentID = aii_itemId;
        }

        item.renderType = renderType;
        item.isLeaf = Utils.booleanForKey("isLeaf", json);
        item.allowedDateValue = Utils.stringForKey("allowedDateValue", itemData);
        item.correctResponses = Utils.stringForKey("correctResponses", itemData);
        item.expectedLines = Utils.intForKey("expectedLines", itemData);

        // The prompt is stored with its HTML flattened, and plainText later converts it to text
        // again for labels.
        item.prompt = Utils.flattenHtml(Utils.htmlForKey("prompt", itemData));
        item.score = Utils.stringForKey("score", itemData);
        item.dateFormat = Utils.stringForKey("format", itemData);

        // displayIndex is assigned only when an index is passed. The three-argument overload
        // passes null, which leaves the existing index unchanged.
        if (displayIndexPtr != null) {
            item.displayIndex = displayIndexPtr;
            displayIndexPtr = displayIndexPtr + 1;
        }

        return item;
    }

    /**
     * The lookup is scoped to the current user. If several rows match, the first one in the
     * returned list is used; with no match the result is null.
     */
    public static MkmVO selectById(AbstractDaoSession session, String identifier, long pageId) {
        String userID = Delegate.inst().getModel().getUser().getUserID();
        List<DateTimeEntry> result = ((DaoSession)session).getDateTimeEntryDao().queryBuilder()
                .where(DateTimeEntryDao.Properties.InteractionID.eq(identifier), DateTimeEntryDao.Properties.ParentID.eq(pageId), DateTimeEntryDao.Properties.UserID.eq(userID)).list();
        if (result.size() > 0) {
            return result.get(0);
        }
        return null;
    }

    //MARK: - Interactions

    @Override
    public String itemID() {
        return interactionID;
    }

    @Override
    public String itemLabel() {
        return plainText();
    }

    @Override
    public String plainText() {
        return Utils.htmlToText(prompt);
    }

    /**
     * This is a leaf interaction, so both child lists are null rather than empty, and callers must
     * handle null.
     */
    @Override
    public List<MkmVO> navChildren() {
        return null;
    }

    @Override
    public List<MkmVO> itemChildren() {
        return null;
    }

    @Override
    public String itemType() {
        return "datetimeInteraction";
    }

    /**
     * x counts interactions and y counts answered ones. For example, point (3,1) becomes (4,2)
     * when the answer is non-empty and (4,1) when it is null or empty.
     */
    @Override
    public void amountComplete(Point pointPtr) {
        pointPtr.x += 1;
        String ans = getDateTimeEntryResponse().getAnswer();
        if (ans != null && ans.length() > 0) {
            pointPtr.y += 1;
        }
    }

    @Override
    public void allResults(JSONArray results) {
        // A null answer is treated as an empty string, which fails to parse and produces an empty
        // values array.
        String reply = getDateTimeEntryResponse().getAnswer() == null ? "" : getDateTimeEntryResponse().getAnswer();

        // The display pattern must match the one used by mapInResults, or stored answers will not
        // parse. DATETIME adds ", HH:mm" and TIME uses only "HH:mm".
        SimpleDateFormat fmt = Utils.formatterWithFormat("dd MMMM yyyy");
        if (DateTimeEntry.kDT_DATETIME.equals(dateFormat)) {
            fmt = Utils.formatterWithFormat("dd MMMM yyyy, HH:mm");
        } else if (DateTimeEntry.kDT_TIME.equals(dateFormat)) {
            fmt = Utils.formatterWithFormat("HH:mm");
        }

        // For a TIME answer, the parsed Date takes its day from the formatter's default, so only
        // the hour and minute in the output carry meaning. Seconds are always written as 00.
        SimpleDateFormat f2 = Utils.formatterWithFormat("yyyy-MM-dd'T'HH:mm:ss");

        // On a parse failure the reply keeps its display-format text and is still exported.
        try {
            Date d = fmt.parse(reply);
            reply = f2.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }


        List<String> values = new ArrayList<String>();
        if (reply.length() > 0) values.add(reply);

        JSONObject res = new JSONObject();
        try {
            res.put("identifier", interactionID);
            res.put("type", 1);
            res.put("values", new JSONArray(values));
            res.put("score", "");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        results.put(res);
    }

    @Override
    public Interaction duplicate(AbstractDaoSession session, long pageId) {
        DateTimeEntry item = (DateTimeEntry) newInst(session);
        item.prompt = prompt;
        item.expectedLines = expectedLines;
        item.score = score;
        item.correctResponses = correctResponses;
        item.displayIndex = displayIndex;
        item.interactionID = interactionID;
        item.isLeaf = isLeaf;
        item.parentID = pageId;
        item.type = type;

        item.dateFormat = dateFormat;
        item.secondaryID = secondaryID;
        item.allowedDateValue = allowedDateValue;

        // The answer is copied into the new response, and update() then persists the copied fields
        // together with the ir_responseId that newInst set in memory.
        item.getDateTimeEntryResponse().populateFrom(session, getDateTimeEntryResponse());
        item.update();

        return item;
    }

    @Override
    public void mapInResults(AbstractDaoSession session, JSONObject result) {
        if (getDateTimeEntryResponse() != null) {
            JSONArray values = Utils.arrayForKey("values", result);
            if (values.length() > 0) {
                SimpleDateFormat fmt = Utils.formatterWithFormat("dd MMMM yyyy");
                if (DateTimeEntry.kDT_DATETIME.equals(dateFormat)) {
                    fmt = Utils.formatterWithFormat("dd MMMM yyyy, HH:mm");
                } else if (DateTimeEntry.kDT_TIME.equals(dateFormat)) {
                    fmt = Utils.formatterWithFormat("HH:mm");
                }

                String dateString = null;
                try {
                    dateString = values.getString(0);
                    SimpleDateFormat f2 = Utils.formatterWithFormat("yyyy-MM-dd'T'HH:mm:ss");

                    try {
                        Date d = f2.parse(dateString);
                        dateString = fmt.format(d);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    getDateTimeEntryResponse().setAnswer(dateString);
                    getDateTimeEntryResponse().update();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void reset(AbstractDaoSession session) {
        // Only the response is reset; the prompt and format fields of the entry are kept.
        getDateTimeEntryResponse().reset(session);
    }

    @Override
    public AssessmentItem parent() {
        return getOwner();
    }

    /**
     * This deletes only the response row. The entry itself is removed separately, for example with
     * delete().
     */
    @Override
    public void deleteChildren(DaoSession session) {
        session.getInteractionResponseDao().delete(getDateTimeEntryResponse());

    }

    @Override
    public void setDefaultIfRequired() {
        if (getDateTimeEntryResponse().getAnswer() == null) {
            if (getDefaultValue() != null && getDefaultValue().length() > 0) {
                getDateTimeEntryResponse().setAnswer(getDefaultValue());
            }
        }
    }
}
