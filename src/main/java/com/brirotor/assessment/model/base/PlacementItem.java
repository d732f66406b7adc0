/*
 * Represents one placement interaction inside an assessment item, stored in PLACEMENT_ITEM. Each
 * item links to its owning AssessmentItem and to one InteractionResponse that holds the answer.
 * newInst inserts the item, creates its response and links the two, and mapInOrCreate reuses an
 * existing row for the same interaction, parent and signed-in user, or creates one, before copying
 * fields from JSON. Relations load lazily through the DaoSession set by __setDaoSession, and
 * getOwner, getPlacementItemResponse, update, delete and refresh throw DaoException without one.
 * The answer goes out through allResults and comes back through mapInResults, while duplicate,
 * reset and deleteChildren carry the response row along with the item.
 */
package com.brirotor.assessment.model.base;

import android.graphics.Point;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.MkmVO;
import com.brirotor.mkmbase.utils.Utils;
import com.brirotor.timesheet.delegate.TimesheetDelegate;

import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.DaoException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity mapped to table "PLACEMENT_ITEM".
 * 
 */
public class PlacementItem extends Interaction
{

    public static final String kPLACEMENT_SEPERATOR = "/";;
    private Long id;

    private Integer displayIndex;
    private String interactionID;
    /**
     * Nullable. newInst starts it false, and mapInOrCreate overwrites it from the JSON isLeaf key.
     */
    private Boolean isLeaf;
    /**
     * Row id of the parent the item belongs to; selectById matches interactionID only within one
     * parent and user.
     */
    private Long parentID;
    private String type;
    private String userID;
    private String secondaryID;
    private String correctResponses;
    private String prompt;
    private String score;

    /** Used to resolve relations */
    private transient DaoSession daoSession;
    /** Used for active entity operations. */
    private transient PlacementItemDao myDao;
    /**
     * Foreign key to the owning AssessmentItem. owner caches the loaded object, and
     * owner__resolvedKey records which key that cache was loaded for.
     */
    private Long aii_itemId;
    private AssessmentItem owner;
    private Long owner__resolvedKey;

    /**
     * Foreign key to the InteractionResponse, cached in the same key-plus-resolved-key pattern as
     * owner.
     */
    private Long ir_responseId;
    private InteractionResponse placementItemResponse;
    private Long placementItemResponse__resolvedKey;

    public PlacementItem()
    {
    }

    public PlacementItem(Long id)
    {
        this.id = id;
    }

    public PlacementItem(Long id, Integer displayIndex, String interactionID, Boolean isLeaf, Long parentID,
            String type, String userID, String secondaryID, String correctResponses, String prompt, String score,
            Long aii_itemId, Long ir_responseId)
    {
        this.id = id;
        this.displayIndex = displayIndex;
        this.interactionID = interactionID;
        this.isLeaf = isLeaf;
        this.parentID = parentID;
        this.type = type;
        this.userID = userID;
        this.secondaryID = secondaryID;
        this.correctResponses = correctResponses;
        this.prompt = prompt;
        this.score = score;
        this.aii_itemId = aii_itemId;
        this.ir_responseId = ir_responseId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession)
    {
        // myDao is derived from the session, so passing null disables both lazy relation loading
        // and the active delete, update and refresh calls.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getPlacementItemDao() : null;
    }

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    @Override
    public Integer getDisplayIndex()
    {
        return displayIndex;
    }

    @Override
    public void setDisplayIndex(Integer displayIndex)
    {
        this.displayIndex = displayIndex;
    }

    @Override
    public String getInteractionID()
    {
        return interactionID;
    }

    public void setInteractionID(String interactionID)
    {
        this.interactionID = interactionID;
    }

    public Boolean getIsLeaf()
    {
        return isLeaf;
    }

    public void setIsLeaf(Boolean isLeaf)
    {
        this.isLeaf = isLeaf;
    }

    public Long getParentID()
    {
        return parentID;
    }

    public void setParentID(Long parentID)
    {
        this.parentID = parentID;
    }

    @Override
    public String getType()
    {
        return type;
    }

    @Override
    public void setType(String type)
    {
        this.type = type;
    }

    public String getUserID()
    {
        return userID;
    }

    public void setUserID(String userID)
    {
        this.userID = userID;
    }

    @Override
    public String getSecondaryID()
    {
        return secondaryID;
    }

    public void setSecondaryID(String secondaryID)
    {
        this.secondaryID = secondaryID;
    }

    public String getCorrectResponses()
    {
        return correctResponses;
    }

    public void setCorrectResponses(String correctResponses)
    {
        this.correctResponses = correctResponses;
    }

    public String getPrompt()
    {
        return prompt;
    }

    public void setPrompt(String prompt)
    {
        this.prompt = prompt;
    }

    public String getScore()
    {
        return score;
    }

    public void setScore(String score)
    {
        this.score = score;
    }

    public Long getAii_itemId()
    {
        return aii_itemId;
    }

    public void setAii_itemId(Long aii_itemId)
    {
        this.aii_itemId = aii_itemId;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public AssessmentItem getOwner()
    {
        // Reloads whenever the key differs from the one last resolved. For example, after
        // setAii_itemId(7), an owner cached for key 5 is dropped and key 7 is loaded.
        if (owner__resolvedKey == null || !owner__resolvedKey.equals(aii_itemId))
        {
            if (daoSession == null)
            {
                throw new DaoException("Entity is detached from DAO context");
            }
            AssessmentItemDao targetDao = daoSession.getAssessmentItemDao();
            owner = targetDao.load(aii_itemId);
            owner__resolvedKey = aii_itemId;
        }
        return owner;
    }

    @Override
    public void setOwner(AssessmentItem owner)
    {
        this.owner = owner;
        // Sets the key and marks it resolved together, so the next getOwner returns this object
        // without a query. Nothing is written to the database until update.
        aii_itemId = (owner == null) ? null : owner.getId();
        owner__resolvedKey = aii_itemId;
    }

    public Long getIr_responseId()
    {
        return ir_responseId;
    }

    public void setIr_responseId(Long ir_responseId)
    {
        this.ir_responseId = ir_responseId;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public InteractionResponse getPlacementItemResponse()
    {
        // Same lazy pattern as getOwner, keyed on ir_responseId.
        if (placementItemResponse__resolvedKey == null || !placementItemResponse__resolvedKey.equals(ir_responseId))
        {
            if (daoSession == null)
            {
                throw new DaoException("Entity is detached from DAO context");
            }
            InteractionResponseDao targetDao = daoSession.getInteractionResponseDao();
            placementItemResponse = targetDao.load(ir_responseId);
            placementItemResponse__resolvedKey = ir_responseId;
        }
        return placementItemResponse;
    }

    public void setPlacementItemResponse(InteractionResponse placementItemResponse)
    {
        this.placementItemResponse = placementItemResponse;
        // Keeps the key and the cached response in step. The new key is saved only when this item
        // is next updated.
        ir_responseId = (placementItemResponse == null) ? null : placementItemResponse.getId();
        placementItemResponse__resolvedKey = ir_responseId;
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context.
     */
    public void delete()
    {
        // Deletes only this item's row; the response row is removed separately through
        // deleteChildren.
        if (myDao == null)
        {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context.
     */
    public void update()
    {
        if (myDao == null)
        {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context.
     */
    public void refresh()
    {
        if (myDao == null)
        {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    // KEEP METHODS - put your custom methods here

    public static MkmVO newInst(AbstractDaoSession session)
    {
        PlacementItem result = new PlacementItem();
        // The user is stamped before insert so that selectById, which filters on the signed-in
        // user, can find this row later.
        result.setUserID(Delegate.inst().getModel().getUser().getUserID());
        result.setIsLeaf(Boolean.FALSE);
        ((DaoSession) session).getPlacementItemDao().insert(result);
        InteractionResponse response = (InteractionResponse) InteractionResponse.newInst(session);
        response.setPlacementItemOwner(result);
        // Saves the response's link to the item right away. The item's own ir_responseId is set
        // below only in memory.
        response.update();
        result.setPlacementItemResponse(response);

        return result;
    }

    public static MkmVO mapInOrCreate(AbstractDaoSession session, JSONObject jsonDict, long parentId)
            throws JSONException
    {
        return mapInOrCreate(session, jsonDict, parentId, null);
    }
    
    public static MkmVO mapInOrCreate(AbstractDaoSession session, JSONObject jsonDict, long parentId, Integer displayIndex)
            throws JSONException
    {
        // itemData holds the interaction fields, while isLeaf is read from the outer object.
        JSONObject itemData = Utils.dictForKey("itemData", jsonDict);
        Utils.stringForKey("mailboxItemType", jsonDict);
        String interactionID = Utils.stringForKey("responseIdentifier", itemData);
        // Matches an existing row by responseIdentifier, parentId and signed-in user, so importing
        // the same JSON again reuses that row instead of adding another.
        PlacementItem result = (PlacementItem) selectById(session, interactionID, parentId);
        if (result == null)
        {
            result = (PlacementItem) newInst(session);
            result.setInteractionID(interactionID);
            result.setParentID(parentId);
        }

        // These fields are overwritten on every call, whether the item is new or existing, and
        // nothing here saves them.
        result.setIsLeaf(Utils.booleanForKey("isLeaf", jsonDict));
        result.setCorrectResponses(Utils.stringForKey("correctResponses", itemData));
        // Stores the prompt as flattened HTML; plainText later converts it to text for labels.
        result.setPrompt(Utils.flattenHtml(Utils.htmlForKey("prompt", itemData)));
        result.setScore(Utils.stringForKey("score", itemData));
        // The display index is set only when one is given; the three-argument overload leaves the
        // stored value unchanged.
        if (displayIndex != null)
        {
            result.setDisplayIndex(displayIndex);
            ++displayIndex;
        }

        return result;
    }

    public static MkmVO selectById(AbstractDaoSession session, String id, long parentId)
    {
        // Scoped to the signed-in user, so another user's item with the same interaction and
        // parent is not returned. Returns the first match or null.
        String myId = Delegate.inst().getModel().getUser().getUserID();
        List<PlacementItem> items = ((DaoSession) session).getPlacementItemDao().queryBuilder()
                .where(PlacementItemDao.Properties.InteractionID.eq(id),
                        PlacementItemDao.Properties.ParentID.eq(parentId),
                        PlacementItemDao.Properties.UserID.eq(myId)).list();
        if (items.size() > 0)
        {
            return items.get(0);
        }

        return null;
    }

    @Override
    public String itemID()
    {
        return this.interactionID;
    }

    @Override
    public String itemLabel()
    {
        return plainText();
    }

    public String plainText()
    {
        return Utils.htmlToText(this.prompt);
    }

    /**
     * Determines the amount of complete + total items in the leaf
     * @param toTal
     *            x = total, y = complete
     */
    @Override
    public void amountComplete(Point toTal)
    {
        TimesheetDelegate timesheetDelegate = (TimesheetDelegate) Delegate.inst().providerOfType("Timesheet");
        // Each item adds 1 to the total in x, whatever the state of its answer.
        toTal.x += 1;
        String val = getPlacementItemResponse().getAnswer();
        // && binds before ||, so an item counts as complete when its answer is non-empty or when
        // the timesheet provider has no placement locations. For example, an empty answer with
        // zero locations still adds 1 to y.
        if (val != null && val.length() > 0 || timesheetDelegate.getPlacementLocations().size() == 0)
            toTal.y += 1;
    }

    @Override
    public void allResults(JSONArray responses)
    {
        // A null answer is sent as an empty string, so values always holds exactly one entry.
        String val = "";
        if (getPlacementItemResponse().getAnswer() != null)
            val = getPlacementItemResponse().getAnswer();
        ArrayList<String> valArr = new ArrayList<String>();
        valArr.add(val);
        JSONObject response = new JSONObject();
        try
        {
            response.put("identifier", interactionID);
            // Every placement response is sent with type 1 and an empty score.
            response.put("type", 1);
            response.put("values", new JSONArray(valArr));
            response.put("score", "");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        responses.put(response);
    }

    @Override
    public Interaction duplicate(AbstractDaoSession session, long parentId)
    {
        // newInst gives the copy a fresh row and response, and userID is the signed-in user
        // instead of the source's. The fields below are copied with parentId replaced, and the
        // response contents are copied through populateFrom before one update saves the item.
        PlacementItem result = (PlacementItem) newInst(session);

        result.setPrompt(this.prompt);
        result.setScore(this.score);
        result.setCorrectResponses(this.correctResponses);
        result.setDisplayIndex(this.displayIndex);
        result.setInteractionID(this.interactionID);
        result.setIsLeaf(this.isLeaf);
        result.setParentID(parentId);
        result.setType(this.type);
        result.setSecondaryID(this.secondaryID);
        result.getPlacementItemResponse().populateFrom(session, this.getPlacementItemResponse());

        result.update();

        return result;
    }

    @Override
    public void mapInResults(AbstractDaoSession session, JSONObject jsonDict)
    {
        // Only the first entry of values is used; an empty array leaves the stored answer
        // unchanged.
        if (getPlacementItemResponse() != null)
        {
            JSONArray values = Utils.arrayForKey("values", jsonDict);
            if (values.length() > 0)
            {
                try
                {
                    getPlacementItemResponse().setAnswer(values.getString(0));
                    getPlacementItemResponse().update();
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void reset(AbstractDaoSession session)
    {
        super.reset(session);
        // Resets the response along with the state that super.reset clears.
        getPlacementItemResponse().reset(session);
    }

    @Override
    public AssessmentItem parent()
    {
        return getOwner();
    }

    @Override
    public void deleteChildren(DaoSession session)
    {
        // Removes only the response row; this item's own row is not deleted here.
        session.getInteractionResponseDao().delete(getPlacementItemResponse());
    }

    /**
     * A leaf interaction, so it reports no item children and, below, no navigation children.
     */
    @Override
    public List<MkmVO> itemChildren()
    {
        return null;
    }

    @Override
    public String itemType()
    {
        return "placementInteraction";
    }

    @Override
    public List<MkmVO> navChildren()
    {
        return null;
    }

    // KEEP METHODS END

}
