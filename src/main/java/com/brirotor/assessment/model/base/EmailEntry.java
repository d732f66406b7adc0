/*
 * Persists one email-style interaction as a greenDAO entity and ties it one-to-one to an
 * InteractionResponse that holds the user's answer, plus an AssessmentItem owner found through
 * aii_itemId. Content arrives from JSON through mapInOrCreate, which reuses the row matching
 * interactionID, parentID and the current user, or else builds a new one through newInst, which
 * inserts the entry and creates its response. Relations load lazily through the DaoSession given
 * to __setDaoSession, so relation getters and delete/update/refresh throw DaoException until a
 * session is attached. Answers go out through allResults and amountComplete and come back through
 * mapInResults.
 */
package com.brirotor.assessment.model.base;

import android.graphics.Point;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.MkmVO;
import com.brirotor.mkmbase.utils.Utils;

import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailEntry extends TextEntry implements Cloneable
{

    /**
     * Set only by the full constructor, so entities built with the no-argument constructor (as
     * newInst does) return null from GetDefaultLanguageClone until SetDefaultLanguageClone is
     * called.
     */
    private EmailEntry originalEmailEntry; //Keep copy of clone of object in its default language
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
    private String defaultValue;
    private Boolean usingEmail;
    /**
     * Foreign key of the owning AssessmentItem; getOwner loads by this value and setOwner
     * overwrites it.
     */
    private Long aii_itemId;
    /**
     * Foreign key of the linked InteractionResponse; getEmailEntryResponse loads by this value and
     * setEmailEntryResponse overwrites it.
     */
    private Long ir_responseId;
    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;

    /**
     * Used for active entity operations.
     */
    private transient EmailEntryDao myDao;

    private AssessmentItem owner;
    /**
     * Holds the aii_itemId value the cached owner was loaded for, so a changed key can be detected
     * and the owner reloaded.
     */
    private Long owner__resolvedKey;

    private InteractionResponse emailEntryResponse;
    /**
     * Same role as owner__resolvedKey, but for ir_responseId and the cached response.
     */
    private Long emailEntryResponse__resolvedKey;


    public EmailEntry()
    {
    }

    public EmailEntry(Long id)
    {
        this.id = id;
    }

    /**
     * Assigns every persisted column first, so the snapshot taken below holds these constructor
     * values.
     */
    public EmailEntry(Long id, Integer displayIndex, String interactionID, Boolean isLeaf, Long parentID, String type, String userID, String secondaryID, String renderType, String correctResponses, Integer expectedLines, String prompt, String score, String defaultValue, Boolean usingEmail, Long aii_itemId, Long ir_responseId)
    {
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
        this.defaultValue = defaultValue;
        this.usingEmail = usingEmail;
        this.aii_itemId = aii_itemId;
        this.ir_responseId = ir_responseId;

        //Keep copy of clone of object in its default language
        try
        {
            // If cloning fails the exception is only printed and originalEmailEntry stays null.
            EmailEntry clone = (EmailEntry) this.clone();
            SetDefaultLanguageClone(clone);
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
        }
    }

    //Keep copy of clone of object in its default language
    public void SetDefaultLanguageClone(EmailEntry emailEntry)
    {
        try
        {
            // Stores a clone rather than the passed object; on CloneNotSupportedException the
            // previous snapshot is kept.
            this.originalEmailEntry = (EmailEntry) emailEntry.clone();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public EmailEntry GetDefaultLanguageClone()
    {
        return this.originalEmailEntry;
    }


    /**
     * called by internal mechanisms, do not call yourself.
     */
    @Override
    public void __setDaoSession(DaoSession daoSession)
    {
        this.daoSession = daoSession;
        // A null session also clears myDao, which makes delete, update and refresh throw until a
        // session is set again.
        myDao = daoSession != null ? daoSession.getEmailEntryDao() : null;
    }

    @Override
    public Long getId()
    {
        return id;
    }

    @Override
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

    @Override
    public void setInteractionID(String interactionID)
    {
        this.interactionID = interactionID;
    }

    @Override
    public Boolean getIsLeaf()
    {
        return isLeaf;
    }

    @Override
    public void setIsLeaf(Boolean isLeaf)
    {
        this.isLeaf = isLeaf;
    }

    @Override
    public Long getParentID()
    {
        return parentID;
    }

    @Override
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

    @Override
    public String getUserID()
    {
        return userID;
    }

    @Override
    public void setUserID(String userID)
    {
        this.userID = userID;
    }

    @Override
    public String getSecondaryID()
    {
        return secondaryID;
    }

    @Override
    public void setSecondaryID(String secondaryID)
    {
        this.secondaryID = secondaryID;
    }

    @Override
    public String getRenderType()
    {
        return renderType;
    }

    @Override
    public void setRenderType(String renderType)
    {
        this.renderType = renderType;
    }

    @Override
    public String getCorrectResponses()
    {
        return correctResponses;
    }

    @Override
    public void setCorrectResponses(String correctResponses)
    {
        this.correctResponses = correctResponses;
    }

    @Override
    public Integer getExpectedLines()
    {
        return expectedLines;
    }

    @Override
    public void setExpectedLines(Integer expectedLines)
    {
        this.expectedLines = expectedLines;
    }

    @Override
    public String getPrompt()
    {
        return prompt;
    }

    @Override
    public void setPrompt(String prompt)
    {
        this.prompt = prompt;
    }

    @Override
    public String getScore()
    {
        return score;
    }

    @Override
    public void setScore(String score)
    {
        this.score = score;
    }

    @Override
    public String getDefaultValue()
    {
        return defaultValue;
    }

    @Override
    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    public Boolean getUsingEmail()
    {
        return usingEmail;
    }

    public void setUsingEmail(Boolean usingEmail)
    {
        this.usingEmail = usingEmail;
    }

    @Override
    public Long getAii_itemId()
    {
        return aii_itemId;
    }

    @Override
    public void setAii_itemId(Long aii_itemId)
    {
        this.aii_itemId = aii_itemId;
    }

    @Override
    public Long getIr_responseId()
    {
        return ir_responseId;
    }

    @Override
    public void setIr_responseId(Long ir_responseId)
    {
        this.ir_responseId = ir_responseId;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    @Override
    public AssessmentItem getOwner()
    {
        // Reloads when nothing was resolved yet or the key changed since; for example, after the
        // owner was loaded for key 5, setAii_itemId(7) makes the next call load item 7 instead of
        // returning the cached one.
        if (owner__resolvedKey == null || !owner__resolvedKey.equals(aii_itemId))
        {
            final DaoSession dSession = this.daoSession;
            if (dSession == null)
            {
                // Fails rather than return a cached owner whose key may no longer match.
                throw new DaoException("Entity is detached from DAO context");
            }
            AssessmentItemDao targetDao = dSession.getAssessmentItemDao();
            AssessmentItem owner;
            owner = (AssessmentItem) targetDao.load(aii_itemId);
            this.owner = owner;
            owner__resolvedKey = aii_itemId;
        }
        return owner;
    }

    @Override
    public void setOwner(AssessmentItem owner)
    {
        this.owner = owner;
        // Keeps the key and the resolved marker equal to the object's id, so the next getOwner
        // returns this object without a load; passing null clears both.
        aii_itemId = owner == null ? null : owner.getId();
        owner__resolvedKey = aii_itemId;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public InteractionResponse getEmailEntryResponse()
    {
        // Same reload rule as getOwner: a cached response is returned only while ir_responseId
        // still equals the key it was loaded for.
        if (emailEntryResponse__resolvedKey == null || !emailEntryResponse__resolvedKey.equals(ir_responseId))
        {
            final DaoSession dSession = this.daoSession;
            if (dSession == null)
            {
                throw new DaoException("Entity is detached from DAO context");
            }
            InteractionResponseDao targetDao = dSession.getInteractionResponseDao();
            InteractionResponse emailEntryResponse;
            emailEntryResponse = targetDao.load(ir_responseId);
            this.emailEntryResponse = emailEntryResponse;
            emailEntryResponse__resolvedKey = ir_responseId;
        }
        return emailEntryResponse;
    }

    public void setEmailEntryResponse(InteractionResponse emailEntryResponse)
    {
        this.emailEntryResponse = emailEntryResponse;
        // Updates only the in-memory key; the entry's row keeps its old ir_responseId until update
        // is called.
        ir_responseId = emailEntryResponse == null ? null : emailEntryResponse.getId();
        emailEntryResponse__resolvedKey = ir_responseId;
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    @Override
    public void delete()
    {
        // All three persistence calls need myDao, which exists only after __setDaoSession received
        // a non-null session.
        if (myDao == null)
        {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    @Override
    public void update()
    {
        if (myDao == null)
        {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    @Override
    public void refresh()
    {
        if (myDao == null)
        {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Inserts the entry first so its row exists before the response is linked to it; the entry is
     * stamped with the current user's id and isLeaf starts false.
     */
    public static MkmVO newInst(AbstractDaoSession session)
    {
        EmailEntry emailEntry = new EmailEntry();
        emailEntry.setUserID(Delegate.inst().getModel().getUser().getUserID());
        emailEntry.isLeaf = false;
        ((DaoSession) session).getEmailEntryDao().insert(emailEntry);
        InteractionResponse ir = (InteractionResponse) InteractionResponse.newInst(session);
        ir.setEmailEntryOwner(emailEntry);
        // The response row is saved with its owner link; the entry itself is not updated after
        // setEmailEntryResponse, so its new ir_responseId reaches the database only when the
        // caller later saves the entry.
        ir.update();
        emailEntry.setEmailEntryResponse(ir);
        return emailEntry;
    }

    public static MkmVO mapInOrCreate(AbstractDaoSession session, JSONObject jsonObj, long parentId) throws JSONException
    {
        // Passes no display index, so an existing entry keeps its stored displayIndex.
        return mapInOrCreate(session, jsonObj, parentId, null);
    }

    /**
     * renderType comes from the top-level object, while the identifier and all content fields come
     * from the nested "itemData" object.
     */
    public static MkmVO mapInOrCreate(AbstractDaoSession session, JSONObject jsonObj, long parentId, Integer nextDisplayIndex) throws JSONException
    {
        JSONObject itemData = Utils.dictForKey("itemData", jsonObj);
        String renderType = Utils.stringForKey("mailboxItemType", jsonObj);
        String identifier = Utils.stringForKey("responseIdentifier", itemData);

        // The lookup is scoped to the current user, so the same identifier and parent give
        // separate rows for different users.
        EmailEntry entry = (EmailEntry) selectById(session, identifier, parentId);
        if (entry == null)
        {
            // Only a new entry receives the identity fields; content fields below are overwritten
            // on both new and reused entries, so re-importing refreshes them.
            entry = (EmailEntry) newInst(session);
            entry.interactionID = identifier;
            entry.parentID = parentId;
        }
        entry.renderType = renderType;
        entry.isLeaf = Utils.booleanForKey("isLeaf", jsonObj);
        entry.defaultValue = Utils.stringForKey("defaultValue", itemData);
        entry.correctResponses = Utils.stringForKey("correctResponses", itemData);
        entry.expectedLines = Utils.intForKey("expectedLines", itemData);
        // The prompt is stored after flattenHtml, and plainText later converts it to text again
        // for labels.
        entry.prompt = Utils.flattenHtml(Utils.htmlForKey("prompt", itemData));
        entry.score = Utils.stringForKey("score", itemData);
        entry.usingEmail = Utils.booleanForKey("usingEmail", itemData);
        // displayIndex is changed only when a value is supplied.
        if (nextDisplayIndex != null)
        {
            entry.setDisplayIndex(nextDisplayIndex);
            nextDisplayIndex++;
        }

        return entry;
    }

    public static MkmVO selectById(AbstractDaoSession session, String interactionId, long parentId)
    {
        String userID = Delegate.inst().getModel().getUser().getUserID();

        QueryBuilder<EmailEntry> qb = ((DaoSession) session).getEmailEntryDao().queryBuilder();
        // Filters on interaction id, parent id and current user together.
        List<EmailEntry> list = qb.where(EmailEntryDao.Properties.InteractionID.eq(interactionId), EmailEntryDao.Properties.ParentID.eq(parentId), EmailEntryDao.Properties.UserID.eq(userID)).list();
        // When several rows match, the first element of the unordered query result is returned; no
        // match gives null.
        if (list.size() > 0)
            return list.get(0);
        else
            return null;
    }

    @Override
    public List<MkmVO> navChildren()
    {
        // The interaction has no child items; both child lists are null, not empty.
        return null;
    }

    @Override
    public List<MkmVO> itemChildren()
    {
        return null;
    }

    @Override
    public String itemID()
    {
        return interactionID;
    }

    @Override
    public String itemType()
    {
        return "emailInteraction";
    }

    @Override
    public String itemLabel()
    {
        // The label is the prompt's plain text, so an empty prompt gives an empty label.
        return plainText();
    }

    @Override
    public String plainText()
    {
        return Utils.htmlToText(this.prompt);
    }

    /**
     * x counts interactions and y counts answered ones; from (3, 1) with a non-empty answer the
     * point becomes (4, 2), while a null or empty answer gives (4, 1). Needs an attached session
     * to load the response.
     */
    @Override
    public void amountComplete(Point point)
    {
        point.x++;
        String response = getEmailEntryResponse().getAnswer();
        if (response != null && response.length() > 0)
        {
            point.y++;
        }
    }

    @Override
    public void allResults(JSONArray array)
    {
        // A missing answer is reported as an empty string, so "values" always holds exactly one
        // entry.
        String answer = getEmailEntryResponse().getAnswer() == null ? "" : getEmailEntryResponse().getAnswer();
        ArrayList<String> values = new ArrayList<String>();
        values.add(answer);
        JSONObject dict = new JSONObject();
        try
        {
            dict.put("identifier", this.interactionID);
            dict.put("type", 1);
            dict.put("values", new JSONArray(values));
            dict.put("score", "");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // The object is appended even if one of the puts above threw, in which case it may lack
        // later keys.
        array.put(dict);
    }

    @Override
    public Interaction duplicate(AbstractDaoSession session, long parentId)
    {
        // The copy gets its own new row and its own fresh response through newInst, so userID
        // comes from the current user and aii_itemId is not copied from the source.
        EmailEntry duplicate = (EmailEntry) newInst(session);

        duplicate.prompt = this.prompt;
        duplicate.expectedLines = this.expectedLines;
        duplicate.score = this.score;
        duplicate.correctResponses = this.correctResponses;
        duplicate.displayIndex = this.displayIndex;
        duplicate.interactionID = this.interactionID;
        duplicate.isLeaf = this.isLeaf;
        duplicate.parentID = parentId;
        duplicate.type = this.type;
        duplicate.usingEmail = this.usingEmail;
        duplicate.renderType = this.renderType;
        duplicate.secondaryID = this.secondaryID;
        duplicate.setDefaultValue(this.getDefaultValue());
        // Copies the source's answer into the copy's own response.
        duplicate.getEmailEntryResponse().populateFrom(session, getEmailEntryResponse());

        // Saves the copied fields and the new ir_responseId in one write.
        duplicate.update();
        return duplicate;
    }

    @Override
    public void mapInResults(AbstractDaoSession session, JSONObject results)
    {
        // Only the first element of "values" is used; an empty array leaves the stored answer
        // unchanged.
        if (this.getEmailEntryResponse() != null)
        {
            JSONArray values = Utils.arrayForKey("values", results);
            if (values.length() > 0)
            {
                try
                {
                    this.getEmailEntryResponse().setAnswer(values.getString(0));
                    // The answer is saved on the response row; the entry row itself is not
                    // touched.
                    this.getEmailEntryResponse().update();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void reset(AbstractDaoSession session)
    {
        // Delegates to the response, so the entry's content fields stay as they are.
        this.getEmailEntryResponse().reset(session);
    }

    @Override
    public AssessmentItem parent()
    {
        return this.getOwner();
    }

    @Override
    public void deleteChildren(DaoSession session)
    {
        // Deletes only the response row; the entry's own row is left for the caller to remove.
        session.getInteractionResponseDao().delete(this.getEmailEntryResponse());
    }

    @Override
    public void setDefaultIfRequired()
    {
        // The default applies only when no answer was set (null); an empty-string answer or an
        // empty default leaves things as they are, and the change is not saved here because no
        // update is called.
        if (getEmailEntryResponse().getAnswer() == null && getDefaultValue() != null && getDefaultValue().length() > 0)
        {
            getEmailEntryResponse().setAnswer(this.getDefaultValue());
        }
    }

}
