/*
 * Multiple-choice and drop-down interaction stored through greenDAO. It maps an item's JSON into
 * this row plus MultiChoiceOption rows, keeps answers as options whose answer owner is the linked
 * InteractionResponse, and turns those answers back into result JSON. Options are read lazily
 * through getOptions, then ordered or shuffled once into the cached optionList. For drop-downs,
 * options whose text carries a first-level list value gain synthetic BRANCH_ options, so
 * multiOptionList can build a two-level menu. Methods that touch options, owner or response need
 * an attached DaoSession, and newInst must run first for a new interaction, since it inserts the
 * row and creates its response.
 */
package com.brirotor.assessment.model.base;

import android.graphics.Point;
import android.util.Log;

import com.brirotor.assessment.constants.AssessmentConstants;
import com.brirotor.assessment.model.wrapper.MultilistValue;
import com.brirotor.assessment.model.wrapper.Wrapper;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.MkmVO;
import com.brirotor.mkmbase.utils.Utils;

import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.DaoException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** MultiChoice - interaction */
public class MultiChoice extends Interaction implements Cloneable {

    /**
     * Marker placed in the IDs of the synthetic branch options made in mapInOrCreate. The code
     * tests for it with indexOf, so it may appear anywhere in an ID, not only at the start.
     */
    public static String kOPTION_MULTI_BRANCH_ID = "BRANCH_";
    /**
     * Marker in the ID of an option that stands for a free-text answer. When such an option is
     * chosen, the typed text is kept in the response's answer field, and multiOptionList leaves
     * these options out.
     */
    public static String kOPTION_NONE_ID = "NONE_";

    //save the original language imported version so you can refer to it in other languages
    private MultiChoice originalMultiChoice = null;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient MultiChoiceDao myDao;

    /**
     * Primary key assigned on insert. getOptions and mapInOrCreate use it as the owner key of the
     * option rows, so it must be set before options are read or created.
     */
    private Long id;
    private Integer displayIndex;
    private String interactionID;
    private Boolean isLeaf;
    private Long parentID;
    private String type;
    private String userID;
    private String secondaryID;
    private String correctResponses;
    private Integer maxChoices;
    private Integer minChoices;
    private String prompt;
    private String score;
    private Boolean shuffle;
    private String renderType;
    private String defaultIdentifier;
    /**
     * Foreign key of the owning AssessmentItem; getOwner loads again whenever it differs from
     * owner__resolvedKey.
     */
    private Long aii_itemId;
    /**
     * Foreign key of the InteractionResponse whose linked options are the chosen answers.
     */
    private Long ir_responseId;

    private AssessmentItem owner;
    /**
     * Key the cached owner was loaded for; null means nothing has been loaded yet.
     */
    private Long owner__resolvedKey;

    private InteractionResponse multiChoiceResponse;
    private Long multiChoiceResponse__resolvedKey;

    /**
     * Lazily loaded option rows in query order. Changes to this list are not stored; the option
     * rows themselves must be updated.
     */
    private List<MultiChoiceOption> options;
    /**
     * Cached display order built by optionList. It stays fixed until reset clears it, so a
     * shuffled order is kept across calls.
     */
    private List<MultiChoiceOption> _optionsList;
    /**
     * Cached two-level tree built by multiOptionList; it is rebuilt only when null or empty.
     */
    private List<MultilistValue> _multioptionList;

    private Wrapper wrapper;

    public MultiChoice() {
    }

    public MultiChoice(Long id) {
        this.id = id;
    }

    public MultiChoice(Long id, Integer displayIndex, String interactionID, Boolean isLeaf, Long parentID, String type, String userID, String secondaryID, String correctResponses, Integer maxChoices, Integer minChoices, String prompt, String score, Boolean shuffle, String renderType, String defaultIdentifier, Long aii_itemId, Long ir_responseId) {
        this.id = id;
        this.displayIndex = displayIndex;
        this.interactionID = interactionID;
        this.isLeaf = isLeaf;
        this.parentID = parentID;
        this.type = type;
        this.userID = userID;
        this.secondaryID = secondaryID;
        this.correctResponses = correctResponses;
        this.maxChoices = maxChoices;
        this.minChoices = minChoices;
        this.prompt = prompt;
        this.score = score;
        this.shuffle = shuffle;
        this.renderType = renderType;
        this.defaultIdentifier = defaultIdentifier;
        this.aii_itemId = aii_itemId;
        this.ir_responseId = ir_responseId;


        // Takes a shallow copy right after the fields are assigned, and SetDefaultLanguageClone
        // stores a copy of that copy. Later edits to this entity's plain fields therefore leave
        // the snapshot unchanged, but Object.clone copies references, so lists and related objects
        // are shared.
        try {
            //keep the original default language version of this question
            SetDefaultLanguageClone((MultiChoice) this.clone());
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a clone of mcq rather than mcq itself, so later changes to mcq's own fields do not
     * reach the stored copy. A clone failure is only printed and leaves the previous value in
     * place.
     */
    public void SetDefaultLanguageClone(MultiChoice mcq){
        try {
            this.originalMultiChoice = (MultiChoice) mcq.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns null when the entity was built with either short constructor and
     * SetDefaultLanguageClone was never called.
     */
    public MultiChoice GetDefaultLanguageClone(){
        return this.originalMultiChoice;
    }
    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // myDao follows the session, so a null session detaches the entity, and delete, update and
        // refresh then throw DaoException.
        myDao = daoSession != null ? daoSession.getMultiChoiceDao() : null;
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

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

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

    public Integer getMaxChoices() {
        return maxChoices;
    }

    public void setMaxChoices(Integer maxChoices) {
        this.maxChoices = maxChoices;
    }

    public Integer getMinChoices() {
        return minChoices;
    }

    public void setMinChoices(Integer minChoices) {
        this.minChoices = minChoices;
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

    public Boolean getShuffle() {
        return shuffle;
    }

    public void setShuffle(Boolean shuffle) {
        this.shuffle = shuffle;
    }

    public String getRenderType() {
        return renderType;
    }

    public void setRenderType(String renderType) {
        this.renderType = renderType;
    }

    public String getDefaultIdentifier() {
        return defaultIdentifier;
    }

    public void setDefaultIdentifier(String defaultIdentifier) {
        this.defaultIdentifier = defaultIdentifier;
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
        // Loads only when the foreign key differs from the key of the cached owner. After setOwner
        // the two match, so the passed object is returned without a query.
        Long __key = this.aii_itemId;
        if (owner__resolvedKey == null || !owner__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AssessmentItemDao targetDao = daoSession.getAssessmentItemDao();
            owner = targetDao.load(__key);
            owner__resolvedKey = __key;
        }
        return owner;
    }

    @Override
    public void setOwner(AssessmentItem owner) {
        this.owner = owner;
        aii_itemId = owner == null ? null : owner.getId();
        // Marks the given owner as already resolved for its key, so getOwner returns it without a
        // load; passing null clears the foreign key as well.
        owner__resolvedKey = aii_itemId;
    }

    /** To-one relationship, resolved on first access. */
    public InteractionResponse getMultiChoiceResponse() {
        Long __key = this.ir_responseId;
        // Same lazy rule as getOwner, keyed on ir_responseId.
        if (multiChoiceResponse__resolvedKey == null || !multiChoiceResponse__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            InteractionResponseDao targetDao = daoSession.getInteractionResponseDao();
            multiChoiceResponse = targetDao.load(__key);
            multiChoiceResponse__resolvedKey = __key;
        }
        return multiChoiceResponse;
    }

    public void setMultiChoiceResponse(InteractionResponse multiChoiceResponse) {
        this.multiChoiceResponse = multiChoiceResponse;
        ir_responseId = multiChoiceResponse == null ? null : multiChoiceResponse.getId();
        // Changes only the in-memory foreign key; the stored row keeps its old ir_responseId until
        // update is called.
        multiChoiceResponse__resolvedKey = ir_responseId;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public synchronized List<MultiChoiceOption> getOptions() {
        // The query runs once. Later calls return the same list object until resetOptions, so
        // options added to the database afterwards are not seen.
        if (options == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MultiChoiceOptionDao targetDao = daoSession.getMultiChoiceOptionDao();
            List<MultiChoiceOption> optionsNew = targetDao._queryMultiChoice_Options(id);
            synchronized (this) {
                if(options == null) {
                    options = optionsNew;
                }
            }
        }
        return options;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetOptions() {
        // Only drops the cached list; the rows are untouched, and the next getOptions queries
        // again.
        options = null;
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Inserts first so the entity gets an id, then creates the response and points it back at the
     * new interaction. The userID comes from the delegate's model, which must have a user. The
     * response id is set on the interaction only in memory; it reaches the database with a later
     * update call, as in duplicate.
     */
    public static MkmVO newInst(AbstractDaoSession s) {
        MultiChoice newinst = new MultiChoice();
        newinst.setUserID(Delegate.inst().getModel().getUser().getUserID());
        newinst.setIsLeaf(false);
        newinst.setShuffle(false);

        ((DaoSession)s).getMultiChoiceDao().insert(newinst);

        InteractionResponse response = (InteractionResponse) InteractionResponse.newInst(s);
        response.setMultiChoiceOwner(newinst);
        response.update();

        newinst.setMultiChoiceResponse(response);
        return newinst;
    }

    /*
    access item data
    */
    public static MkmVO mapInOrCreate(AbstractDaoSession s, JSONObject o, long parentID, Integer displayindex)
    throws JSONException {

        // The mailbox item type becomes the render type and selects the drop-down path below;
        // other values take the plain choice path.
        String type = Utils.stringForKey("mailboxItemType", o);

        JSONObject itemdata = Utils.dictForKey("itemData", o);
        String identifier = Utils.stringForKey("responseIdentifier", itemdata);

        // Existing rows are matched on identifier, parent and current user, so importing the same
        // item again refreshes that row instead of adding one. Only a newly created row gets
        // identifier and parent set.
        MultiChoice multichoice = (MultiChoice) selectById(s, identifier, parentID);
        if (multichoice == null) {
            multichoice = (MultiChoice) newInst(s);
            multichoice.setInteractionID(identifier);
            multichoice.setParentID(parentID);
        }

        multichoice.setSecondaryID(Utils.stringForKey("secondaryResponseId", itemdata));
        multichoice.setRenderType(type);
        multichoice.setIsLeaf(Utils.booleanForKey("isLeaf", o));

        multichoice.setDefaultIdentifier(Utils.stringForKey("defaultIdentifier", itemdata));
        multichoice.setCorrectResponses(Utils.stringForKey("correctResponses", itemdata));

        multichoice.setMaxChoices(Utils.intForKey("maxChoices", itemdata));
        multichoice.setMinChoices(Utils.intForKey("minChoices", itemdata));

        multichoice.setPrompt(Utils.flattenHtml(Utils.htmlForKey("prompt", itemdata)));

        multichoice.setScore(Utils.stringForKey("score", itemdata));

        multichoice.setShuffle(Utils.booleanForKey("shuffle", itemdata));

        // options are numbered from zero within this interaction
        Integer didx = 0;
        // A null displayindex leaves the stored index unchanged; it is separate from the option
        // counter didx.
        if (displayindex != null) {
            multichoice.setDisplayIndex(displayindex);
        }

        JSONArray jao = Utils.arrayForKey("simpleChoices", itemdata);
        if (jao != null) {

            List<MultiChoiceOption> options = new ArrayList<>();
            List<String> multiAdded = new ArrayList<>();

            for (int i1 = 0; i1 < jao.length(); i1++) {
                JSONObject json1 = jao.getJSONObject(i1);

                //check for dropdown, and add the multilist branch options
                if ("dropDownInteraction".equals(type)) {

                    // For a drop-down, listValueAt(1, …) gives the option text's first-level
                    // value. When that value differs from the full text and has not been seen yet,
                    // a synthetic branch option with ID BRANCH_ plus that value is created just
                    // before the current option.
                    String fulltext = Utils.flattenHtml(Utils.stringForKey("text", json1));
                    String multi = MultiChoiceOption.listValueAt(1, fulltext);
                    if (multi != null && !multiAdded.contains(multi) && !multi.equals(fulltext)) {

                        // Copies the option's JSON so the branch keeps the other fields while
                        // identifier and text are replaced; json1 itself is still mapped unchanged
                        // below.
                        JSONObject multijobj = new JSONObject(json1.toString());
                        multijobj.put("identifier", MultiChoice.kOPTION_MULTI_BRANCH_ID + multi);
                        multijobj.put("text", multi);

                        MultiChoiceOption mcoption1 = (MultiChoiceOption) MultiChoiceOption.mapInOrCreate(s, multijobj, multichoice.getId(), didx);
                        mcoption1.setOwner(multichoice);
                        options.add(mcoption1);

                        multiAdded.add(multi);

                        // Branch options and real options share one counter, so display indexes
                        // stay unique and each branch sits just before its first child. Example:
                        // two options whose first-level value is X give BRANCH_X at 0, then the
                        // two options at 1 and 2.
                        didx++;

                    }

                }

                MultiChoiceOption mcoption = (MultiChoiceOption) MultiChoiceOption.mapInOrCreate(s, json1, multichoice.getId(), didx);
                mcoption.setOwner(multichoice);
                options.add(mcoption);
                didx++;

            }

            MultiChoiceOptionDao oDao = ((DaoSession) s).getMultiChoiceOptionDao();

            // Saves the owner links set above in one transaction.
            oDao.updateInTx(options);

        }

        return multichoice;
    }

    public static MkmVO selectById(AbstractDaoSession s, String identifier, long parentid) {

        // Results are scoped to the logged-in user, so the same identifier under the same parent
        // can exist once per user.
        String uid = Delegate.inst().getModel().getUser().getUserID();

        List<MultiChoice> list = ((DaoSession)s).getMultiChoiceDao().queryBuilder().where(
                MultiChoiceDao.Properties.InteractionID.eq(identifier),
                MultiChoiceDao.Properties.ParentID.eq(parentid),
                MultiChoiceDao.Properties.UserID.eq(uid)
        ).list();

        // If several rows match, the first one the query returns is used.
        if (list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }

    }

    @Override
    public String itemID() {
        return this.interactionID;
    }

    @Override
    public String itemLabel() {
        return plainText();
    }

    public String plainText() {
        return Utils.htmlToText(prompt);
    }

    @Override
    public int rowCount() {
        // Adds one row per option to the superclass count; this loads options and needs an
        // attached session.
        return super.rowCount() + getOptions().size();
    }

    public List<MultiChoiceOption> optionList() {

        // Built once and cached; reset sets it back to null so the next call orders the options
        // again.
        if (_optionsList == null) {

            _optionsList = new ArrayList<>();
            _optionsList.addAll(getOptions());

            if (shuffle) {

                // Sorting by id gives the list a fixed starting order before fixed options are
                // taken out; null ids count as 0.
                Collections.sort(_optionsList, new Comparator<MultiChoiceOption>() {

                    public int compare(MultiChoiceOption s1, MultiChoiceOption s2) {
                        Long index1 = s1.getId();
                        if (index1 ==null) index1= 0l;
                        Long index2 = s2.getId();
                        if (index2 ==null) index2= 0l;

                        return index1.compareTo(index2);
                    }
                });

                // remove fixed items and put them back

                List<MultiChoiceOption> fixed = new ArrayList<>();
                // After each removal the index is set to -1, so the loop restarts from the first
                // element, and the shift caused by remove cannot skip an element.
                for (int ii = 0; ii < _optionsList.size(); ii++) {

                    MultiChoiceOption thisOption = _optionsList.get(ii);
                    if (thisOption.isFixed()) {
                        fixed.add(thisOption);
                        _optionsList.remove(thisOption);
                        ii = -1;
                    }

                }

                // A new time-based seed gives a different order each time the cache is rebuilt.
                long seed = System.nanoTime();
                Collections.shuffle(_optionsList, new Random(seed));

                for (MultiChoiceOption fixedOption: fixed) {

                    // Fixed options go back at their displayIndex(), clamped to the end of the
                    // list, in the order they were removed. Example: with three shuffled options,
                    // a fixed one with index 5 goes to position 3, the last slot; with index 1 it
                    // becomes the second entry.
                    int place = fixedOption.displayIndex();
                    _optionsList.add((place>_optionsList.size())? _optionsList.size() : place, fixedOption);
                    Log.v("MCQ", "moving to " + place);

                }

            } else {

                // Without shuffle the order is by displayIndex, with null as 0. Collections.sort
                // is stable, so ties keep the query order.
                Collections.sort(_optionsList, new Comparator<MultiChoiceOption>() {

                    public int compare(MultiChoiceOption s1, MultiChoiceOption s2) {
                        Integer index1 = s1.getDisplayIndex();
                        if (index1 ==null) index1= 0;
                        Integer index2 = s2.getDisplayIndex();
                        if (index2 ==null) index2= 0;

                        return index1.compareTo(index2);
                    }
                });

            }



        }
        return _optionsList;

    }



    /**
     * True as soon as one option ID contains the branch marker; loads options if needed.
     */
    public boolean isMultiList() {

        for (MultiChoiceOption mcqo : getOptions()) {
            if (mcqo.getMultiChoiceOptionID().indexOf(kOPTION_MULTI_BRANCH_ID) >= 0) {

                return true;

            }
        }
        return false;

    }

    public List<MultilistValue> multiOptionList() {

        // An empty tree counts as not built, so a question with no usable options rebuilds on
        // every call.
        if (_multioptionList == null || _multioptionList.size()==0) {

            Map<String, MultilistValue> mlv = new HashMap<>();

            //initialize _optionsList if reqd
            optionList();
            // Sorts the cached option list in place, so once this runs optionList returns display
            // order even when shuffle is on. Display order matters here: each branch option comes
            // before its children, so the parent entry already exists when a child looks it up.
            Collections.sort(_optionsList, new Comparator<MultiChoiceOption>() {

                public int compare(MultiChoiceOption s1, MultiChoiceOption s2) {
                    Integer index1 = s1.getDisplayIndex();
                    if (index1 ==null) index1= 0;
                    Integer index2 = s2.getDisplayIndex();
                    if (index2 ==null) index2= 0;

                    return index1.compareTo(index2);
                }
            });

            for (MultiChoiceOption mcqo : _optionsList) {
                if (mcqo.getMultiChoiceOptionID().indexOf(kOPTION_MULTI_BRANCH_ID) >= 0) {

                    // Branch options become first-level entries keyed by their text, which is the
                    // first-level value; a later branch with the same text is ignored.
                    if (mlv.get(mcqo.getText()) == null) {
                        mlv.put(mcqo.getText(), firstLevelEntry(mcqo));
                    }

                } else {

                    // Free-text options are left out of the menu.
                    if (mcqo.getMultiChoiceOptionID().indexOf(kOPTION_NONE_ID) >= 0) {
                        continue;
                    }

                    // A child finds its parent through its own first-level value and is shown with
                    // its second-level value. Example: an option whose first-level value is X
                    // joins the entry keyed X.
                    MultilistValue mlv1 = mlv.get(mcqo.listValue(1));
                    if (mlv1 == null) {
                        // An option with no second level is a first-level entry of its own.
                        mlv.put(mcqo.getText(), firstLevelEntry(mcqo));
                        continue;
                    }

                    MultilistValue mlvAdd = new MultilistValue();
                    mlvAdd.setOption(mcqo);
                    mlvAdd.setOptionText(mcqo.getText());
                    mlvAdd.setText(mcqo.listValue(2));
                    mlvAdd.setDisplayIndex(mcqo.getDisplayIndex());
                    mlv1.getChildren().add(mlvAdd);

                }
            }

            // HashMap order is not defined, so the entries are sorted by the display index of the
            // option each came from.
            _multioptionList = new ArrayList<>(mlv.values());
            Collections.sort(_multioptionList, new Comparator<MultilistValue>() {

                public int compare(MultilistValue s1, MultilistValue s2) {
                    Integer index1 = s1.getDisplayIndex();
                    if (index1 ==null) index1= 0;
                    Integer index2 = s2.getDisplayIndex();
                    if (index2 ==null) index2= 0;
                    return index1.compareTo(index2);
                }
            });

            for (MultilistValue mlv1 : _multioptionList) {
                mlv1.toString();
            }


        }

        return _multioptionList;

    }

    /** A first-level entry of the multi-option list, its children still to come. */
    private static MultilistValue firstLevelEntry(MultiChoiceOption option) {
        // Text and option text both take the option's text, and children start as an empty mutable
        // list that multiOptionList appends to.
        MultilistValue entry = new MultilistValue();
        entry.setChildren(new ArrayList<MultilistValue>());
        entry.setOption(option);
        entry.setOptionText(option.getText());
        entry.setText(option.getText());
        entry.setDisplayIndex(option.getDisplayIndex());
        return entry;
    }

    public String[] multiOptionListStrings() {

         // Gives the first-level labels in multiOptionList order, so an index into this array
         // matches an index into that list.
         List<String> strings = new ArrayList<>();

        for (MultilistValue x: multiOptionList()) {

            strings.add(x.getText());

        }

        String[] strarr = ((List<String>)strings).toArray(new String[0]);

        return strarr;

    }

    public List<MultilistValue> optionsFor(String selected) {

        for (MultilistValue mcqo : multiOptionList()) {
            // Matches on option ID, so a branch entry is found by its full ID, BRANCH_ plus the
            // value. Returns that entry's live children list, or null when no entry matches.
            if (mcqo.getOption().getMultiChoiceOptionID().equals(selected)) {

                return mcqo.getChildren();

            }
        }
        return null;

    }

    public MultilistValue listOptionWith(String txt) {
        for (MultilistValue mlv : multiOptionList()) {

            // Matches on option text. For branch entries that text is the first-level value, which
            // is what indexOfChildOptionFor passes in.
            if (mlv.getOption().getText().equals(txt)) {

                return mlv;

            }

        }
        return null;
    }

    public int indexOfChildOptionFor(MultiChoiceOption o) {
        // Finds the parent entry from the option's first-level value, then counts the option's
        // position among that entry's children. Example: with children A, B, C and o carrying B's
        // ID, the result is 1; an entry with no children gives -1.
        MultilistValue mlv = listOptionWith(o.listValue(1));
        int pos = -1;
        for (MultilistValue mlvc : mlv.getChildren()) {
            pos++;
            if (mlvc.getOption().getMultiChoiceOptionID().equals(o.getMultiChoiceOptionID())) {
                break;
            }

        }
        return pos;
    }


    public boolean hasResponse(MultiChoiceOption opt) {

        // Loads the response and tests membership in its answer list; equality follows
        // MultiChoiceOption's equals.
        return getMultiChoiceResponse().getMultiChoiceAnswers().contains(opt);

    }

    @Override
    public void amountComplete(Point count) {
        InteractionResponse response = getMultiChoiceResponse();

        // count.x gathers how many answers are required and count.y how many are given, capped at
        // the required number. Example: minChoices 0 counts as 1 required; minChoices 3 with 2
        // answers adds 3 to x and 2 to y.
        int ctall = Math.max(1, minChoices);
        count.x += ctall;

        int compall = Math.min(ctall, response.getMultiChoiceAnswers().size());
        count.y += compall;

        // One given answer is taken back when a free-text option is chosen but its text is empty,
        // or, for a multilist, when the branch answer's ID compares equal to the first answer's
        // ID.
        if (hasOtherAnswer() && (getMultiChoiceResponse().getAnswer() == null || getMultiChoiceResponse().getAnswer().length() == 0)) {
            count.y--;
        }else{
            if(isMultiList() && branchAnswer()!= null && branchAnswer().getMultiChoiceOptionID() == firstAnswer().getMultiChoiceOptionID()) {
                count.y--;
            }
        }
    }

    @Override
    public void allResults(JSONArray results) {

        // Collects answer IDs for the single-entry cases; the drop-down case with a free-text
        // option builds its own arrays instead.
        JSONArray jarr = new JSONArray();
        if ("dropDownInteraction".equals(getType())) {

            // A drop-down with a free-text option reports two entries: the interactionID with only
            // that option's ID, then the secondaryID with the typed text, or an empty string when
            // there is none.
            if (otherAnswer()!= null) {

                JSONObject jobj = new JSONObject();
                JSONArray ansvalarr = new JSONArray();
                ansvalarr.put(otherAnswer().getMultiChoiceOptionID());

                try {
                    jobj.put("identifier", interactionID);
                    jobj.put("type", AssessmentConstants.INTERACTION_TYPE.IT_DROPDOWN.value());
                    jobj.put("values", ansvalarr);
                    // The score is sent empty in every entry. A JSONException is only printed, and
                    // the object is still added to results.
                    jobj.put("score", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                results.put(jobj);

                jobj = new JSONObject();
                ansvalarr = new JSONArray();
                ansvalarr.put(getMultiChoiceResponse().getAnswer()==null? "" : getMultiChoiceResponse().getAnswer());

                try {
                    jobj.put("identifier", secondaryID);
                    jobj.put("type", AssessmentConstants.INTERACTION_TYPE.IT_DROPDOWN.value());
                    jobj.put("values", ansvalarr);
                    jobj.put("score", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                results.put(jobj);

            } else {

                // Otherwise every chosen option ID goes under interactionID with the drop-down
                // type.
                for (MultiChoiceOption o : getMultiChoiceResponse().getMultiChoiceAnswers()) {
                    jarr.put(o.getMultiChoiceOptionID());
                }

                JSONObject jobj = new JSONObject();
                try {
                    jobj.put("identifier", interactionID);
                    jobj.put("type", AssessmentConstants.INTERACTION_TYPE.IT_DROPDOWN.value());
                    jobj.put("values", jarr);
                    jobj.put("score", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                results.put(jobj);

            }

        } else {

            // For plain choice, all chosen IDs go under interactionID with the choice type. When a
            // free-text option is chosen, the typed text follows as a second entry under
            // secondaryID.
            for (MultiChoiceOption o : getMultiChoiceResponse().getMultiChoiceAnswers()) {
                jarr.put(o.getMultiChoiceOptionID());
            }



            JSONObject jobj = new JSONObject();
            try {
                jobj.put("identifier", interactionID);
                jobj.put("type", AssessmentConstants.INTERACTION_TYPE.IT_CHOICE.value());
                jobj.put("values", jarr);
                jobj.put("score", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            results.put(jobj);

            if (otherAnswer()!= null) {

                jobj = new JSONObject();
                jarr = new JSONArray();
                jarr.put(getMultiChoiceResponse().getAnswer()==null? "" : getMultiChoiceResponse().getAnswer());
                try {
                    jobj.put("identifier", secondaryID);
                    jobj.put("type", AssessmentConstants.INTERACTION_TYPE.IT_CHOICE.value());
                    jobj.put("values", jarr);
                    jobj.put("score", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                results.put(jobj);

            }
        }

    }


    @Override
    public Interaction duplicate(AbstractDaoSession s, long newParentId) {

        // newInst gives the copy its own row, a fresh response and the current user's ID, so
        // userID is not copied from this instance.
        final MultiChoice newinst = (MultiChoice) newInst(s);

        newinst.setMinChoices(minChoices);
        newinst.setMaxChoices(maxChoices);
        newinst.setCorrectResponses(correctResponses);
        newinst.setPrompt(prompt);
        newinst.setScore(score);
        newinst.setShuffle(shuffle);
        newinst.setDisplayIndex(displayIndex);
        newinst.setInteractionID(interactionID);
        newinst.setIsLeaf(isLeaf);
        // Only the parent changes; interactionID is kept, so the copy answers to the same result
        // identifiers.
        newinst.setParentID(newParentId);
        newinst.setType(type);
        newinst.setRenderType(renderType);
        newinst.setSecondaryID(secondaryID);
        newinst.setDefaultIdentifier(defaultIdentifier);

        // Copies are keyed by option ID so the source's chosen answers can be pointed at their
        // copies below. This relies on every answered option's ID being among the copied options.
        final Map<String,MultiChoiceOption> optionsNew = new HashMap<>();
        List<MultiChoiceOption> optionsCopied = new ArrayList<>();
        for (MultiChoiceOption o : getOptions()) {
            MultiChoiceOption on = (MultiChoiceOption) o.duplicate(s, newinst.getId());
            on.setOwner(newinst);
            optionsCopied.add(on);
            optionsNew.put(on.getMultiChoiceOptionID(), on);
        }

        DaoSession daoSession = (DaoSession) s;
        MultiChoiceOptionDao dOption = daoSession.getMultiChoiceOptionDao();
        dOption.updateInTx(optionsCopied);

        // Copies the response data through populateFrom before the answer links are rebuilt.
        newinst.getMultiChoiceResponse().populateFrom(s, getMultiChoiceResponse());

        List<MultiChoiceOption> opts = new ArrayList<>();
        for (MultiChoiceOption o : getMultiChoiceResponse().getMultiChoiceAnswers()) {
            MultiChoiceOption on = optionsNew.get(o.getMultiChoiceOptionID());
            // newinst.multiChoiceResponse was set by newInst, so the field is read directly
            // without a load.
            on.setAnswerOwner(newinst.multiChoiceResponse);
            opts.add(on);
        }

        dOption.updateInTx(opts);

        // Saves the fields set after the insert, including the ir_responseId assigned in newInst.
        newinst.update();

        return newinst;
    }

    @Override
    public void mapInResults(AbstractDaoSession s, JSONObject result) {
        // Nothing is mapped when no response is linked.
        if (getMultiChoiceResponse() == null) {
            return;
        }

        int type = Utils.intForKey("type", result);
        JSONArray answersarr = Utils.arrayForKey("values", result);

        InteractionResponse response = getMultiChoiceResponse();
        // Choice and drop-down results replace the whole answer set. The current answers are
        // detached and saved, and the cached answer list is reset before the new IDs are linked.
        if (type == AssessmentConstants.INTERACTION_TYPE.IT_DROPDOWN.value() || type == AssessmentConstants.INTERACTION_TYPE.IT_CHOICE.value()) {

            List<MultiChoiceOption> answeredOptions = response.getMultiChoiceAnswers();
            for (MultiChoiceOption o : answeredOptions) {
                o.setAnswerOwner(null);
            }

            DaoSession daoSession = (DaoSession) s;
            MultiChoiceOptionDao dOption = daoSession.getMultiChoiceOptionDao();
            dOption.updateInTx(answeredOptions);

            response.resetMultiChoiceAnswers();

            // Values are looked up by option ID; a value that matches no option is treated as free
            // text for an other answer.
            Map<String,MultiChoiceOption> optionLookup = new HashMap<>();
            for (MultiChoiceOption option : getOptions()) {
                optionLookup.put(option.getMultiChoiceOptionID(), option);
            }

            List<MultiChoiceOption> optionsSet = new ArrayList<>();
            for (int ii = 0; ii < answersarr.length(); ii++) {

                try {
                    MultiChoiceOption option = optionLookup.get(answersarr.getString(ii));
                    if (option != null) {
                        option.setAnswerOwner(response);
                        optionsSet.add(option);
                    } else {
                        //no valid options were chosen, so assume an other response
                        response.setAnswer(answersarr.getString(0));
                        daoSession.getInteractionResponseDao().update(response);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            // Saves all new answer links in one transaction.
            dOption.updateInTx(optionsSet);

        } else if (type == AssessmentConstants.INTERACTION_TYPE.IT_TEXT.value()) {
            try {
                // For a text result only the first value counts, and an empty one leaves the
                // stored answer unchanged. An empty array throws JSONException, which is printed,
                // and the response is then not updated.
                String ansText = answersarr.getString(0);
                if (ansText.length() > 0)
                    response.setAnswer(ansText);

                ((DaoSession) s).getInteractionResponseDao().update(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public MultiChoiceOption firstAnswer() {

        // Returns null when nothing is chosen.
        List<MultiChoiceOption> answerarr = getMultiChoiceResponse().getMultiChoiceAnswers();
        if (answerarr.size() > 0)
            return answerarr.get(0);
        return null;

    }

    public MultiChoiceOption otherAnswer() {
        for (MultiChoiceOption option : getMultiChoiceResponse().getMultiChoiceAnswers()) {
            // Returns the first chosen option whose ID contains NONE_, or null; hasOtherAnswer is
            // built on this.
            if (-1 < option.getMultiChoiceOptionID().indexOf(kOPTION_NONE_ID)) {
                return option;
            }
        }
        return null;

    }
    public MultiChoiceOption branchAnswer() {
        for (MultiChoiceOption option : getMultiChoiceResponse().getMultiChoiceAnswers()) {
            // Same search with the branch marker, giving the chosen first-level option of a
            // multilist.
            if (-1 < option.getMultiChoiceOptionID().indexOf(kOPTION_MULTI_BRANCH_ID)) {
                return option;
            }
        }
        return null;
    }

    public boolean hasOtherAnswer() {
        return (otherAnswer() != null);
    }

    @Override
    public void reset(AbstractDaoSession s) {
        // Clears the response, then drops the cached order so the next optionList orders again and
        // reshuffles when shuffle is on.
        super.reset(s);

        InteractionResponse response = getMultiChoiceResponse();
        response.reset(s);

        //force recalculation of options
        _optionsList = null;

    }

    @Override
    public void deleteChildren(DaoSession daoSession) {

        // Deletes all option rows in one transaction, then drops the cached list so a later
        // getOptions queries again instead of returning deleted rows.
        List<MultiChoiceOption> options = getOptions();
        daoSession.getMultiChoiceOptionDao().deleteInTx(options);

        resetOptions();

    }

    /**
     * Keeps optionList order, shuffled or not, and turns each option's HTML into plain text.
     */
    public String[] optionListAsStringArray() {

        List<MultiChoiceOption> options = optionList();
        List<String> stringsArr = new ArrayList<>();

        for (MultiChoiceOption option : options) {
            stringsArr.add(Utils.fromHtml(option.getText()).toString());
        }
        String[] chars = new String[stringsArr.size()];
        chars = stringsArr.toArray(chars);

        return chars;
    }

    public Wrapper getWrapper() {
        return wrapper;
    }

    public void setWrapper(Wrapper wrapper) {

        this.wrapper = wrapper;

    }

    @Override
    public void setDefaultIfRequired() {

        InteractionResponse response = getMultiChoiceResponse();
        List<MultiChoiceOption> options= response.getMultiChoiceAnswers();


        // The default applies only when nothing is chosen and defaultIdentifier is non-empty, and
        // only to the option whose ID equals it exactly.
        if (options.size() == 0 &&
                this.getDefaultIdentifier() != null &&
                this.defaultIdentifier.length() >0
        ) {

            for (MultiChoiceOption o: getOptions()) {

                if (o.getMultiChoiceOptionID().equals(this.defaultIdentifier)) {
                    setAnswer(o);
                    // Resets the response's cached answers so the next read includes the option
                    // just linked.
                    response.resetMultiChoiceAnswers();
                    break;
                }

            }

        }

    }


    public void setAnswer(MultiChoiceOption option) {
        // add selected MultiChoiceOption as an answer

        // first check current answer and set relation to null
        InteractionResponse response = getMultiChoiceResponse();
        List<MultiChoiceOption> options= response.getMultiChoiceAnswers();

        // Choosing an option this response already owns deselects it.
        if (response.equals(option.getAnswerOwner())) {
            // deselect
            option.setAnswerOwner(null);
        }
        else {

            //clear existing answers once the maximum is reached
            if (options.size() == this.getMaxChoices()) {

                // When the answer count equals maxChoices, all existing answers are released
                // first. Example: with maxChoices 1 and A chosen, picking B clears A and then
                // selects B.
                for (MultiChoiceOption existingOption : options) {
                    existingOption.setAnswerOwner(null);
                }
                // Uses the entity's own session, so the entity must be attached.
                daoSession.getMultiChoiceOptionDao().updateInTx(options);

            }

            option.setAnswerOwner(response);

        }
        // Saves only the option. The response gets a new updated time in memory, and its cached
        // answer list is not reset here.
        option.update();
        response.setUpdated(new Date());


    }

    //region MkmVO implementation
    @Override
    public String itemType() {
        // Fixed type name reported through MkmVO.
        return "Choiceinteraction";
    }

    @Override
    public AssessmentItem parent() {
        // The parent is the owning AssessmentItem, loaded lazily through getOwner.
        return getOwner();
    }

    @Override
    public List<MkmVO> itemChildren() {
        // Returns null rather than the options, so no child items are reported through MkmVO for
        // this interaction.
        return null;
    }

    @Override
    public List<MkmVO> navChildren() {
        return null;
    }
    //endregion
}
