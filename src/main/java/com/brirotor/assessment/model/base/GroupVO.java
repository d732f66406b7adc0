/*
 * Persists one group interaction (a prompt with selectable options) as a greenDAO entity and
 * converts it to and from the assessment's JSON. The column fields are plain get/set pairs, while
 * the owning AssessmentItem, the InteractionResponse holding the user's answers, and the
 * GroupOption children are loaded lazily through the attached DaoSession. The static helpers
 * create, match or query rows scoped to the current user. The instance methods sort and
 * date-filter the options for display, count completion, write and read results, and deep-copy the
 * group with its options and answers.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// KEEP INCLUDES - put your custom includes here
// KEEP INCLUDES END
public class GroupVO extends Interaction {

    /**
     * Marker substring searched for inside each option's groupOptionID by optionList; the first
     * option containing it is moved to the end of the displayed list.
     */
    public static String kOPTION_NONE_ID               = "NONE_";
    private Long id;
    private Integer displayIndex;
    private String interactionID;
    private Boolean isLeaf;
    private Long parentID;
    private String type;
    private String userID;
    private String secondaryID;
    private String correctResponses;
    private String groupID;
    private String prompt;
    private String score;
    private Boolean fetched;
    private Long aii_itemId;
    private Long ir_responseId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient GroupVODao myDao;

    /**
     * Cached owner; owner__resolvedKey records which aii_itemId this object was loaded for, so a
     * changed key forces a reload.
     */
    private AssessmentItem owner;
    private Long owner__resolvedKey;

    /**
     * Cached response, paired with groupResponse__resolvedKey in the same way as owner is paired
     * with its key.
     */
    private InteractionResponse groupResponse;
    private Long groupResponse__resolvedKey;

    // KEEP FIELDS - put your custom fields here
    private List<GroupOption> options;
    /**
     * Sorted and date-filtered copy of options built once by optionList; reset clears it, but
     * resetOptions does not.
     */
    private List<GroupOption> _optionsList;

    // KEEP FIELDS END

    public GroupVO() {
    }

    public GroupVO(Long id) {
        this.id = id;
    }

    public GroupVO(Long id, Integer displayIndex, String interactionID, Boolean isLeaf, Long parentID, String type, String userID, String secondaryID, String correctResponses, String groupID, String prompt, String score, Boolean fetched, Long aii_itemId, Long ir_responseId) {
        this.id = id;
        this.displayIndex = displayIndex;
        this.interactionID = interactionID;
        this.isLeaf = isLeaf;
        this.parentID = parentID;
        this.type = type;
        this.userID = userID;
        this.secondaryID = secondaryID;
        this.correctResponses = correctResponses;
        this.groupID = groupID;
        this.prompt = prompt;
        this.score = score;
        this.fetched = fetched;
        this.aii_itemId = aii_itemId;
        this.ir_responseId = ir_responseId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // With no session myDao stays null, so delete, update and refresh throw instead of
        // running.
        myDao = daoSession != null ? daoSession.getGroupVODao() : null;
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

    @Override
    public void setDisplayIndex(Integer displayIndex) {
        this.displayIndex = displayIndex;
    }

    // MkmVO method
    @Override
    public String getInteractionID() {
        return interactionID;
    }

    public void setInteractionID(String interactionID) {
        this.interactionID = interactionID;
    }

    public Boolean getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(Boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public Long getParentID() {
        return parentID;
    }

    public void setParentID(Long parentID) {
        this.parentID = parentID;
    }

    // MkmVO method
    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    /**
     * The user this belongs to
     */
    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    // MkmVO method
    @Override
    public String getSecondaryID() {
        return secondaryID;
    }

    public void setSecondaryID(String secondaryID) {
        this.secondaryID = secondaryID;
    }

    public String getCorrectResponses() {
        return correctResponses;
    }

    public void setCorrectResponses(String correctResponses) {
        this.correctResponses = correctResponses;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public Boolean getFetched() {
        return fetched;
    }

    public void setFetched(Boolean fetched) {
        this.fetched = fetched;
    }

    public Long getAii_itemId() {
        return aii_itemId;
    }

    public void setAii_itemId(Long aii_itemId) {
        this.aii_itemId = aii_itemId;
    }

    public Long getIr_responseId() {
        return ir_responseId;
    }

    public void setIr_responseId(Long ir_responseId) {
        this.ir_responseId = ir_responseId;
    }

    /** To-one relationship, resolved on first access. */
    public AssessmentItem getOwner() {
        // Loads again when nothing has been resolved yet or aii_itemId changed since the last
        // load; for example, a cache made for key 5 is reloaded after setAii_itemId(7). While
        // aii_itemId is null the resolved key is also null, so this branch is entered on every
        // call.
        if (owner__resolvedKey == null || !owner__resolvedKey.equals(aii_itemId)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            owner = daoSession.getAssessmentItemDao().load(aii_itemId);
            owner__resolvedKey = aii_itemId;
        }
        return owner;
    }

    // MkmVO method
    @Override
    public void setOwner(AssessmentItem owner) {
        this.owner = owner;
        // Keeps the foreign key and resolved key in step with the given object, so the next
        // getOwner returns it without a query; the owner needs an id already, or the key becomes
        // null.
        aii_itemId = owner == null ? null : owner.getId();
        owner__resolvedKey = aii_itemId;
    }

    /** To-one relationship, resolved on first access. */
    public InteractionResponse getGroupResponse() {
        if (groupResponse__resolvedKey == null || !groupResponse__resolvedKey.equals(ir_responseId)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            groupResponse = daoSession.getInteractionResponseDao().load(ir_responseId);
            groupResponse__resolvedKey = ir_responseId;
        }
        return groupResponse;
    }

    public void setGroupResponse(InteractionResponse groupResponse) {
        this.groupResponse = groupResponse;
        // Same pairing as setOwner: the key comes from the response's id and is marked resolved so
        // getGroupResponse returns this object directly.
        ir_responseId = groupResponse == null ? null : groupResponse.getId();
        groupResponse__resolvedKey = ir_responseId;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public synchronized List<GroupOption> getOptions() {
        // The query result is kept until resetOptions; it is looked up by this entity's id, so the
        // entity must be inserted first.
        if (options == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GroupOptionDao targetDao = daoSession.getGroupOptionDao();
            options = targetDao._queryGroupVO_Options(id);
        }
        return options;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetOptions() {
        options = null;
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    // KEEP METHODS - put your custom methods here

    /* ****************************************************************************************************************
     * MkmVO methods
     ******************************************************************************************************************/

    // static creator
    public static MkmVO newInst(AbstractDaoSession session) {
        // Inserted at once so it gets an id before the response links back to it through
        // setGroupOwner.
        GroupVO vo = new GroupVO();
        // The current user's id is stamped here because selectById and selectUnfetchedItems only
        // return rows for that user.
        vo.setUserID(Delegate.inst().getModel().getUser().getUserID());
        vo.setIsLeaf(false);
        vo.setFetched(false);
        ((DaoSession)session).getGroupVODao().insert(vo);
        InteractionResponse rsp = (InteractionResponse)InteractionResponse.newInst(session);
        rsp.setGroupOwner(vo);
        rsp.update();
        // The response key is set on the in-memory object after the insert, so it reaches the
        // database only when vo is later updated, as duplicate does at its end.
        vo.setGroupResponse(rsp);
        return vo;
    }
    @SuppressWarnings("unused")
    public static MkmVO mapInOrCreate(AbstractDaoSession session, JSONObject json, long ownerID, Integer pDisplayIndex) throws JSONException {
        JSONObject itemData = Utils.dictForKey("itemData", json);
        String aiiID        = Utils.stringForKey("responseIdentifier", itemData);
        GroupVO vo          = (GroupVO) selectById(session, aiiID, ownerID);

        // does not exist - create it
        if(null == vo) {
            vo = (GroupVO) newInst(session);
            vo.setInteractionID(aiiID);
            vo.setParentID(ownerID);
        }
        // everything else
        vo.setIsLeaf(Utils.booleanForKey("isLeaf", json));
        vo.setCorrectResponses(Utils.stringForKey("correctResponses", itemData));
        vo.setPrompt(Utils.flattenHtml(Utils.htmlForKey("prompt", itemData)));
        vo.setScore(Utils.stringForKey("score", itemData));
        vo.setGroupID(Utils.stringForKey("groupId", itemData));

        // Display index changes only when one is given; otherwise an existing row keeps its index
        // and a new row keeps null.
        if(pDisplayIndex != null) {
            vo.setDisplayIndex(pDisplayIndex);
            pDisplayIndex = Integer.valueOf(pDisplayIndex + 1);
        }
        return vo;
    }

    // query
    public static MkmVO selectById(AbstractDaoSession session, String itemID, long parentID) {
        List<GroupVO> list;
        String userID = Delegate.inst().getModel().getUser().getUserID();
        list   = ((DaoSession)session).getGroupVODao()
                .queryBuilder()
                .where(GroupVODao.Properties.InteractionID.eq(itemID),
                        GroupVODao.Properties.ParentID.eq(parentID),
                        GroupVODao.Properties.UserID.eq(userID))
                .list();

        // If several rows match, the first one the query returns is used; no match gives null.
        if(list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Rows whose fetched flag is null or false and which belong to the current user; greenDAO ANDs
     * the whereOr group with the following where.
     */
    public static List<GroupVO> selectUnfetchedItems(AbstractDaoSession session) {
        String userID   = Delegate.inst().getModel().getUser().getUserID();
        QueryBuilder<GroupVO> query  = ((DaoSession)session).getGroupVODao().queryBuilder();
        List<GroupVO> list = query
                .whereOr(GroupVODao.Properties.Fetched.isNull(),
                        GroupVODao.Properties.Fetched.eq(false))
                .where(GroupVODao.Properties.UserID.eq(userID)).list();

        return list;
    }

    // id for an item
    @Override
    public String itemID() { return interactionID; }
    // label like to show in a menu
    @Override
    public String itemLabel() { return plainText(); }
    // type
    @Override
    public String itemType() { return "groupInteraction"; }
    // parent in model
    @Override
    public AssessmentItem parent() { return getOwner(); }
    // children
    @Override
    public List<MkmVO> itemChildren() { return null; }
    // navchildren
    @Override
    public List<MkmVO> navChildren() { return null; }

    /* ****************************************************************************************************************
     * GroupVO methods
     ******************************************************************************************************************/


    // plain version of prompt
    public String plainText() {
        return Utils.htmlToText(prompt);
    }

    // return sorted list of choices
    public List<GroupOption> optionList() {
        // Built once and then returned as is, so later option changes or a new day do not show
        // until reset clears it.
        if(_optionsList == null) {
            _optionsList = new ArrayList<>();
            // add to local list
            _optionsList.addAll(getOptions());
            // sort and return list
            Collections.sort(_optionsList, new Comparator<GroupOption>() {
                @Override
                public int compare(final GroupOption object1, final GroupOption object2) {
                    // A null display index sorts as 0; indices null, 2, 1 come out as null, 1, 2.
                    // Collections.sort is stable, so equal indices keep their query order.
                    Integer left = object1.getDisplayIndex() == null ? 0 : object1.getDisplayIndex();
                    Integer right = object2.getDisplayIndex() == null ? 0 : object2.getDisplayIndex();
                    return left.compareTo(right);
                }
            });

            // date comparison - remove if not in range
            Date today = new Date();
            for(Iterator<GroupOption> iter = _optionsList.iterator(); iter.hasNext(); ) {
                GroupOption grpOpt = iter.next();
                // Guards against removing one element twice: an option both not yet started and
                // already ended is removed once, since a second iter.remove would throw
                // IllegalStateException.
                boolean hasToBeGood = true;
                // Options starting after now or ending before now are dropped; an option with
                // neither date always stays.
                if ((grpOpt.getStartDate() != null) && grpOpt.getStartDate().after(today)) {
                    // not in range; remove from list
                    hasToBeGood = false;
                    iter.remove();
                }
                if(hasToBeGood) {
                    if ((grpOpt.getEndDate() != null) && grpOpt.getEndDate().before(today)) {
                        // not in range; remove from list
                        iter.remove();
                    }
                }
            }

            // build list of arguments in the correct order. Place "none above" at end
            GroupOption noneAbove = null;
            for(GroupOption opt : _optionsList) {
                // Only the first option whose id contains the marker is moved, and every option
                // needs a non-null groupOptionID here.
                if(-1 < opt.getGroupOptionID().indexOf(kOPTION_NONE_ID)) {
                    // remove "none" option; add at end later
                    noneAbove = opt;
                    break;
                }
            }
            if(noneAbove != null) {
                // Removing and adding again puts that option last while the others keep their
                // sorted order.
                _optionsList.remove(noneAbove);
                _optionsList.add(noneAbove);
            }
        }
        return _optionsList;
    }

    // check if an Option item has been answered
    public boolean hasResponse(GroupOption it) {
        // Answered means the option is in the response's selected-option list, as decided by that
        // list's contains.
        List<GroupOption> args = getGroupResponse().getGroupOptionAnswers();
        boolean hasAnswer = args.contains(it);
        return hasAnswer;
    }


    // display actions
    @Override
    public void amountComplete(Point status) {
        // x counts interactions and y counts completed ones; for example, (3, 2) becomes (4, 3)
        // when this group is answered.
        status.x += 1; // increment total
        // increment completed if has answer
        if((getGroupResponse().getGroupOptionAnswers().size() > 0) || (getGroupResponse().getAnswer() != null) || (getOptions().size() == 0)) {
            status.y += 1; // has answer
        }

    }

    // serialize into JSON
    @Override
    public void allResults(JSONArray out) {
        // build the values field
        JSONArray reponseArray = new JSONArray();
        // Values list the selected options' ids in the order the response returns them.
        List<GroupOption> opts = getGroupResponse().getGroupOptionAnswers();
        for(GroupOption opt : opts) {
            reponseArray.put(opt.getGroupOptionID());
        }

        // build the record
        JSONObject rsp = new JSONObject();
        // On a JSONException the stack trace is printed and the possibly partial record is still
        // appended.
        try {
            rsp.put("identifier", interactionID);
            rsp.put("type", 0);
            rsp.put("values", reponseArray);
            rsp.put("score", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        out.put(rsp);
    }

    // duplicate
    @Override
    public Interaction duplicate(AbstractDaoSession session, long ownerID) {
        // newInst inserts a new group and its own response, and stamps the current user instead of
        // copying this group's user.
        GroupVO newGroupVO = (GroupVO) newInst(session);
        newGroupVO.setCorrectResponses(this.getCorrectResponses());
        newGroupVO.setPrompt(this.getPrompt());
        newGroupVO.setScore(this.getScore());
        newGroupVO.setGroupID(this.getGroupID());
        newGroupVO.setDisplayIndex(this.getDisplayIndex());
        newGroupVO.setInteractionID(this.getInteractionID());
        newGroupVO.setIsLeaf(this.getIsLeaf());
        newGroupVO.setParentID(ownerID);
        newGroupVO.setType(this.getType());
        newGroupVO.setSecondaryID(this.getSecondaryID());

        // duplicate children
        Map<String, GroupOption> map = new HashMap<>();
        List<GroupOption> grops = this.getOptions();
        List<GroupOption> backToSession = new ArrayList<GroupOption>();
        // Each option copy is made under the new group's id; the map indexes the copies by
        // groupOptionID so answers can be matched to them later.
        for(GroupOption gro : grops) {
            GroupOption gropDup = (GroupOption) gro.duplicate(session, newGroupVO.getId());
            gropDup.setOwner(newGroupVO);
            backToSession.add(gropDup);
            map.put(gropDup.getGroupOptionID(), gropDup);
        }
        // to session
        DaoSession daoSession = (DaoSession)session;
        daoSession.getGroupOptionDao().updateInTx(backToSession);

        // populate the child
        InteractionResponse rspDup = newGroupVO.getGroupResponse();
        // Copies the response's own data first; the selected options are linked separately below
        // because they must point at the copies, not at the originals.
        rspDup.populateFrom(session, this.getGroupResponse());

        // iterate through duplicates, and set answer owner
        List<GroupOption> groAns = this.getGroupResponse().getGroupOptionAnswers();
        List<GroupOption> updateList = new ArrayList<GroupOption>();

        for(GroupOption gro : groAns) {
            // Every original answer must match one of this group's option ids; a missing match
            // gives null and the next line throws. If two options share an id, the map holds only
            // the last copy.
            GroupOption gropDup2 = map.get(gro.getGroupOptionID());
            gropDup2.setAnswerOwner(newGroupVO.getGroupResponse());
            updateList.add(gropDup2);
        }
        // to session
        daoSession.getGroupOptionDao().updateInTx(updateList);

        // Persists the copied fields and the response key that newInst set only in memory.
        newGroupVO.update();
        return newGroupVO;
    }

    // clear choice answers and map in the result values
    @Override
    public void mapInResults(AbstractDaoSession session, JSONObject valueArray) {
        // Clears the previous selection before mapping the new one, so results replace earlier
        // answers rather than merging with them.
        if(getGroupResponse() != null) {
            InteractionResponse ir = getGroupResponse();
            List<GroupOption> items = ir.getGroupOptionAnswers();
            for (GroupOption item : items) {
                item.setAnswerOwner(null);
            }
            // to session
            DaoSession daoSession = (DaoSession) session;
            // Unlinked options are saved in one batch, and the cached answer list is then reset so
            // the next read queries again.
            daoSession.getGroupOptionDao().updateInTx(items);
            // clear array - only need to do this once
            ir.resetGroupOptionAnswers();
            ir.setAnswer(null);
            ir.update();

            // build keyvalue map
            Map<String, GroupOption> map = new HashMap<>();

            List<GroupOption> args = getOptions();
            for (GroupOption opt : args) {
                map.put(opt.getGroupOptionID(), opt);
            }

            // Each value is looked up among this group's option ids: a match becomes a selected
            // option and anything else is stored as the free-text answer. With values ["A", "x"]
            // and an option A, A is selected and the answer becomes "x"; if several values are
            // unknown, the last one is kept.
            JSONArray valueList = Utils.arrayForKey("values", valueArray);
            List<GroupOption> backToSession = new ArrayList<>();
            for (int i = 0; i < valueList.length(); i += 1) {
                try {
                    String val = valueList.getString(i);
                    GroupOption opt = map.get(val);
                    if (opt != null) {
                        opt.setAnswerOwner(ir);
                        backToSession.add(opt);
                    }
                    else {
                        ir.setAnswer(val);
                        ir.update();
                    }
                } catch (JSONException ex) {
                    // A value that cannot be read is logged and skipped while the loop continues.
                    ex.printStackTrace();
                }
            }

            // Newly selected options are saved in one batch after the loop.
            daoSession.getGroupOptionDao().updateInTx(backToSession);
        }
    }

    // override to clear local storage
    @Override
    public void reset(AbstractDaoSession session) {
        // Clears the response too, and drops the cached sorted list so the next optionList
        // rebuilds it and checks dates again.
        super.reset(session);
        getGroupResponse().reset(session);

        _optionsList = null;
    }

    // override to delete children
    @Override
    public void deleteChildren(DaoSession session)
    {
        List<GroupOption> options = getOptions();
        // Options are deleted in one transaction, then the relation cache is dropped so a later
        // getOptions queries again instead of returning deleted entities.
        session.getGroupOptionDao().deleteInTx(options);
        resetOptions();
    }

    // first answer to be chosen
    public GroupOption firstAnswer() {
        GroupOption firstAnswer = null;
        // Returns the first selected option in the answer list's order, or null when nothing is
        // selected.
        List<GroupOption> responses = getGroupResponse().getGroupOptionAnswers();
        if(responses.size() > 0) {
            firstAnswer = responses.get(0);
        }
        return firstAnswer;
    }

    // KEEP METHODS END

}
