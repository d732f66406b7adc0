/*
 * Defines a greenDAO entity for one user's item summary, plus static queries that select, create
 * and delete such rows through the session returned by Delegate.inst().dbSession(). Server JSON
 * comes in through mapInOrCreate: it looks up the current user's row by item ID and type, inserts
 * a row with defaults via newInst when none exists, copies the fields across, then calls update.
 * Three string columns hold JSON text (languages, translationText, assessorRoles), and their
 * helper methods parse that text again on every call. update, delete, refresh and the lazily
 * loaded associated users and categories need the entity attached to a session through
 * __setDaoSession; otherwise they throw DaoException. Most queries keep only the current user's
 * rows whose deletion mark is null or false, sorted by ordinal ascending and then newest creation
 * date first.
 */
package com.brirotor.mkmbase.model.base;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.utils.Utils;

import de.greenrobot.dao.DaoException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Cloneable so that the clone override at the end can return Object's shallow field
 * copy, which serves as the default-language snapshot held in originalItemSummary.
 */
public class ItemSummary extends MkmVO   implements java.lang.Cloneable {
	/**
	 * Values that deadlineAction may hold; of these, only kRejectLateResponses is tested in this
	 * class, by selectCompleteAndUnsentItemsToSubmit.
	 */
	public static final String kMarkAsLate = "MarkAsLate";
	public static final String kDoNothing = "DoNothing";
	public static final String kRejectLateResponses = "RejectLateResponses";
	/**
	 * Status codes compared against the status column; rows whose status equals kLocked are left
	 * out by selectCompleteAndUnsentItemsToSubmit.
	 */
	public static final int kLocked = 4;
	public static final int kWithDrawn = 3;
	public static final int kResent = 5;

	/**
	 * kLockedAfterSubmit is derived from kSaving, so it is 100 and moves with any change to
	 * kSaving.
	 */
	public static final int kSaving = 99;
	public static final int kLockedAfterSubmit = kSaving + 1;

    /**
     * Primary key set by the DAO on insert; getAssociatedUsers and getCategories look up their
     * link rows by this value, so it must be set before those relations can be found.
     */
    private Long id;
    private Boolean archived;
    private Boolean completed;
    private Boolean contentReady;
    private java.util.Date dateCreated;
    private java.util.Date dateStarted;
    private java.util.Date dateUpdated;
    private String deployerID;
    private String desc;
    private Integer displayIndex;
    private Boolean draft;
    private Boolean favourite;
    private Boolean isNew;
    /**
     * Compared as an exact string by selectByItemData; mapInOrCreate does not write it.
     */
    private String itemData;
    private String itemID;
    private String itemType;
    private String name;
    private String optionalText1;
    private String optionalText2;
    /**
     * Nullable; status() maps null to -1 for callers that need an int.
     */
    private Integer status;
    private String submissionStatus;
    private Boolean submitted;
    private String userID;
    /**
     * Compared with dateUpdated only when deadlineAction equals kRejectLateResponses.
     */
    private java.util.Date deadline;
    private Boolean hidden;
    private Boolean markedForDeletion;
    /**
     * Primary sort key, ascending, of every select method that returns a List; name() shows it in
     * square brackets.
     */
    private Integer ordinal;
    private String deadlineAction;
    private java.util.Date resentAt;
    private Boolean allowDraft;
    private Boolean emailForLater;
    private Boolean complete;
    private Boolean abandon;
    /**
     * JSON array text of language codes, expanded by getLanguagesAsList.
     */
    private String languages;
    /**
     * JSON array text of per-language objects, filled from itemData.headerLanguage in
     * mapInOrCreate and read by getTranslationTextByLanguage.
     */
    private String translationText;
    /**
     * JSON array text of postings, each with id, assessorRole and an optional childRoles array;
     * read by getPostings and getAssessorRolesByPosting.
     */
    private String assessorRoles;


    /**
     * Lazily loaded relation caches; null means not yet queried, so the reset methods only need to
     * null them to force a fresh query.
     */
    private List<ItemSummaryAssociatedUser> associatedUsers;
    private List<CategoryItemSummary> categories;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ItemSummaryDao myDao;

    /**
     * Snapshot from Object.clone, which is shallow: Date objects and any cached relation lists are
     * shared with this instance, not copied.
     */
    private ItemSummary originalItemSummary;

    /**
     * Leaves every field null; newInst is the path that fills in defaults and inserts the row.
     */
    public ItemSummary() {
    }

    public ItemSummary(Long id) {
        this.id = id;
    }
    
    /**
     * Assigns each column in parameter order, then stores a snapshot of the fully populated object
     * as the default-language clone.
     */
    public ItemSummary(Long id, Boolean archived, Boolean completed, Boolean contentReady, java.util.Date dateCreated, java.util.Date dateStarted, java.util.Date dateUpdated, String deployerID, String desc, Integer displayIndex, Boolean draft, Boolean favourite, Boolean isNew, String itemData, String itemID, String itemType, String name, String optionalText1, String optionalText2, Integer status, String submissionStatus, Boolean submitted, String userID, java.util.Date deadline, Boolean hidden, Boolean markedForDeletion, Integer ordinal, String deadlineAction, java.util.Date resentAt,Boolean allowDraft,Boolean emailForLater,Boolean complete, Boolean abandon, String languages, String translationText, String assessorRoles) {
        this.id = id;
        this.archived = archived;
        this.completed = completed;
        this.contentReady = contentReady;
        this.dateCreated = dateCreated;
        this.dateStarted = dateStarted;
        this.dateUpdated = dateUpdated;
        this.deployerID = deployerID;
        this.desc = desc;
        this.displayIndex = displayIndex;
        this.draft = draft;
        this.favourite = favourite;
        this.isNew = isNew;
        this.itemData = itemData;
        this.itemID = itemID;
        this.itemType = itemType;
        this.name = name;
        this.optionalText1 = optionalText1;
        this.optionalText2 = optionalText2;
        this.status = status;
        this.submissionStatus = submissionStatus;
        this.submitted = submitted;
        this.userID = userID;
        this.deadline = deadline;
        this.hidden = hidden;
        this.markedForDeletion = markedForDeletion;
        this.ordinal = ordinal;
        this.deadlineAction = deadlineAction;
        this.resentAt = resentAt;
        this.allowDraft = allowDraft;
        this.emailForLater = emailForLater;
        this.complete = complete;
        this.abandon = abandon;
        this.languages = languages;
        this.translationText = translationText;
        this.assessorRoles = assessorRoles;

        try {
            // The clone is taken before originalItemSummary is assigned, so the snapshot's own
            // originalItemSummary is null and copies never nest. A CloneNotSupportedException is
            // only printed, which leaves the field null.
            SetDefaultLanguageClone((ItemSummary) this.clone());
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    // Keeps a copy of the given summary as the default-language version
    public void SetDefaultLanguageClone(ItemSummary itemSummary) {
        try {
            // Clones the argument once more, so reassigning fields on the passed object later does
            // not change the stored snapshot; nested objects stay shared.
            this.originalItemSummary = (ItemSummary) itemSummary.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for instances built with the no-arg or id constructors until
     * SetDefaultLanguageClone has been called.
     */
    public ItemSummary GetDefaultLanguageClone() {
        return originalItemSummary;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Also caches this entity's own DAO; passing null detaches the entity, after which delete,
        // update and refresh throw DaoException.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getItemSummaryDao() : null;
    }

    
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }


    public Boolean getArchived() {
        return archived;
    }

    public void setArchived(Boolean archived) {
        this.archived = archived;
    }

    public Boolean getCompleted() {
        return completed;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public Boolean getContentReady() {
        return contentReady;
    }

    public void setContentReady(Boolean contentReady) {
        this.contentReady = contentReady;
    }

    public java.util.Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(java.util.Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public java.util.Date getDateStarted() {
        return dateStarted;
    }

    public void setDateStarted(java.util.Date dateStarted) {
        this.dateStarted = dateStarted;
    }

    public java.util.Date getDateUpdated() {
        return dateUpdated;
    }

    public void setDateUpdated(java.util.Date dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    public String getDeployerID() {
        return deployerID;
    }

    public void setDeployerID(String deployerID) {
        this.deployerID = deployerID;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Integer getDisplayIndex() {
        return displayIndex;
    }

    public void setDisplayIndex(Integer displayIndex) {
        this.displayIndex = displayIndex;
    }

    public Boolean getDraft() {
        return draft;
    }

    public void setDraft(Boolean draft) {
        this.draft = draft;
    }

    public Boolean getFavourite() {
        return favourite;
    }

    public void setFavourite(Boolean favourite) {
        this.favourite = favourite;
    }

    public Boolean getIsNew() {
        return isNew;
    }

    public void setIsNew(Boolean isNew) {
        this.isNew = isNew;
    }

    public String getItemData() {
        return itemData;
    }

    public void setItemData(String itemData) {
        this.itemData = itemData;
    }

    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOptionalText1() {
        return optionalText1;
    }

    public void setOptionalText1(String optionalText1) {
        this.optionalText1 = optionalText1;
    }

    public String getOptionalText2() {
        return optionalText2;
    }

    public void setOptionalText2(String optionalText2) {
        this.optionalText2 = optionalText2;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getSubmissionStatus() {
        return submissionStatus;
    }

    public void setSubmissionStatus(String submissionStatus) {
        this.submissionStatus = submissionStatus;
    }

    public Boolean getSubmitted() {
        return submitted;
    }

    public void setSubmitted(Boolean submitted) {
        this.submitted = submitted;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public java.util.Date getDeadline() {
		return deadline;
	}

	public void setDeadline(java.util.Date deadline) {
		this.deadline = deadline;
	}

	public Boolean getHidden() {
		return hidden;
	}

	public void setHidden(Boolean hidden) {
		this.hidden = hidden;
	}

	public Boolean getMarkedForDeletion() {
		return markedForDeletion;
	}

	public void setMarkedForDeletion(Boolean markedForDeletion) {
		this.markedForDeletion = markedForDeletion;
	}

	public Integer getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(Integer ordinal) {
		this.ordinal = ordinal;
	}

	public String getDeadlineAction() {
		return deadlineAction;
	}

	public void setDeadlineAction(String deadlineAction) {
		this.deadlineAction = deadlineAction;
	}

	public java.util.Date getResentAt() {
		return resentAt;
	}

	public void setResentAt(java.util.Date resentAt) {
		this.resentAt = resentAt;
	}
	
	public Boolean getAllowDraft() {
		return allowDraft;
	}

	public void setAllowDraft(Boolean allowDraft) {
		this.allowDraft = allowDraft;
	}

	public Boolean getEmailForLater() {
		return emailForLater;
	}

	public void setEmailForLater(Boolean emailForLater) {
		this.emailForLater = emailForLater;
	}
	
	public Boolean getComplete() {
		return complete;
	}

	public void setComplete(Boolean complete) {
		this.complete = complete;
	}

	public Boolean getAbandon() {
		return abandon;
	}

	public void setAbandon(Boolean abandon) {
		this.abandon = abandon;
	}

	public String getLanguages() {
		return languages;
	}

	public void setLanguages(String languages) {
		this.languages = languages;
	}

	/**
	 * Returns en-GB first in every case, then the codes from the languages JSON in their stored
	 * order, skipping any en-GB entry. For example ["fr-FR","en-GB","de-DE"] yields en-GB, fr-FR,
	 * de-DE. Duplicates other than en-GB are kept. Null or empty text yields only en-GB, and a
	 * JSON error is printed and returns whatever was collected.
	 */
	public List<String> getLanguagesAsList() {

		List<String> list = new ArrayList<>();
		list.add("en-GB");
		if (this.languages != null && !this.languages.isEmpty()) {
			try {
				JSONArray languageArray = new JSONArray(this.languages);
				for (int i = 0; i < languageArray.length(); i++) {
					if (!languageArray.getString(i).equals("en-GB")) {
						list.add(languageArray.getString(i));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	public String getTranslationText() {
		return translationText;
	}

	public void setTranslationText(String translationText) {
		this.translationText = translationText;
	}

	/**
	 * Scans translationText for the first object whose languageCode equals languageName and
	 * returns the keyValue entry of its translatedItems object. Returns null when translationText
	 * is null, when no language matches, when the key is absent (optString with a null fallback),
	 * or on a JSON error, such as a matching object without translatedItems. Example:
	 * [{"languageCode":"fr-FR","translatedItems":{"name":"Nom"}}] with fr-FR and name returns Nom.
	 */
	public String getTranslationTextByLanguage(String languageName, String keyValue) {
		String getTranslationText = null;
		if (this.translationText == null) {
			return null;
		}
		try {
			JSONArray languageArray = new JSONArray(this.translationText);
			for (int i = 0; i < languageArray.length(); i++) {
				if (languageArray.getJSONObject(i).optString("languageCode").equals(languageName)) {
					getTranslationText = languageArray.getJSONObject(i).getJSONObject("translatedItems").optString(keyValue,null);
					// Stops at the first match, so later objects with the same languageCode are
					// ignored even if the first lacks the key.
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return getTranslationText;
	}

	public String getAssessorRoles() {
		return assessorRoles;
	}

	public void setAssessorRoles(String assessorRoles) {
		this.assessorRoles = assessorRoles;
	}

	/**
	 * Builds selectable postings from assessorRoles. Each element with a non-empty assessorRole
	 * becomes an entry with that element's id and role; elements with an empty role are skipped.
	 * Example: [{id:a,assessorRole:X},{id:b,assessorRole:Y}] gives the Please select placeholder
	 * with an empty id, then (a,X), then (b,Y).
	 */
	public List<AssessorPosting> getPostings() {
		List<AssessorPosting> assessorPostingsList = new ArrayList<>();
		try {
			JSONArray postingArray = new JSONArray(this.assessorRoles);
			for (int i = 0; i < postingArray.length(); i++) {
				// The placeholder test uses the raw array index, so the placeholder is added only
				// when element 0 has a non-empty role, not whenever the first entry is accepted.
				if(!postingArray.getJSONObject(i).optString("assessorRole").isEmpty()) {
					if(i == 0) {
						assessorPostingsList.add(new AssessorPosting("", "Please select"));
					}
					assessorPostingsList.add(new AssessorPosting(postingArray.getJSONObject(i).optString("id"),
							postingArray.getJSONObject(i).optString("assessorRole")));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {

		}
		return assessorPostingsList;
	}

	/**
	 * Finds the first posting whose assessorRole equals posting and lists its childRoles the same
	 * way getPostings lists postings: Please select first when child 0 has a role, then (id, role)
	 * pairs for each child with a non-empty role. Returns null for a null or empty argument, when
	 * no posting matches, or on a JSON error. A matching posting with no children returns an empty
	 * list, so callers must tell empty apart from null.
	 */
	public List<AssessorRole> getAssessorRolesByPosting(String posting) {
		if (posting == null || posting.isEmpty())
		{
			return null;
		}

		List<AssessorRole> assessorRolesList = new ArrayList<>();
		try {
			JSONArray postingArray = new JSONArray(this.assessorRoles);
			for (int i = 0; i < postingArray.length(); i++) {
				if (postingArray.getJSONObject(i).optString("assessorRole").equals(posting) ) {
					// Parses the text a second time to reach the child array; it is the childRoles
					// of the same element i that postingArray holds.
					JSONArray postingChildArray = new JSONArray(this.assessorRoles).getJSONObject(i).optJSONArray("childRoles");
					if(postingChildArray != null && postingChildArray.length() > 0) {
						for (int ii = 0; ii < postingChildArray.length(); ii++) {
							if(!postingChildArray.optJSONObject(ii).optString("assessorRole").isEmpty()) {
								if(ii == 0) {
									assessorRolesList.add(new AssessorRole("", "Please select"));
								}
								assessorRolesList.add(new AssessorRole(postingArray.getJSONObject(i).optJSONArray("childRoles").optJSONObject(ii).optString("id"),
										postingArray.getJSONObject(i).optJSONArray("childRoles").optJSONObject(ii).optString("assessorRole")));
							}
						}

					}
					// Returns inside the loop, so only the first posting with this name is used.
					return assessorRolesList;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public synchronized List<ItemSummaryAssociatedUser> getAssociatedUsers() {
        // Queries at most once until resetAssociatedUsers is called; synchronized so that two
        // first calls do not both query. The returned list is the cached instance itself, so
        // sorting or editing it changes what later calls see.
        if (associatedUsers == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ItemSummaryAssociatedUserDao targetDao = daoSession.getItemSummaryAssociatedUserDao();
            // The lookup is keyed by id, so the entity must already be inserted for its links to
            // be found.
            associatedUsers = targetDao._queryItemSummary_AssociatedUsers(id);
        }
        return associatedUsers;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetAssociatedUsers() {
        associatedUsers = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public synchronized List<CategoryItemSummary> getCategories() {
        // Same lazy, cached pattern as getAssociatedUsers; filter, hasMailbox and duplicate all
        // read through this cache.
        if (categories == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            CategoryItemSummaryDao targetDao = daoSession.getCategoryItemSummaryDao();
            categories = targetDao._queryItemSummary_Categories(id);
        }
        return categories;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetCategories() {
        // The next getCategories call queries again; lists handed out earlier keep their old
        // contents.
        categories = null;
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
        // myDao is set only through __setDaoSession; mapInOrCreate calls update right after
        // newInst's insert, so it depends on that insert having attached the entity.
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
     * Creates a row with defaults: archived, completed, contentReady, draft, favourite, submitted
     * and hidden false; isNew true; ordinal 0; the four itemData options true. All other fields,
     * including userID, itemID and itemType, start null.
     */
    public static MkmVO newInst() {
        ItemSummary inst = new ItemSummary();
        inst.setArchived(false);
        inst.setCompleted(false);
        inst.setContentReady(false);
        inst.setDraft(false);
        inst.setFavourite(false);
        inst.setIsNew(true);
        inst.setSubmitted(false);
        inst.setHidden(false);
        inst.setOrdinal(0);
        inst.setAllowDraft(true);
        inst.setEmailForLater(true);
        inst.setComplete(true);
        inst.setAbandon(true);
        // Inserted at once, so the returned object already has an id; a caller that drops the
        // object still leaves a stored row.
        Delegate.inst().dbSession().getItemSummaryDao().insert(inst);
        return inst;
    }
    
    /**
     * Maps a JSON item summary onto the stored item of the current user, creating it if missing.
     */
    public static ItemSummary mapInOrCreate(JSONObject obj, Integer indexInList, String itemType) {
    	String itemID = Utils.stringForKey("id", obj);
    	// The lookup covers only the current user's rows that are not marked for deletion, with
    	// this exact item ID and type; when several match, the lowest ordinal wins.
    	ItemSummary inst = (ItemSummary) selectByIdAndType(itemID, itemType);
    	if (inst == null) {
    		// A new row is already stored by newInst; itemID, itemType and the other values set
    		// below reach storage only through the update at the end.
    		inst = (ItemSummary) newInst();
    		inst.setItemID(itemID);
    		inst.setItemType(itemType);
        }
        
    	// A null index keeps the previous display position instead of clearing it.
    	if (indexInList != null) {
    		inst.setDisplayIndex(indexInList);
    	}
    	
    	inst.setName(Utils.stringForKey("title", obj));
    	inst.setDesc(Utils.stringForKey("description", obj));
    	inst.setStatus((int)Utils.numberForKey("status", obj));
    	Utils.booleanForKey("withdrawn", obj);
    	
    	String dateCreated = Utils.stringForKey("dateCreated", obj);
    	// An empty dateCreated string leaves the stored value unchanged; an unparsable one is
    	// printed and also leaves it unchanged.
    	if (dateCreated.length() > 0) {
	    	try {
				java.util.Date dat = Utils.apiFormatter().parse(dateCreated);
				inst.setDateCreated(dat);
			} catch (ParseException e) {
				e.printStackTrace();
			}
    	}

    	// dateStarted is read but not mapped
    	Utils.stringForKey("dateStarted", obj).length();
    	
    	String dateUpdated = Utils.stringForKey("dateUpdated", obj); 
    	// Same rule as dateCreated: the value is kept on an empty or unparsable string.
    	if (dateUpdated.length() > 0) {
	    	try {
				java.util.Date dat = Utils.apiFormatter().parse(dateUpdated);
				inst.setDateUpdated(dat);
			} catch (ParseException e) {
				e.printStackTrace();
			}
    	}
    	

    	// customText is stored in optionalText1; this mapping never writes optionalText2.
    	inst.setOptionalText1(Utils.stringForKey("customText", obj));

    	// itemData
    	JSONObject mkmdata = Utils.dictForKey("itemData", obj);
		// Each itemData option is copied only when its key is present, so an absent key keeps the
		// stored value or, for a new row, the true default from newInst.
		if (mkmdata    != null ) {
			if (mkmdata.has("allowDraft")) {
				boolean allowDraft = Utils.booleanForKey("allowDraft", mkmdata);
				inst.setAllowDraft(allowDraft);
			}
			if (mkmdata.has("emailForLater")) {
				boolean emailForLater = Utils.booleanForKey("emailForLater", mkmdata);
				inst.setEmailForLater(emailForLater);
			}
			if (mkmdata.has("complete")) {
				boolean complete = Utils.booleanForKey("complete", mkmdata);
				inst.setComplete(complete);
			}
			if (mkmdata.has("abandon")) {
				boolean abandon = Utils.booleanForKey("abandon", mkmdata);
				inst.setAbandon(abandon );
			}
			if (mkmdata.has("languages")) {
				String languages = Utils.stringForKey("languages", mkmdata);
				inst.setLanguages(languages );
			}
			if (mkmdata.has("headerLanguage")) {
				String headerLanguage = Utils.stringForKey("headerLanguage", mkmdata);
				// headerLanguage is stored as translationText, the JSON that
				// getTranslationTextByLanguage reads.
				inst.setTranslationText(headerLanguage );
			}
			if (mkmdata.has("assessorRoles")) {
				String assessorRoles = Utils.stringForKey("assessorRoles", mkmdata);
				inst.setAssessorRoles(assessorRoles );
			}
		}


		
		
		// A single update writes every field set above, including those of a newly inserted row;
		// it throws DaoException if the entity is not attached.
		inst.update();
		return inst;
    }

    /**
     * selects item in currently logged in user
     */
    public static MkmVO selectById(String itemID) {
    	// Uses the current user as owner with no type filter and returns the lowest-ordinal match,
    	// or null.
    	return selectById(itemID, Delegate.inst().getModel().getUser().getUserID());
    }
    public static ItemSummary selectByIdAndType(String itemID,String itemType) {
    	// Same lookup with an exact item type match added.
    	return selectById(itemID, Delegate.inst().getModel().getUser().getUserID(),itemType);
    }
    
    public static ItemSummary selectById(String itemID, String ownerID) {
        // A null type makes selectAllById skip the type condition, so a row of any type can match.
        return selectById(itemID, ownerID,null);
    }

    /**
     * Returns the first row of selectAllById, which is ordered by ordinal ascending, or null when
     * nothing matches.
     */
    public static ItemSummary selectById(String itemID, String ownerID, String itemType) {
        ItemSummary item = null;
        List<ItemSummary> items = selectAllById(itemID, ownerID,itemType);
        if (items != null && items.size() > 0) {
            item = items.get(0);
        }
        return item;
    }

    // same as above but matches items of any user
    public static MkmVO selectByIdForAnyUser(String itemID) {
        ItemSummary item = null;
        // Tests only the deletion mark and the item ID, with no ordering, so the row returned may
        // belong to any user and any type.
        List<ItemSummary> dItems = Delegate.inst().dbSession().getItemSummaryDao().queryBuilder()
                .whereOr((ItemSummaryDao.Properties.MarkedForDeletion.isNull()), (ItemSummaryDao.Properties.MarkedForDeletion.eq(false))).where(
                        ItemSummaryDao.Properties.ItemID.eq(itemID)).list();

        if (dItems != null && dItems.size() > 0) {
            item = dItems.get(0);
        }
        return item;
    }

    /**
     * Adds an item type match to the any-user lookup; the parameter named role is compared against
     * the itemType column.
     */
    public static ItemSummary selectByIdForAnyUser(String itemID,String role) {
        ItemSummary item = null;
        List<ItemSummary> dItems = Delegate.inst().dbSession().getItemSummaryDao().queryBuilder()
                .whereOr((ItemSummaryDao.Properties.MarkedForDeletion.isNull()), (ItemSummaryDao.Properties.MarkedForDeletion.eq(false))).where(
                        ItemSummaryDao.Properties.ItemID.eq(itemID),ItemSummaryDao.Properties.ItemType.eq(role)).list();

        if (dItems != null && dItems.size() > 0) {
            item = dItems.get(0);
        }
        return item;
    }

    /**
     * Limits the match to the current user, item ID and type but applies no deletion filter, so
     * rows marked for deletion can be returned.
     */
    public static ItemSummary selectByIdIgnoringDeletion(String itemID,String role) {
        ItemSummary item = null;
        String ownerID = Delegate.inst().getModel().getUser().getUserID();
        List<ItemSummary> dItems = Delegate.inst().dbSession().getItemSummaryDao().queryBuilder().where(
                ItemSummaryDao.Properties.ItemID.eq(itemID),ItemSummaryDao.Properties.ItemType.eq(role),ItemSummaryDao.Properties.UserID.eq(ownerID)).list();

        if (dItems != null && dItems.size() > 0) {
            item = dItems.get(0);
        }
        return item;
    }

    public static MkmVO selectByItemData(String appId, String ownerID,String role) {
        ItemSummary item = null;
        ownerID = Delegate.inst().getModel().getUser().getUserID();
        // Matches itemData exactly against appId together with the current user and type, skipping
        // rows marked for deletion, and returns the first row found.
        List<ItemSummary> dItems = Delegate.inst().dbSession().getItemSummaryDao().queryBuilder()
                .whereOr((ItemSummaryDao.Properties.MarkedForDeletion.isNull()), (ItemSummaryDao.Properties.MarkedForDeletion.eq(false))).where(
                        ItemSummaryDao.Properties.ItemData.eq(appId),ItemSummaryDao.Properties.UserID.eq(ownerID),ItemSummaryDao.Properties.ItemType.eq(role)).list();

        if (dItems != null && dItems.size() > 0) {
            item = dItems.get(0);
        }
        return item;
    }
    
    
    
    
    /**
     * selects items of the given owner
     */
    public static List<ItemSummary> selectAllById(String itemID, String ownerID) {
    	return selectAllById(itemID, ownerID, "*");
    }
    
    /**
     * Both branches combine the deletion filter with an owner and item ID match; a non-null
     * itemType adds an exact type match. Results are sorted by ordinal ascending.
     */
    public static List<ItemSummary> selectAllById(String itemID, String ownerID, String itemType) {
        List<ItemSummary> items = null;
        ItemSummaryDao dao = Delegate.inst().dbSession().getItemSummaryDao();
        if (itemType != null) {
	        // The whereOr needs its isNull branch because an SQL equality test never matches a
	        // NULL column, so eq(false) alone would drop rows that were never marked.
	        items = dao.queryBuilder()
	            .whereOr((ItemSummaryDao.Properties.MarkedForDeletion.isNull()), (ItemSummaryDao.Properties.MarkedForDeletion.eq(false)))
	            .where(ItemSummaryDao.Properties.UserID.eq(ownerID), ItemSummaryDao.Properties.ItemID.eq(itemID),
	        		ItemSummaryDao.Properties.ItemType.eq(itemType)).orderAsc(ItemSummaryDao.Properties.Ordinal).list();
        } else {
	        items = dao.queryBuilder()
            .whereOr((ItemSummaryDao.Properties.MarkedForDeletion.isNull()), (ItemSummaryDao.Properties.MarkedForDeletion.eq(false)))
            .where(ItemSummaryDao.Properties.UserID.eq(ownerID), ItemSummaryDao.Properties.ItemID.eq(itemID))
            .orderAsc(ItemSummaryDao.Properties.Ordinal).list();
        }
        return items;
    }

    /**
     * The current user's undeleted items of one type, ordinal ascending, then newest dateCreated
     * first; no completion or visibility flag is tested.
     */
    public static List<ItemSummary> selectItems(String itemType) {
    	String ownerID = Delegate.inst().getModel().getUser().getUserID();
        return Delegate.inst().dbSession().getItemSummaryDao().queryBuilder()
                .whereOr((ItemSummaryDao.Properties.MarkedForDeletion.isNull()), (ItemSummaryDao.Properties.MarkedForDeletion.eq(false))).where(
                        ItemSummaryDao.Properties.UserID.eq(ownerID), ItemSummaryDao.Properties.ItemType.eq(itemType)).orderAsc(
                                ItemSummaryDao.Properties.Ordinal).orderDesc(ItemSummaryDao.Properties.DateCreated).list();
    }

    /**
     * Same as selectItems, restricted to rows whose isNew is true.
     */
    public static List<ItemSummary> selectNewItems(String itemType) {
    	String ownerID = Delegate.inst().getModel().getUser().getUserID();
        return Delegate.inst().dbSession().getItemSummaryDao().queryBuilder()
        		.whereOr((ItemSummaryDao.Properties.MarkedForDeletion.isNull()), (ItemSummaryDao.Properties.MarkedForDeletion.eq(false)))
        		.where(ItemSummaryDao.Properties.UserID.eq(ownerID), ItemSummaryDao.Properties.ItemType.eq(itemType),ItemSummaryDao.Properties.IsNew.eq(true)).orderAsc(
                                ItemSummaryDao.Properties.Ordinal).orderDesc(ItemSummaryDao.Properties.DateCreated).list();
    }

    /**
     * selects items that are neither completed nor submitted, excluding drafts and hidden items.
     * Might also return contentUnready items
     */
    public static List<ItemSummary> selectIncompleteAndUnsentItems(String type) {
        return selectIncompleteAndUnsentItems(type,Delegate.inst().getModel().getUser().getUserID());
    }

    /**
     * Completed, Submitted and Draft are tested with eq(false), so rows where those flags are NULL
     * do not match. The sort ends with dateCreated descending, then displayIndex descending to
     * break ties.
     */
    public static List<ItemSummary> selectIncompleteAndUnsentItems(String type, String userID) {
        return Delegate.inst().dbSession().getItemSummaryDao().queryBuilder()
                .whereOr((ItemSummaryDao.Properties.MarkedForDeletion.isNull()), (ItemSummaryDao.Properties.MarkedForDeletion.eq(false))).where(
                        ItemSummaryDao.Properties.UserID.eq(userID), ItemSummaryDao.Properties.ItemType.eq(type),
                        ItemSummaryDao.Properties.Completed.eq(false), ItemSummaryDao.Properties.Submitted.eq(
                                false), ItemSummaryDao.Properties.Draft.eq(false), ItemSummaryDao.Properties.Hidden.notEq(true)).orderAsc(
                                        ItemSummaryDao.Properties.Ordinal).orderDesc(ItemSummaryDao.Properties.DateCreated,ItemSummaryDao.Properties.DisplayIndex).list();
    }

    /**
     * Favourites of any type for the current user that are neither completed nor submitted; hidden
     * is not tested.
     */
    public static List<ItemSummary> selectFavouriteItems() {
    	Delegate delegate = Delegate.inst();
        return Delegate.inst().dbSession().getItemSummaryDao().queryBuilder()
                .whereOr((ItemSummaryDao.Properties.MarkedForDeletion.isNull()), (ItemSummaryDao.Properties.MarkedForDeletion.eq(false))).where(
                        ItemSummaryDao.Properties.UserID.eq(delegate.getModel().getUser().getUserID()),ItemSummaryDao.Properties.Favourite.eq(true),
                        ItemSummaryDao.Properties.Completed.eq(false), ItemSummaryDao.Properties.Submitted.eq(false)).orderAsc(
                                ItemSummaryDao.Properties.Ordinal).orderDesc(ItemSummaryDao.Properties.DateCreated).list();
    }

    /**
     * Archived items of any type; the archive flag alone decides, without testing completion or
     * submission.
     */
    public static List<ItemSummary> selectArchivedItems() {
    	Delegate delegate = Delegate.inst();
        return Delegate.inst().dbSession().getItemSummaryDao().queryBuilder()
                .whereOr((ItemSummaryDao.Properties.MarkedForDeletion.isNull()), (ItemSummaryDao.Properties.MarkedForDeletion.eq(false))).where(
                        ItemSummaryDao.Properties.UserID.eq(delegate.getModel().getUser().getUserID()), ItemSummaryDao.Properties.Archived.eq(true)).orderAsc(
                                        ItemSummaryDao.Properties.Ordinal).orderDesc(ItemSummaryDao.Properties.DateCreated).list();
    }
    
    // Drafts
    public static List<ItemSummary> selectDraftItems() {
    	// Unlike the other list queries, no deletion filter is applied, so drafts marked for
    	// deletion are included; hidden drafts are excluded.
    	Delegate delegate = Delegate.inst();
        return Delegate.inst().dbSession().getItemSummaryDao().queryBuilder().where(
        		ItemSummaryDao.Properties.UserID.eq(delegate.getModel().getUser().getUserID()),
        		ItemSummaryDao.Properties.Draft.eq(true),
                ItemSummaryDao.Properties.Hidden.notEq(true)).orderAsc(
                        ItemSummaryDao.Properties.Ordinal).orderDesc(ItemSummaryDao.Properties.DateCreated).list();
    }
    
    /**
     * contentReady items of the given type
     */
    public static List<ItemSummary> selectContentReadyItems(String type) {
    	Delegate delegate = Delegate.inst();
        // Any item type value is compared exactly; rows whose contentReady is NULL match neither
        // this query nor selectContentUnreadyItems.
        return Delegate.inst().dbSession().getItemSummaryDao().queryBuilder()
                .whereOr((ItemSummaryDao.Properties.MarkedForDeletion.isNull()), (ItemSummaryDao.Properties.MarkedForDeletion.eq(false))).where(
                		ItemSummaryDao.Properties.UserID.eq(delegate.getModel().getUser().getUserID()),
                        ItemSummaryDao.Properties.ItemType.eq(type), ItemSummaryDao.Properties.ContentReady.eq(true)).orderAsc(
                		ItemSummaryDao.Properties.Ordinal).orderDesc(ItemSummaryDao.Properties.DateCreated).list();

    }

    /**
     * items of the given type whose content is not ready
     */
	public static List<ItemSummary> selectContentUnreadyItems(String type) {
		Delegate delegate = Delegate.inst();
		return Delegate.inst().dbSession().getItemSummaryDao().queryBuilder()
				.whereOr((ItemSummaryDao.Properties.MarkedForDeletion.isNull()),
						(ItemSummaryDao.Properties.MarkedForDeletion.eq(false)))
				.where(ItemSummaryDao.Properties.UserID.eq(delegate.getModel().getUser().getUserID()),
						ItemSummaryDao.Properties.ItemType.eq(type),
						ItemSummaryDao.Properties.ContentReady.eq(false))
				.orderAsc(ItemSummaryDao.Properties.Ordinal)
				.orderDesc(ItemSummaryDao.Properties.DateCreated).list();
	}

    /**
     * Completed items waiting to be submitted, of any type.
     */
    public static List<ItemSummary> selectCompleteAndUnsentItems() {
        // A null type makes selectCompleteAndUnsentItems match any non-null itemType.
        return selectCompleteAndUnsentItems(null);
    }

    /**
     * Narrows completed, unsubmitted rows to those ready to send: status NULL or not kLocked,
     * dateUpdated set, and the given type, or any non-null type when itemType is null. Unlike
     * selectCompleteAndUnsentItems, this query does not test hidden. The loop after the query
     * applies the deadline rule in memory.
     */
    public static List<ItemSummary> selectCompleteAndUnsentItemsToSubmit(String itemType) {
		Delegate delegate = Delegate.inst();
		List<ItemSummary> complete = Delegate.inst().dbSession().getItemSummaryDao().queryBuilder()
				.whereOr((ItemSummaryDao.Properties.MarkedForDeletion.isNull()), (ItemSummaryDao.Properties.MarkedForDeletion.eq(false)))
				.whereOr((ItemSummaryDao.Properties.Status.isNull()), (ItemSummaryDao.Properties.Status.notEq(kLocked)))
				.where(ItemSummaryDao.Properties.UserID.eq(delegate.getModel().getUser().getUserID()),
						ItemSummaryDao.Properties.Completed.eq(true),
						ItemSummaryDao.Properties.Submitted.eq(false),
						ItemSummaryDao.Properties.DateUpdated.isNotNull(),
						itemType == null ? ItemSummaryDao.Properties.ItemType.isNotNull():ItemSummaryDao.Properties.ItemType.eq(itemType)).orderAsc(
						ItemSummaryDao.Properties.Ordinal).orderDesc(ItemSummaryDao.Properties.DateCreated).list();

		// Leaves out items updated after the deadline when late responses are rejected; items without a deadline are kept
		List<ItemSummary> completeNotAfterDeadline = new ArrayList<>();
		for(ItemSummary item : complete){
			if(!kRejectLateResponses.equals(item.getDeadlineAction())){
				completeNotAfterDeadline.add(item);
			}else{
				// dateUpdated is non-null here because the query requires it. Example: with
				// kRejectLateResponses, an item updated one day after its deadline is dropped,
				// while one updated at exactly the deadline is kept, since after() is strict.
				if(item.getDeadline() == null || !item.getDateUpdated().after(item.getDeadline())){
					completeNotAfterDeadline.add(item);
				}
			}
		}
		return completeNotAfterDeadline;
	}

    /**
     * Completed, unsubmitted, non-hidden rows for the current user; a null itemType matches any
     * non-null type.
     */
    public static List<ItemSummary> selectCompleteAndUnsentItems(String itemType) {
    	Delegate delegate = Delegate.inst();
        return Delegate.inst().dbSession().getItemSummaryDao().queryBuilder()
                .whereOr((ItemSummaryDao.Properties.MarkedForDeletion.isNull()), (ItemSummaryDao.Properties.MarkedForDeletion.eq(false))).where(
                		ItemSummaryDao.Properties.UserID.eq(delegate.getModel().getUser().getUserID()),
                        itemType == null ? ItemSummaryDao.Properties.ItemType.isNotNull():ItemSummaryDao.Properties.ItemType.eq(itemType),
                        ItemSummaryDao.Properties.Completed.eq(true),
                        ItemSummaryDao.Properties.Submitted.eq(false),
                		ItemSummaryDao.Properties.Hidden.notEq(true)).orderAsc(
                		ItemSummaryDao.Properties.Ordinal).orderDesc(ItemSummaryDao.Properties.DateCreated).list();

    }

    /**
     * Completed items of the given type with the given submission status.
     */
    public static List<ItemSummary> selectCompleteItems(String itemType, String submissionStatus) {
    	Delegate delegate = Delegate.inst();
        // A null itemType is replaced by the string * before the exact-match comparison.
        return Delegate.inst().dbSession().getItemSummaryDao().queryBuilder()
                .whereOr((ItemSummaryDao.Properties.MarkedForDeletion.isNull()), (ItemSummaryDao.Properties.MarkedForDeletion.eq(false))).where(
                		ItemSummaryDao.Properties.UserID.eq(delegate.getModel().getUser().getUserID()),
                        ItemSummaryDao.Properties.ItemType.eq(itemType != null ? itemType : "*"),
                        ItemSummaryDao.Properties.Completed.eq(true),
                        ItemSummaryDao.Properties.SubmissionStatus.eq(submissionStatus)).orderAsc(
                		ItemSummaryDao.Properties.Ordinal).orderDesc(ItemSummaryDao.Properties.DateCreated).list();

    }

    /**
     * Completed items of the given type.
     */
    public static List<ItemSummary> selectCompleteItems(String itemType) {
    	Delegate delegate = Delegate.inst();
        // Same null handling for itemType as the overload above, without a submissionStatus
        // condition.
        return Delegate.inst().dbSession().getItemSummaryDao().queryBuilder()
                .whereOr((ItemSummaryDao.Properties.MarkedForDeletion.isNull()), (ItemSummaryDao.Properties.MarkedForDeletion.eq(false))).where(
                		ItemSummaryDao.Properties.UserID.eq(delegate.getModel().getUser().getUserID()),
                        ItemSummaryDao.Properties.ItemType.eq(itemType != null ? itemType : "*"),
                        ItemSummaryDao.Properties.Completed.eq(true)).orderAsc(
                		ItemSummaryDao.Properties.Ordinal).orderDesc(ItemSummaryDao.Properties.DateCreated).list();

    }
    
    public static List<ItemSummary> selectCompleteAndSentItems(String type) {
    	// Uses the current user's ID as the owner.
    	return selectCompleteAndSentItems(type, Delegate.inst().getModel().getUser().getUserID());
    }
    
    /**
     * Completed, submitted, unarchived and non-hidden rows. Unlike the other lists, this one
     * breaks ordinal ties by dateUpdated, newest first.
     */
    public static List<ItemSummary> selectCompleteAndSentItems(String type, String userID) {
    	Delegate delegate = Delegate.inst();
        return Delegate.inst().dbSession().getItemSummaryDao().queryBuilder()
                .whereOr((ItemSummaryDao.Properties.MarkedForDeletion.isNull()), (ItemSummaryDao.Properties.MarkedForDeletion.eq(false))).where(
                		ItemSummaryDao.Properties.UserID.eq(userID),
                		ItemSummaryDao.Properties.ItemType.eq(type),
                        ItemSummaryDao.Properties.Completed.eq(true),
                        ItemSummaryDao.Properties.Submitted.eq(true),
                        ItemSummaryDao.Properties.Archived.eq(false),
                		ItemSummaryDao.Properties.Hidden.notEq(true)).orderAsc(
                        ItemSummaryDao.Properties.Ordinal).orderDesc(ItemSummaryDao.Properties.DateUpdated).list();
    }

    /**
     * New items that are neither completed, submitted nor drafts, excluding hidden items.
     */
    public static List<ItemSummary> selectNewIncompleteAndUnsentItems(String itemType) {
    	Delegate delegate = Delegate.inst();
        return Delegate.inst().dbSession().getItemSummaryDao().queryBuilder()
                .whereOr((ItemSummaryDao.Properties.MarkedForDeletion.isNull()), (ItemSummaryDao.Properties.MarkedForDeletion.eq(false))).where(
                		ItemSummaryDao.Properties.UserID.eq(delegate.getModel().getUser().getUserID()),
                		ItemSummaryDao.Properties.ItemType.eq(itemType), ItemSummaryDao.Properties.IsNew.eq(true),
                        ItemSummaryDao.Properties.Completed.eq(false),
                        ItemSummaryDao.Properties.Submitted.eq(false),
                        ItemSummaryDao.Properties.Draft.eq(false),
                		ItemSummaryDao.Properties.Hidden.notEq(true)).orderAsc(
                		ItemSummaryDao.Properties.Ordinal).orderDesc(ItemSummaryDao.Properties.DateCreated).list();
    }


    /**
     * New favourites of any type that are neither completed nor submitted.
     */
    public static List<ItemSummary> selectNewFavouriteItems() {
    	Delegate delegate = Delegate.inst();
        return Delegate.inst().dbSession().getItemSummaryDao().queryBuilder()
                .whereOr((ItemSummaryDao.Properties.MarkedForDeletion.isNull()), (ItemSummaryDao.Properties.MarkedForDeletion.eq(false))).where(
                        ItemSummaryDao.Properties.UserID.eq(delegate.getModel().getUser().getUserID()),ItemSummaryDao.Properties.Favourite.eq(true), ItemSummaryDao.Properties.IsNew.eq(true),
                        ItemSummaryDao.Properties.Completed.eq(false), ItemSummaryDao.Properties.Submitted.eq(false)).orderAsc(
                                ItemSummaryDao.Properties.Ordinal).orderDesc(ItemSummaryDao.Properties.DateCreated).list();
    }

    /**
     * New archived items of any type, regardless of completion.
     */
    public static List<ItemSummary> selectNewArchivedItems() {
    	Delegate delegate = Delegate.inst();
        return Delegate.inst().dbSession().getItemSummaryDao().queryBuilder()
                .whereOr((ItemSummaryDao.Properties.MarkedForDeletion.isNull()), (ItemSummaryDao.Properties.MarkedForDeletion.eq(false))).where(
                        ItemSummaryDao.Properties.UserID.eq(delegate.getModel().getUser().getUserID()), 
                        ItemSummaryDao.Properties.Archived.eq(true),
                        ItemSummaryDao.Properties.IsNew.eq(true)).orderAsc(
                        		ItemSummaryDao.Properties.Ordinal).orderDesc(ItemSummaryDao.Properties.DateCreated).list();
    }

    /**
     * Completed new items waiting to be submitted.
     */
    public static List<ItemSummary> selectNewCompleteAndUnsentItems(String itemType) {
    	Delegate delegate = Delegate.inst();
        // Like selectCompleteAndUnsentItems, but with isNew true and an exact type match, so a
        // null type does not widen the match here.
        return Delegate.inst().dbSession().getItemSummaryDao().queryBuilder()
                .whereOr((ItemSummaryDao.Properties.MarkedForDeletion.isNull()), (ItemSummaryDao.Properties.MarkedForDeletion.eq(false))).where(
                		ItemSummaryDao.Properties.UserID.eq(delegate.getModel().getUser().getUserID()),
                		ItemSummaryDao.Properties.ItemType.eq(itemType),
                        ItemSummaryDao.Properties.Completed.eq(true), ItemSummaryDao.Properties.IsNew.eq(true),
                        ItemSummaryDao.Properties.Submitted.eq(false),
                		ItemSummaryDao.Properties.Hidden.notEq(true)).orderAsc(
                		ItemSummaryDao.Properties.Ordinal).orderDesc(ItemSummaryDao.Properties.DateCreated).list();
    }

    /**
     * Completed and submitted new items that are not archived.
     */
    public static List<ItemSummary> selectNewCompleteAndSentItems(String itemType) {
    	Delegate delegate = Delegate.inst();
        // Completed, submitted, unarchived new items of the given type; hidden rows are not
        // excluded here.
        return Delegate.inst().dbSession().getItemSummaryDao().queryBuilder()
                .whereOr((ItemSummaryDao.Properties.MarkedForDeletion.isNull()), (ItemSummaryDao.Properties.MarkedForDeletion.eq(false))).where(
                		ItemSummaryDao.Properties.UserID.eq(delegate.getModel().getUser().getUserID()),
                		ItemSummaryDao.Properties.ItemType.eq(itemType),
                        ItemSummaryDao.Properties.Completed.eq(true),
                        ItemSummaryDao.Properties.Submitted.eq(true), ItemSummaryDao.Properties.IsNew.eq(true),
                        ItemSummaryDao.Properties.Archived.eq(false)).orderAsc(
                		ItemSummaryDao.Properties.Ordinal).orderDesc(ItemSummaryDao.Properties.DateCreated).list();
    }

    /**
     * Same as selectCompleteItems with a submission status, restricted to rows whose isNew is
     * true.
     */
    public static List<ItemSummary> selectNewCompleteItems(String itemType, String submissionStatus) {
    	Delegate delegate = Delegate.inst();
        return Delegate.inst().dbSession().getItemSummaryDao().queryBuilder()
                .whereOr((ItemSummaryDao.Properties.MarkedForDeletion.isNull()), (ItemSummaryDao.Properties.MarkedForDeletion.eq(false))).where(
                		ItemSummaryDao.Properties.UserID.eq(delegate.getModel().getUser().getUserID()),
                        ItemSummaryDao.Properties.ItemType.eq(itemType != null ? itemType : "*"),
                        ItemSummaryDao.Properties.Completed.eq(true),
                        ItemSummaryDao.Properties.SubmissionStatus.eq(submissionStatus), ItemSummaryDao.Properties.IsNew.eq(true)).orderAsc(
                		ItemSummaryDao.Properties.Ordinal).orderDesc(ItemSummaryDao.Properties.DateCreated).list();
    }

    /**
     * deletes all items of the given type for the current user
     */
    public static void deleteAllForCurrentUser(String itemType) {
    	Delegate delegate = Delegate.inst();
        ItemSummaryDao dao = Delegate.inst().dbSession().getItemSummaryDao();
        // Ignores the deletion mark and every flag; the matching rows are loaded first, then
        // deleted in one transaction.
        dao.deleteInTx(dao.queryBuilder().where(
                ItemSummaryDao.Properties.UserID.eq(delegate.getModel().getUser().getUserID()),ItemSummaryDao.Properties.ItemType.eq(itemType)).list()
                );
    }
    
    /**
     * Removes the current user's rows of itemType that are marked for deletion and were created
     * before now minus the given days. The age is measured from dateCreated, not from when the row
     * was marked, and rows with a NULL dateCreated never satisfy lt.
     */
    public static void deleteMarkedForDeletionOlderThan(int days,String itemType) {
        java.util.Date now = new java.util.Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        // Calendar.add handles month and year rollover. Example: days 30 puts the cutoff 30
        // calendar days back, and lt is strict, so a row created exactly at the cutoff stays. A
        // negative days moves the cutoff into the future.
        cal.add(Calendar.DATE, -1 * days);
        java.util.Date cutoff = cal.getTime();
    	Delegate delegate = Delegate.inst();
        ItemSummaryDao dao = Delegate.inst().dbSession().getItemSummaryDao();
        dao.deleteInTx(dao.queryBuilder().where(
        		ItemSummaryDao.Properties.MarkedForDeletion.eq(true)
                ,ItemSummaryDao.Properties.UserID.eq(delegate.getModel().getUser().getUserID())
                ,ItemSummaryDao.Properties.ItemType.eq(itemType)
                ,ItemSummaryDao.Properties.DateCreated.lt(cutoff)).list()
                );
    }

    /**
     *  
     * @return new instance with same values
     */
    public ItemSummary duplicate() {
    	// Copies the scalar columns except id, draft, itemData and markedForDeletion, which stay
    	// null on the copy, as does originalItemSummary. Date fields are shared references, not
    	// new Date objects.
    	ItemSummary inst = new ItemSummary();
    	inst.setArchived(this.archived);
    	inst.setCompleted(this.completed);
    	inst.setContentReady(this.contentReady);
    	inst.setDateCreated(this.dateCreated==null?null:this.dateCreated);
    	inst.setDateStarted(this.dateStarted==null?null:this.dateStarted);
    	inst.setDateUpdated(this.dateUpdated==null?null:this.dateUpdated);
    	inst.setDesc(this.desc);
    	inst.setFavourite(this.favourite);
    	inst.setIsNew(this.isNew);
    	inst.setItemID(this.itemID);
    	inst.setItemType(this.itemType);
    	inst.setName(this.name);
    	inst.setOptionalText1(this.optionalText1);
    	inst.setOptionalText2(this.optionalText2);
    	inst.setStatus(this.status);
    	inst.setSubmissionStatus(this.submissionStatus);
    	inst.setSubmitted(this.submitted);
    	inst.setUserID(this.userID);
    	inst.setDisplayIndex(this.displayIndex);
    	inst.setDeployerID(this.deployerID);
    	inst.setDeadline(this.deadline==null?null:this.deadline);
    	inst.setHidden(this.hidden);
    	inst.setResentAt(this.resentAt==null?null:this.resentAt);
    	inst.setDeadlineAction(this.deadlineAction);
    	inst.setOrdinal(this.ordinal);
    	inst.setAllowDraft(this.allowDraft);
		inst.setEmailForLater(this.emailForLater);
		inst.setComplete(this.complete);
		inst.setAbandon(this.abandon);
		inst.setLanguages(this.languages);
		inst.setTranslationText(this.translationText);
		inst.setAssessorRoles(this.assessorRoles);

        
        // The copy is inserted before its links are built, so it has an id by the time the new
        // link rows refer to it.
        Delegate.inst().dbSession().getItemSummaryDao().insert(inst);
        
        // associatedUsers
        List<ItemSummaryAssociatedUser> sainsts = this.getAssociatedUsers();
        ItemSummaryAssociatedUser insts[] = new ItemSummaryAssociatedUser[sainsts.size()];
        int i = 0;
        for (ItemSummaryAssociatedUser sainst : sainsts) {
        	ItemSummaryAssociatedUser ainst = new ItemSummaryAssociatedUser();
        	ainst.setItemSummary(inst);
        	// The copy links to the same user objects; only the link rows themselves are new.
        	ainst.setUser(sainst.getUser());
        	insts[i++] = ainst;
        }
        // Each link array is inserted in one transaction; an empty source list gives an empty
        // array.
        Delegate.inst().dbSession().getItemSummaryAssociatedUserDao().insertInTx(insts);

        // categories
        i = 0;
        List<CategoryItemSummary> cisinsts = this.getCategories();
        CategoryItemSummary cisis[] = new CategoryItemSummary[cisinsts.size()];
        for (CategoryItemSummary cisinst : cisinsts) {
        	CategoryItemSummary cis = new CategoryItemSummary();
        	cis.setItemSummary(inst);
        	// As with users, the copy points at the same categories through new link rows.
        	cis.setCategory(cisinst.getCategory());
        	cisis[i++] = cis;
        }
        Delegate.inst().dbSession().getCategoryItemSummaryDao().insertInTx(cisis);
        
    	
		return inst;
    }
  
    @Override
    public List<MkmVO> itemChildren() {
        // Item summaries expose no children to MkmVO navigation; both child methods return null
        // rather than an empty list.
        return null;
    }

	@Override
	public List<MkmVO> navChildren() {
		return null;
	}
	
	@Override
	public String itemLabel() {
		// Returns the raw name, unlike name(), which adds the ordinal and converts HTML.
		return name;
	}

	@Override
	public String itemID() {
		return getItemID();
	}

	@Override
	public String itemType() {
		return getItemType();
	}
    
    public boolean hasThumbs() {
        // True when at least one associated user link exists; loads the lazy list, so it needs an
        // attached entity.
        List<ItemSummaryAssociatedUser> associatedUsers = this.getAssociatedUsers();
    	if (associatedUsers.size() > 0) {
    		return true;
    	}
    	return false;
    }

    /**
     * Keeps each summary that has a category link matching the mailbox id; a summary linked to
     * that mailbox twice is added twice, in input order.
     */
    public static List<ItemSummary> filter(List<ItemSummary> itemSummaries, Mailbox mbx) {
		List<ItemSummary> filtered = new ArrayList<ItemSummary>();
        for (ItemSummary itemSummary : itemSummaries) {
        	for (CategoryItemSummary catSum : itemSummary.getCategories()) {
        		if (catSum.getCategoryId() == mbx.getId()) {
        			filtered.add(itemSummary);
        		}
        	}
        }
		return filtered;
	}

    // sorted by the users' full names
    public List<ItemSummaryAssociatedUser>associatedUsersList() {
    	List<ItemSummaryAssociatedUser> associatedUsers = this.getAssociatedUsers();
    	Comparator<ItemSummaryAssociatedUser> comparator = new Comparator<ItemSummaryAssociatedUser>() {
    		@Override
    		public int compare(ItemSummaryAssociatedUser o1, ItemSummaryAssociatedUser o2) {
    			return o1.getUser().fullname().compareTo(o2.getUser().fullname());
    		}
    	};
    	// Sorts the cached list in place, so later getAssociatedUsers calls return this order too;
    	// a link whose user or fullname is null makes the comparison throw NullPointerException.
    	Collections.sort(associatedUsers, comparator);
    	return associatedUsers;
    }

	/**
	 * These is-prefixed helpers treat a null flag as false.
	 */
	public boolean isArchived() {
		return this.getArchived() != null && this.getArchived();
	}

	public boolean isFavourite() {
		return this.getFavourite() != null && this.getFavourite();
	}

	public boolean isDraft() {
		return this.getDraft() != null && this.getDraft();
	}

	public boolean isNew() {
		return this.getIsNew() != null && this.getIsNew();
	}

	public boolean isCompleted() {
		return this.getCompleted() != null && this.getCompleted();
	}


	public boolean isMarkedForDeletion() {
		return this.getMarkedForDeletion() != null && this.getMarkedForDeletion();
	}


	public boolean isHidden() {
		return this.getHidden() != null && this.getHidden();
	}


	public boolean isContentReady() {
		return this.getContentReady() != null && this.getContentReady();
	}


	public boolean isSubmitted() {
		return this.getSubmitted() != null && this.getSubmitted();
	}

	/**
	 * These four option helpers treat a null flag as true, matching the true defaults set by
	 * newInst and the keys that mapInOrCreate leaves untouched when absent.
	 */
	public boolean allowDraft() {
		return this.getAllowDraft() == null || ((this.getAllowDraft() != null) && this.getAllowDraft());
	}

	public boolean emailForLater() {
		return this.getEmailForLater() == null || ((this.getEmailForLater() != null) && this.getEmailForLater());
	}

	public boolean complete() {
		return this.getComplete() == null || ((this.getComplete() != null) && this.getComplete());
	}

	public boolean abandon() {
		return this.getAbandon() == null || ((this.getAbandon() != null) && this.getAbandon());
	}

	/**
	 * Returns -1 when status is null, so callers can compare against kLocked and the other codes
	 * without unboxing null.
	 */
	public int status() {
		return this.getStatus() == null ? -1 : this.getStatus();
	}

	public boolean hasMailbox(Mailbox mbx) {
        for (CategoryItemSummary catSum : this.getCategories()) {
        	Long categoryId = catSum.getCategory().getId();
        	// Compares the linked category's id with equals, so two null ids also count as a
        	// match; returns at the first hit.
        	if (categoryId == null ? mbx.getId() == null : categoryId.equals(mbx.getId())) {
        		return true;
        	}
        }
        return false;
	}

    public String name() {
    	// For ordinal 2 this gives [2] followed by the converted name; a null ordinal shows -1
    	// inside the brackets.
    	return "[" + (getOrdinal() == null ? "-1" : getOrdinal().toString()) + "] " + Utils.fromHtml(getName());
    }

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Object.clone copies every field, including daoSession, myDao and the cached relation
		// lists, so the clone starts attached to the same session.
		return super.clone();
	}
}
