package com.brirotor.assessment.model.base;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.MkmVO;
import com.brirotor.mkmbase.utils.Utils;

import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.DaoException;

import java.util.List;

import org.json.JSONObject;

/**
 * Database entity for one Likert option row. Rows are looked up by likertOptionID, parentID and
 * the current user's ID together, so the same identifier can exist once per parent and per user.
 */
public class LikertOption extends Option  {

    private Long id;
    private Integer displayIndex;
    private Boolean fixed;
    private String likertOptionID;
    private String matchGroup;
    private Integer matchMax;
    private Integer matchMin;
    private Long parentID;
    private String text;
    private String userID;
    private Long ls_likertId;
    private Long lt_likertId;
    private Long ra_responseId;
    private Long lot_targetId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient LikertOptionDao myDao;

    private Likert sourceParent;
    private Long sourceParent__resolvedKey;

    private Likert targetParent;
    private Long targetParent__resolvedKey;

    private InteractionResponse answerOwner;
    private Long answerOwner__resolvedKey;

    private LikertOption target;
    private Long target__resolvedKey;

    private List<LikertOption> source;

    public LikertOption() {
    }

    public LikertOption(Long id) {
        this.id = id;
    }

    public LikertOption(Long id, Integer displayIndex, Boolean fixed, String likertOptionID, String matchGroup, Integer matchMax, Integer matchMin, Long parentID, String text, String userID, Long ls_likertId, Long lt_likertId, Long ra_responseId, Long lot_targetId) {
        this.id = id;
        this.displayIndex = displayIndex;
        this.fixed = fixed;
        this.likertOptionID = likertOptionID;
        this.matchGroup = matchGroup;
        this.matchMax = matchMax;
        this.matchMin = matchMin;
        this.parentID = parentID;
        this.text = text;
        this.userID = userID;
        this.ls_likertId = ls_likertId;
        this.lt_likertId = lt_likertId;
        this.ra_responseId = ra_responseId;
        this.lot_targetId = lot_targetId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Without a session myDao is null, and delete, update and refresh then throw DaoException.
        myDao = daoSession != null ? daoSession.getLikertOptionDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Integer getDisplayIndex() {
        return displayIndex;
    }

    public void setDisplayIndex(Integer displayIndex) {
        this.displayIndex = displayIndex;
    }

    public Boolean getFixed() {
        return fixed;
    }

    public void setFixed(Boolean fixed) {
        this.fixed = fixed;
    }

    public String getLikertOptionID() {
        return likertOptionID;
    }

    public void setLikertOptionID(String likertOptionID) {
        this.likertOptionID = likertOptionID;
    }

    public String getMatchGroup() {
        return matchGroup;
    }

    public void setMatchGroup(String matchGroup) {
        this.matchGroup = matchGroup;
    }

    public Integer getMatchMax() {
        return matchMax;
    }

    public void setMatchMax(Integer matchMax) {
        this.matchMax = matchMax;
    }

    public Integer getMatchMin() {
        return matchMin;
    }

    public void setMatchMin(Integer matchMin) {
        this.matchMin = matchMin;
    }

    public Long getParentID() {
        return parentID;
    }

    public void setParentID(Long parentID) {
        this.parentID = parentID;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public Long getLs_likertId() {
        return ls_likertId;
    }

    public void setLs_likertId(Long ls_likertId) {
        this.ls_likertId = ls_likertId;
    }

    public Long getLt_likertId() {
        return lt_likertId;
    }

    public void setLt_likertId(Long lt_likertId) {
        this.lt_likertId = lt_likertId;
    }

    public Long getRa_responseId() {
        return ra_responseId;
    }

    public void setRa_responseId(Long ra_responseId) {
        this.ra_responseId = ra_responseId;
    }

    public Long getLot_targetId() {
        return lot_targetId;
    }

    public void setLot_targetId(Long lot_targetId) {
        this.lot_targetId = lot_targetId;
    }

    /** To-one relationship, resolved on first access. */
    public Likert getSourceParent() {
        Long __key = this.ls_likertId;
        // The cached object is reused only while the foreign key matches the key it was loaded
        // with. Changing ls_likertId directly makes the next call reload. While the key is null,
        // the cached key also stays null, so every call goes back to the DAO.
        if (sourceParent__resolvedKey == null || !sourceParent__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            sourceParent = daoSession.getLikertDao().load(__key);
            sourceParent__resolvedKey = __key;
        }
        return sourceParent;
    }

    public void setSourceParent(Likert sourceParent) {
        this.sourceParent = sourceParent;
        // The foreign key and the cached key are set together, so the next getSourceParent returns
        // this object without reloading. A parent with a null id stores a null key.
        ls_likertId = sourceParent == null ? null : sourceParent.getId();
        sourceParent__resolvedKey = ls_likertId;
    }

    /** To-one relationship, resolved on first access. */
    public Likert getTargetParent() {
        Long __key = this.lt_likertId;
        if (targetParent__resolvedKey == null || !targetParent__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            targetParent = daoSession.getLikertDao().load(__key);
            targetParent__resolvedKey = __key;
        }
        return targetParent;
    }

    public void setTargetParent(Likert targetParent) {
        this.targetParent = targetParent;
        lt_likertId = targetParent == null ? null : targetParent.getId();
        targetParent__resolvedKey = lt_likertId;
    }

    /** To-one relationship, resolved on first access. */
    public InteractionResponse getAnswerOwner() {
        Long __key = this.ra_responseId;
        if (answerOwner__resolvedKey == null || !answerOwner__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            answerOwner = daoSession.getInteractionResponseDao().load(__key);
            answerOwner__resolvedKey = __key;
        }
        return answerOwner;
    }

    public void setAnswerOwner(InteractionResponse answerOwner) {
        this.answerOwner = answerOwner;
        ra_responseId = answerOwner == null ? null : answerOwner.getId();
        answerOwner__resolvedKey = ra_responseId;
    }

    /** To-one relationship, resolved on first access. */
    public LikertOption getTarget() {
        Long __key = this.lot_targetId;
        if (target__resolvedKey == null || !target__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            target = daoSession.getLikertOptionDao().load(__key);
            target__resolvedKey = __key;
        }
        return target;
    }

    public void setTarget(LikertOption target) {
        this.target = target;
        lot_targetId = target == null ? null : target.getId();
        target__resolvedKey = lot_targetId;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public synchronized List<LikertOption> getSource() {
        // The list is queried once by this entity's id and then kept until resetSource.
        // Synchronization keeps two threads from running the first query at the same time.
        if (source == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            LikertOptionDao targetDao = daoSession.getLikertOptionDao();
            source = targetDao._queryLikertOption_Source(id);
        }
        return source;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetSource() {
        source = null;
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
     * Create a new LikertOption for the current user
     * Add instance to the database
     * @return new instance
     */
    public static MkmVO newInst(
            final AbstractDaoSession sess)
    {
        // New instance
        LikertOption o = new LikertOption();

        // The new row is stamped with the current user's ID, so selectById for that user can find
        // it later.
        String userID = Delegate.inst().getModel().getUser().getUserID();
        o.setUserID(userID);
        o.setFixed(Boolean.FALSE);

        // Add instance to the database
        ((DaoSession) sess).getLikertOptionDao().insert(o);
        return o;
    }

    /**
     * Search the database for a JSONObject with the same identifier=likertOptionID as jObject.
     * If not found, create a new instance
     * Map contents of jObject to the MkmVO
     * So, the instance will have the same data as the JSONObject
     *
     * @return MkmVO added/updated
     */
    public static MkmVO mapInOrCreate(
            AbstractDaoSession sess,
            JSONObject jObject,
            long parentID)
    {
        // Passing a null displayIndex keeps any display index already stored.
        return LikertOption.mapInOrCreate(sess, jObject, parentID, null);
    }
    
    /**
     * Search the database for a JSONObject with the same identifier=likertOptionID as jObject.
     * If not found, create a new instance
     * Map contents of jObject to the MkmVO
     * So, the instance will have the same data as the JSONObject
     * 
     * @param displayIndex if not null, set getDisplayIndex() to this value
     * @return MkmVO added/updated
     */
    public static MkmVO mapInOrCreate(
            AbstractDaoSession sess,
            JSONObject jObject,
            long parentID,
            Integer displayIndex)
    {
        // The JSON "identifier" value is matched against likertOptionID, together with parentID
        // and the current user. The same identifier under another parent or user creates a new
        // row.
        String key = Utils.stringForKey("identifier", jObject);

        // Search database or create new instance
        LikertOption o = (LikertOption) 
                LikertOption.selectById(sess, key, parentID);
        if (o == null) {
            o = (LikertOption) LikertOption.newInst(sess);
            // Assign non-change fields
            o.setLikertOptionID(key);
            o.setParentID(parentID);
        }

        // Map contents of jObject to the MkmVO
        o.setFixed(Utils.booleanForKey("fixed", jObject));
        o.setMatchMax(Utils.intForKey("matchMax", jObject));
        o.setMatchMin(Utils.intForKey("matchMin", jObject));
        o.setMatchGroup(Utils.stringForKey("matchGroup", jObject));
        o.setText(Utils.stringForKey("text", jObject));
        // A null displayIndex leaves the stored display index as it is.
        if (displayIndex != null) {
            o.setDisplayIndex(displayIndex);
            displayIndex++;
        }

        return o;
    }

    /**
     * Search the database for this ID
     * @return null if not found
     */
    public static MkmVO selectById(
            AbstractDaoSession sess,
            String id,
            long parentID)
    {
        String userID = Delegate.inst().getModel().getUser().getUserID();
        List<LikertOption> list =
                ((DaoSession) sess)
                        .getLikertOptionDao()
                        .queryBuilder()
                        .where(
                                LikertOptionDao.Properties.LikertOptionID.eq(id),
                                LikertOptionDao.Properties.ParentID.eq(parentID),
                                LikertOptionDao.Properties.UserID.eq(userID)
                        )
                        .list();
        // Only the first match is returned if several rows share the same identifier, parent and
        // user.
        if (list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * Return name of data type
     */
    @Override
    public String itemType() {
        return "likertInteractionOption";
    }

    /**
     * Return ID of this object
     */ 
    @Override
    public String itemID() {
        // itemID and itemLabel both return likertOptionID.
        return this.getLikertOptionID();
    }

    /**
     * Return text describing this object, for use in list views.
     */
    @Override
    public String itemLabel() {
        return this.getLikertOptionID();
    }

    @Override
    public List<MkmVO> itemChildren() {
        // Returns null rather than an empty list, so callers must check for null.
        return null;
    }

    @Override
    public List<MkmVO> navChildren() {
        return null;
    }

    /**
     * Create a newly inserted clone of this instance
     */
    public MkmVO duplicate(
            AbstractDaoSession sess,
            long parentID)
    {
        // newInst inserts a row for the current user with fixed set to FALSE. The copied values
        // reach the database only through the update() call below, which needs this instance
        // attached to a DAO session. The relation keys are not copied. likertOptionID is kept, so
        // selectById with the new parentID finds the copy.
        LikertOption o = (LikertOption) LikertOption.newInst(sess);
        o.setDisplayIndex(this.getDisplayIndex());
        o.setParentID(parentID);
        o.setFixed(this.getFixed());
        o.setLikertOptionID(this.getLikertOptionID());
        o.setMatchGroup(this.getMatchGroup());
        o.setMatchMax(this.getMatchMax());
        o.setMatchMin(this.getMatchMin());
        o.setText(this.getText());
        o.update();

        return o;
    }

    /**
     * Return the source parent if set, otherwise the target parent
     */
    public Likert getParent() {
        // Both parents may be null, in which case this returns null. The second getSourceParent
        // call is served from the cache when the key is set. A detached entity throws DaoException
        // here.
        if (this.getSourceParent() != null)
            return this.getSourceParent();
        else
            return this.getTargetParent();
    }

}
