/*
 * Holds one section of an assessment as a greenDAO entity and links it into a tree: a section
 * belongs either to a test part or to a parent section, and holds child sections and assessment
 * items. mapInOrCreate builds or updates that tree from JSON, matching existing rows by section
 * ID, parent and current user, and assigning display indexes from each child's position. itemsList
 * merges items and subsections by display index, optionally shuffled, and feeds navigation. The
 * rest of the methods walk the tree recursively, items first and then subsections, to gather
 * resources, results, progress and attachments, or to copy, reset and delete it.
 */
package com.brirotor.assessment.model.base;

import android.graphics.Point;

import com.brirotor.assessment.model.AttachmentData;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.MkmVO;
import com.brirotor.mkmbase.utils.Utils;

import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.DaoException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Section extends MkmVO implements java.lang.Cloneable {

    /**
     * Primary key; newInst gets it from the insert, and mapInOrCreate and duplicate pass it to
     * children as their parent key.
     */
    private Long id;
    private String customText;
    private Integer displayIndex;
    private Boolean isLeaf;
    /**
     * Set by mapInOrCreate and duplicate to the test part or parent section id, apart from the
     * ps_testPartId and ss_parentId foreign keys below.
     */
    private Long parentID;
    private String rubricBlockValue;
    private String rubricBlockVIew;
    private String sectionID;
    private Boolean shuffle;
    private String title;
    private String userID;
    /**
     * Foreign key to the owning TestPart, kept in step by setOwner and read by getOwner.
     */
    private Long ps_testPartId;
    /**
     * Foreign key to the parent Section, kept in step by setParentSection and used by selectById
     * to find child sections.
     */
    private Long ss_parentId;
    /**
     * Copy of this section taken in the full constructor; the other constructors leave it null.
     */
    private Section originalSection;
    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient SectionDao myDao;

    private TestPart owner;
    /**
     * Key that owner was last loaded for; getOwner reloads when it no longer equals ps_testPartId.
     */
    private Long owner__resolvedKey;

    private Section parentSection;
    private Long parentSection__resolvedKey;

    /**
     * Cached to-many lists, null until first read or after a reset.
     */
    private List<Section> sections;
    private List<AssessmentItem> items;

    public Section() {
    }

    public Section(Long id) {
        this.id = id;
    }

    public Section(Long id, String customText, Integer displayIndex, Boolean isLeaf, Long parentID, String rubricBlockValue, String rubricBlockVIew, String sectionID, Boolean shuffle, String title, String userID, Long ps_testPartId, Long ss_parentId) {
        this.id = id;
        this.customText = customText;
        this.displayIndex = displayIndex;
        this.isLeaf = isLeaf;
        this.parentID = parentID;
        this.rubricBlockValue = rubricBlockValue;
        this.rubricBlockVIew = rubricBlockVIew;
        this.sectionID = sectionID;
        this.shuffle = shuffle;
        this.title = title;
        this.userID = userID;
        this.ps_testPartId = ps_testPartId;
        this.ss_parentId = ss_parentId;
        try {
            // The clone captures the field values just assigned, and SetDefaultLanguageClone
            // clones it again, so originalSection does not share identity with this instance.
            SetDefaultLanguageClone((Section) clone());
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    public void SetDefaultLanguageClone(Section instance) {
        try {
            originalSection = (Section) instance.clone();

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    public Section GetDefaultLanguageClone() {
        return originalSection;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getSectionDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCustomText() {
        return customText;
    }

    public void setCustomText(String customText) {
        this.customText = customText;
    }

    public Integer getDisplayIndex() {
        return displayIndex;
    }

    public void setDisplayIndex(Integer displayIndex) {
        this.displayIndex = displayIndex;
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

    public String getRubricBlockValue() {
        return rubricBlockValue;
    }

    public void setRubricBlockValue(String rubricBlockValue) {
        this.rubricBlockValue = rubricBlockValue;
    }

    public String getRubricBlockVIew() {
        return rubricBlockVIew;
    }

    public void setRubricBlockVIew(String rubricBlockVIew) {
        this.rubricBlockVIew = rubricBlockVIew;
    }

    public String getSectionID() {
        return sectionID;
    }

    public void setSectionID(String sectionID) {
        this.sectionID = sectionID;
    }

    public Boolean getShuffle() {
        return shuffle;
    }

    public void setShuffle(Boolean shuffle) {
        this.shuffle = shuffle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public Long getPs_testPartId() {
        return ps_testPartId;
    }

    public void setPs_testPartId(Long ps_testPartId) {
        this.ps_testPartId = ps_testPartId;
    }

    public Long getSs_parentId() {
        return ss_parentId;
    }

    public void setSs_parentId(Long ss_parentId) {
        this.ss_parentId = ss_parentId;
    }

    /** To-one relationship, resolved on first access. */
    public TestPart getOwner() {
        // The cache counts as stale whenever the foreign key has changed since the last load, so
        // setting ps_testPartId directly forces a reload on the next call; with a null key the
        // check fails every time and the DAO is asked again.
        if (owner__resolvedKey == null || !owner__resolvedKey.equals(ps_testPartId)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TestPartDao targetDao = daoSession.getTestPartDao();
            owner = targetDao.load(ps_testPartId);
            owner__resolvedKey = ps_testPartId;
        }
        return owner;
    }

    public void setOwner(TestPart owner) {
        this.owner = owner;
        // Keeps the foreign key and the resolved key equal, so the next getOwner returns this
        // object without a query.
        ps_testPartId = owner == null ? null : owner.getId();
        owner__resolvedKey = ps_testPartId;
    }

    /** To-one relationship, resolved on first access. */
    public Section getParentSection() {
        if (parentSection__resolvedKey == null || !parentSection__resolvedKey.equals(ss_parentId)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SectionDao targetDao = daoSession.getSectionDao();
            parentSection = targetDao.load(ss_parentId);
            parentSection__resolvedKey = ss_parentId;
        }
        return parentSection;
    }

    public void setParentSection(Section parentSection) {
        this.parentSection = parentSection;
        ss_parentId = parentSection == null ? null : parentSection.getId();
        parentSection__resolvedKey = ss_parentId;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public synchronized List<Section> getSections() {
        // Queried once by this section's id and then held; later changes in the database are not
        // seen until resetSections.
        if (sections == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SectionDao targetDao = daoSession.getSectionDao();
            sections = targetDao._querySection_Sections(id);
        }
        return sections;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetSections() {
        sections = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public synchronized List<AssessmentItem> getItems() {
        if (items == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AssessmentItemDao targetDao = daoSession.getAssessmentItemDao();
            items = targetDao._querySection_Items(id);
        }
        return items;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetItems() {
        items = null;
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
     * Inserts at once so the new section has an id before any child refers to it; userID is the
     * current user from the model, and isLeaf and shuffle start false.
     */
    public static MkmVO newInst(AbstractDaoSession dao) {
        Section section = new Section();
        section.setUserID(Delegate.inst().getModel().getUser().getUserID());
        section.setIsLeaf(false);
        section.setShuffle(false);
        ((DaoSession) dao).getSectionDao().insert(section);
        return section;
    }

    @Override
    public String itemType() {
        return "AssessmentSection";
    }

    public static MkmVO mapInOrCreate(AbstractDaoSession session, JSONObject dict, long testPartID) throws JSONException {
        return Section.mapInOrCreate(session, dict, testPartID, null, null);
    }

    /**
     * Looks up an existing section by the "customText" value, parent key and user, or creates one,
     * then overwrites its fields from dict and recurses into "children". Field changes to the
     * returned section are not written here; for a child section the parent call's updateInTx
     * writes them. testPartID is used for a top-level section, sectionID for a nested one.
     */
    public static MkmVO mapInOrCreate(AbstractDaoSession session, JSONObject dict, Long testPartID, Long sectionID, Integer displayIndex) throws JSONException {
        Section section;
        String key = Utils.stringForKey("customText", dict);
        section = (Section) Section.selectById(session, key, sectionID, testPartID);
        if (section == null) {
            section = (Section) Section.newInst(session);
            section.setSectionID(key);
            // Prefers the test part id, so a nested section (testPartID null) records its parent
            // section id.
            section.setParentID(testPartID != null ? testPartID : sectionID);
        }
        // A null displayIndex leaves any stored index unchanged.
        if (displayIndex != null) {
            section.setDisplayIndex(displayIndex);
            displayIndex++;
        }
        section.setIsLeaf(Utils.booleanForKey("isLeaf", dict));
        section.setTitle(Utils.flattenHtml(Utils.stringForKey("title", dict)));
        // shuffle and both rubric fields come from the nested "itemData" object, not from dict
        // itself.
        JSONObject extraDict = Utils.dictForKey("itemData", dict);
        section.setShuffle(Utils.booleanForKey("shuffle", extraDict));
        section.setRubricBlockVIew(Utils.stringForKey("rubricBlockView", extraDict));
        section.setRubricBlockValue(Utils.flattenHtml(Utils.htmlForKey("rubricBlockValue", extraDict)));

        // Without a "children" array the existing child rows are left as they are.
        JSONArray sectionChildren = Utils.arrayForKey("children", dict);
        if (sectionChildren != null) {
            List<Section> sections = new ArrayList<>();
            List<AssessmentItem> items = new ArrayList<>();
            // The loop index is each child's display index, shared between sections and items:
            // children [item, section, item] get 0, 1 and 2, which is the order itemsList sorts
            // them back into.
            for (int i = 0; i < sectionChildren.length(); ++i) {
                JSONObject part = sectionChildren.getJSONObject(i);
                String type = Utils.stringForKey("mailboxItemType", part);

                // Children whose mailboxItemType is neither value are skipped; "AssessmentSection"
                // is the same string itemType returns.
                if ("AssessmentSection".equals(type)) {
                    Section section1 = (Section) Section.mapInOrCreate(session, part, null, section.getId(), i);
                    // Sets ss_parentId on the child, which is the key selectById matches on when
                    // the same JSON is mapped again.
                    section1.setParentSection(section);
                    sections.add(section1);
                } else if ("AssessmentItem".equals(type)) {
                    AssessmentItem ai = (AssessmentItem) AssessmentItem.mapInOrCreate(session, part, section.getId(), i);
                    ai.setOwner(section);
                    items.add(ai);
                }
            }
            ((DaoSession) session).getSectionDao().updateInTx(sections);
            ((DaoSession) session).getAssessmentItemDao().updateInTx(items);
        }
        return section;
    }

    /**
     * Filters by section ID, current user, and either the parent section or the test part, with
     * the parent section checked first; the first match wins if several rows qualify.
     */
    public static MkmVO selectById(AbstractDaoSession session, String sectionID, Long sectionParentId, Long testPartID) {
        List<Section> sections = null;
        String userID = Delegate.inst().getModel().getUser().getUserID();
        SectionDao s = ((DaoSession) session).getSectionDao();
        if (sectionParentId != null) {
            sections = s.queryBuilder().where(SectionDao.Properties.SectionID.eq(sectionID), SectionDao.Properties.Ss_parentId.eq(sectionParentId), SectionDao.Properties.UserID.eq(userID)).list();
        } else if (testPartID != null) {
            sections = s.queryBuilder().where(SectionDao.Properties.SectionID.eq(sectionID), SectionDao.Properties.Ps_testPartId.eq(testPartID), SectionDao.Properties.UserID.eq(userID)).list();
        }
        if(sections.size()>0){
            return sections.get(0);
        }else return null;
    }

    @Override
    public MkmVO parent() {
        // Only a section with no test part key but a parent key resolves to its parent section;
        // every other case goes through getOwner.
        if (ps_testPartId == null && ss_parentId != null) return getParentSection();
        return getOwner();
    }

    @Override
    public String itemID() {
        return this.sectionID;
    }

    @Override
    public boolean isNode() {
        return true;
    }

    @Override
    public boolean isLeaf() {
        // Always false, whatever the isLeaf field holds, while isNode is always true.
        return false;
    }

    public int rowCount() {
        // One row for the title plus one more when there is rubric text, e.g. 2 for any non-empty
        // rubricBlockValue.
        if (this.rubricBlockValue != null && this.rubricBlockValue.length() > 0) return 2;
        return 1;
    }

    @Override
    public List<MkmVO> itemChildren() {
        return itemsList();
    }

    @Override
    public List<MkmVO> navChildren(boolean addHiddenItems) {
        // Only AssessmentItem children pass the filter, so subsections never appear in this list.
        List<MkmVO> children = new ArrayList<>();

        for (MkmVO item : this.itemChildren()) {
            if (item instanceof AssessmentItem) {
                // Hidden items are kept only when addHiddenItems is true.
                if (!((AssessmentItem) item).isHidden() || addHiddenItems) children.add(item);
            }
        }
        return children;
    }

    /**
     * Items come first and subsections after, but the sort below re-orders them together by
     * display index.
     */
    public List<MkmVO> itemsList() {
        List<MkmVO> list = new ArrayList<>();

        list.addAll(this.getItems());
        list.addAll(this.getSections());

        Collections.sort(list, new Comparator<MkmVO>() {
            @Override
            public int compare(MkmVO lhs, MkmVO rhs) {
                Integer left;
                Integer right;
                try {
                    // Reads the index by reflection because the list mixes Sections and
                    // AssessmentItems; a failed call or a null index counts as 0, so such entries
                    // sort ahead of those with positive indexes.
                    left = (Integer) Utils.call(lhs, "getDisplayIndex");
                } catch (Exception e) {
                    left = 0;
                }
                if (left == null) left = 0;
                try {
                    right = (Integer) Utils.call(rhs, "getDisplayIndex");
                } catch (Exception e) {
                    right = 0;
                }
                if (right == null) right = 0;
                int display_index_for_left = left;
                int display_index_for_right = right;
                return Integer.valueOf(display_index_for_left).compareTo(Integer.valueOf(display_index_for_right));
            }
        });
        // With shuffle set, the sorted list is then put into a uniformly random order.
        if (Boolean.TRUE.equals(shuffle)) {
            // A fresh Random on each call means two calls can return different orders.
            Collections.shuffle(list, new Random());
        }
        return list;
    }

    @Override
    public String itemLabel() {
        return this.title;
    }

    public List<Section> sectionsList() {
        // Sorts the cached list from getSections in place, so the new order is also what later
        // getSections calls return.
        List<Section> list = this.getSections();
        Collections.sort(list, new Comparator<Section>() {
            @Override
            public int compare(Section lhs, Section rhs) {
                Integer left = lhs.getDisplayIndex();
                if (left == null) left = 0;
                Integer right = rhs.getDisplayIndex();
                if (right == null) right = 0;
                return Integer.valueOf(left).compareTo(right);
            }
        });
        return list;
    }

    public void findResources(List<Map<String, String>> resources) {
        // Visits only this section's own items; items in subsections are not reached.
        for (AssessmentItem item : this.getItems())
            item.findResources(resources);
    }

    public void findResponseResources(List<Map<String, String>> resources) {
        for (AssessmentItem item : this.getItems())
            item.findResponseResources(resources);
    }

    public void amountComplete(Point points) {
        for (AssessmentItem item : this.getItems()) {
            item.amountComplete(points);
        }

        // Adds subsection totals to the same Point after this section's items, so the caller gets
        // a sum over the whole subtree.
        for (Section section : this.getSections())
            section.amountComplete(points);
    }

    public int percentComplete() {
        Point points = new Point(0, 0);
        this.amountComplete(points);
        // points.y is taken as a share of points.x and rounded up: x 3, y 1 gives 33.33 and
        // returns 34. With x and y both 0 the division is NaN and the int cast gives 0.
        double result = 100.0 * points.y / (1.0 * points.x);
        return (int) Math.ceil(result);
    }

    public boolean hasUnansweredMandatoryQuestions() {
        boolean include = false;
        // Stops at the first item that reports true and only then skips the subsections.
        for (AssessmentItem item : this.getItems()) {
            include = item.hasUnansweredMandatoryQuestions();
            if (include) break;
        }
        if (!include)
        for (Section section : this.getSections()) {
            include = section.hasUnansweredMandatoryQuestions();
            if (include) break;
        }
        return include;
    }

    @Override
    public void reset(AbstractDaoSession session) {
        // Resets the whole subtree, items first, then each subsection recursively.
        for (AssessmentItem item : this.getItems()) {
            item.reset(session);
        }

        for (Section section : this.getSections())
            section.reset(session);
    }

    public void allAttachments(List<AttachmentData> attachments, String path) {
        for (AssessmentItem item : this.getItems())
            item.allAttachments(attachments, path);
        for (Section section : this.getSections())
            section.allAttachments(attachments, path);
    }

    public void allResults(JSONArray results) {
        for (AssessmentItem item : this.getItems())
            item.allResults(results);
        for (Section section : this.getSections())
            section.allResults(results);
    }

    /**
     * Keys by assessment item ID, so a later item with the same ID replaces an earlier one;
     * sections themselves are not added.
     */
    public void allItems(Map<String, MkmVO> map) {
        for (AssessmentItem item : this.getItems())
            map.put(item.getAssessmentItemID(), item);
        for (Section section : this.getSections())
            section.allItems(map);
    }

    public void setDefaultsIfRequired() {
        for (AssessmentItem item : this.getItems())
            item.setDefaultsIfRequired();
        for (Section section : this.getSections())
            section.setDefaultsIfRequired();
    }

    /**
     * Deep-copies this subtree under new rows. userID comes from newInst, not from this section,
     * and the test part and parent section keys are left for the caller to set.
     */
    public Section duplicate(AbstractDaoSession session, long parentID) {
        Section section = (Section) Section.newInst(session);
        section.setCustomText(this.customText);
        section.setSectionID(this.sectionID);
        section.setTitle(this.title);
        section.setParentID(parentID);
        section.setDisplayIndex(this.displayIndex);
        section.setShuffle(this.shuffle);
        section.setRubricBlockVIew(this.rubricBlockVIew);
        section.setRubricBlockValue(this.rubricBlockValue);
        section.setIsLeaf(this.isLeaf);

        List<AssessmentItem> items = this.getItems();
        List<AssessmentItem> newItems = new ArrayList<>();
        for (AssessmentItem item : items) {
            // Each copy gets the new section's id, which exists because newInst already inserted
            // it.
            AssessmentItem itemCopy = (AssessmentItem) item.duplicate(session, section.getId());
            itemCopy.setOwner(section);
            newItems.add(itemCopy);
        }

        List<Section> sections = this.getSections();
        List<Section> newSections = new ArrayList<>();
        for (Section s : sections) {
            Section sCopy = s.duplicate(session, section.getId());
            sCopy.setParentSection(section);
            newSections.add(sCopy);
        }
        ((DaoSession) session).getSectionDao().updateInTx(newSections);
        ((DaoSession) session).getAssessmentItemDao().updateInTx(newItems);
        // Writes the copied fields, which were set after the insert in newInst, and the new
        // section's own changes.
        section.update();
        return section;
    }

    /**
     * Removes every descendant row depth-first, so grandchildren go before their parents; this
     * section's own row stays.
     */
    public void deleteChildren(DaoSession session) {
        // delete all children
        List<AssessmentItem> items = this.getItems();
        for (AssessmentItem item : items) {
            item.deleteChildren(session);
        }
        // Deletes the items of this section in one transaction after their own children are gone.
        session.getAssessmentItemDao().deleteInTx(items);

        // delete all sub sections
        List<Section> sections = this.getSections();
        for (Section s : sections) {
            s.deleteChildren(session);
        }
        session.getSectionDao().deleteInTx(sections);

        // Clears both caches so the next getItems and getSections query again instead of returning
        // the deleted rows.
        this.resetItems();
        this.resetSections();
    }

    public boolean isEmptyTitle() {
        boolean container = true;
        // True only for the exact title "Section 1" with no rubric text; any other title or a
        // non-empty rubric gives false.
        if (!getTitle().equals("Section 1")) container = false;
        if (getRubricBlockValue() != null && getRubricBlockValue().length() != 0) container = false;
        return container;
    }
}
