/*
 * Holds one assessment as a greenDAO entity owned by the current user, with its test parts,
 * reviewers and email invites loaded lazily through the attached DaoSession and cached until
 * reset. Server JSON enters through mapInOrCreate, mapInItemDataFromDict and mapInResults, which
 * fill fields, create or update child parts and push stored answers down to interactions. Outgoing
 * data leaves through toJSONResponse and toJSONEmailInvitations, while duplicate and
 * deleteChildren copy or remove the whole tree. Most tree walks go through getParts, so an
 * instance must be attached to a session, by loading or by newInst, before its relations, update
 * or delete are used.
 */
package com.brirotor.assessment.model.base;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import com.brirotor.assessment.R;
import com.brirotor.assessment.model.AttachmentData;
import com.brirotor.assessment.model.base.AssessmentDao.Properties;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.model.base.MkmVO;
import com.brirotor.mkmbase.utils.Utils;

import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.QueryBuilder;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Assessment extends MkmVO implements Cloneable {
    private Long id;
	/**
	 * Snapshot taken by the full constructor or SetDefaultLanguageClone, read back through
	 * GetDefaultLanguageClone; it is not persisted and duplicate does not copy it.
	 */
	private Assessment originalAssessment;
    private String allocatedAssessmentID;
    private String assessmentID;
    private Boolean createObserver;
    private String customText;
    private java.util.Date dateCreated;
    private java.util.Date dateUpdated;
    private String deployerID;
    private String desc;
    private Boolean disableTutorSelection;
    private Boolean delayedResponse;
    private Boolean emailValidation;
    private String emailValidationEmail;
    private String emailValidationName;
    private Boolean isEmailForLater;
    private Boolean isEmailInvite;
    private Boolean isLeaf;
    private Boolean isObservational;
    private String itemSummaryID;
    private String locationName;
    private Boolean mandatory;
    private Integer minEmailInvites;
    private Boolean placement;
    private String placementID;
    private String placementMentorID;
    private String placementName;
    private String privacyText;
    private Boolean privacyTextAccepted;
    private Boolean singleResponse;
    private String title;
    private String type;
    private String userID;
    /**
     * JSON array text; each element is expected to carry a "languageCode" string and a
     * "translatedItems" object keyed by the tuple string built in getTranslationTextByLanguage.
     */
    private String translationText;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient AssessmentDao myDao;

    /**
     * These four lists stay null until their getter first queries them, and go back to null on the
     * matching reset call.
     */
    private List<AssessmentDefaultReviewer> defaultReviewers;
    private List<TestPart> parts;
    private List<AssessmentReviewer> reviewers;
    private List<EmailInvite> emailInvites;

    public Assessment() {
    }

    public Assessment(Long id) {
        this.id = id;
    }

    /**
     * Every persisted column is assigned first, so the clone taken at the end holds the loaded
     * values rather than defaults.
     */
    public Assessment(Long id, String allocatedAssessmentID, String assessmentID, Boolean createObserver, String customText, java.util.Date dateCreated, java.util.Date dateUpdated, String deployerID, String desc, Boolean disableTutorSelection, Boolean delayedResponse, Boolean emailValidation, String emailValidationEmail, String emailValidationName, Boolean isEmailForLater, Boolean isEmailInvite, Boolean isLeaf, Boolean isObservational, String itemSummaryID, String locationName, Boolean mandatory, Integer minEmailInvites, Boolean placement, String placementID, String placementMentorID, String placementName, String privacyText, Boolean privacyTextAccepted, Boolean singleResponse, String title, String type, String userID, String translationText) {
        this.id = id;
        this.allocatedAssessmentID = allocatedAssessmentID;
        this.assessmentID = assessmentID;
        this.createObserver = createObserver;
        this.customText = customText;
        this.dateCreated = dateCreated;
        this.dateUpdated = dateUpdated;
        this.deployerID = deployerID;
        this.desc = desc;
        this.disableTutorSelection = disableTutorSelection;
        this.delayedResponse = delayedResponse;
        this.emailValidation = emailValidation;
        this.emailValidationEmail = emailValidationEmail;
        this.emailValidationName = emailValidationName;
        this.isEmailForLater = isEmailForLater;
        this.isEmailInvite = isEmailInvite;
        this.isLeaf = isLeaf;
        this.isObservational = isObservational;
        this.itemSummaryID = itemSummaryID;
        this.locationName = locationName;
        this.mandatory = mandatory;
        this.minEmailInvites = minEmailInvites;
        this.placement = placement;
        this.placementID = placementID;
        this.placementMentorID = placementMentorID;
        this.placementName = placementName;
        this.privacyText = privacyText;
        this.privacyTextAccepted = privacyTextAccepted;
        this.singleResponse = singleResponse;
        this.title = title;
        this.type = type;
        this.userID = userID;
        this.translationText = translationText;

        try {
            // The snapshot is cloned once more inside SetDefaultLanguageClone; originalAssessment
            // is still null when the first clone is made, so the stored snapshot does not point at
            // a further snapshot.
            this.SetDefaultLanguageClone((Assessment)this.clone());
        }
        catch(CloneNotSupportedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stores a clone of the argument rather than the argument itself, so later edits to the
     * caller's object do not reach the stored snapshot.
     */
    public void SetDefaultLanguageClone(Assessment assessment)
    {
        try
        {
            this.originalAssessment = (Assessment)assessment.clone();
        }
        catch(CloneNotSupportedException e)
        {
            e.printStackTrace();
        }
    }

    public Assessment GetDefaultLanguageClone()
    {
        return this.originalAssessment;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, after which delete, update and refresh throw
        // DaoException.
        myDao = daoSession != null ? daoSession.getAssessmentDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAllocatedAssessmentID() {
        return allocatedAssessmentID;
    }

    public void setAllocatedAssessmentID(String allocatedAssessmentID) {
        this.allocatedAssessmentID = allocatedAssessmentID;
    }

    public String getAssessmentID() {
        return assessmentID;
    }

    public void setAssessmentID(String assessmentID) {
        this.assessmentID = assessmentID;
    }

    public Boolean getCreateObserver() {
        return createObserver;
    }

    public void setCreateObserver(Boolean createObserver) {
        this.createObserver = createObserver;
    }

    public String getCustomText() {
        return customText;
    }

    public void setCustomText(String customText) {
        this.customText = customText;
    }

    public java.util.Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(java.util.Date dateCreated) {
        this.dateCreated = dateCreated;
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

    public Boolean getDisableTutorSelection() {
        return disableTutorSelection;
    }

    public void setDisableTutorSelection(Boolean disableTutorSelection) {
        this.disableTutorSelection = disableTutorSelection;
    }

    public Boolean getDelayedResponse() {
        return delayedResponse;
    }

    public void setDelayedResponse(Boolean delayedResponse) {
        this.delayedResponse = delayedResponse;
    }

    public Boolean getEmailValidation() {
        return emailValidation;
    }

    public void setEmailValidation(Boolean emailValidation) {
        this.emailValidation = emailValidation;
    }

    public String getEmailValidationEmail() {
        return emailValidationEmail;
    }

    public void setEmailValidationEmail(String emailValidationEmail) {
        this.emailValidationEmail = emailValidationEmail;
    }

    public String getEmailValidationName() {
        return emailValidationName;
    }

    public void setEmailValidationName(String emailValidationName) {
        this.emailValidationName = emailValidationName;
    }

    public Boolean getIsEmailForLater() {
        return isEmailForLater;
    }

    public void setIsEmailForLater(Boolean isEmailForLater) {
        this.isEmailForLater = isEmailForLater;
    }

    public Boolean getIsEmailInvite() {
        return isEmailInvite;
    }

    public void setIsEmailInvite(Boolean isEmailInvite) {
        this.isEmailInvite = isEmailInvite;
    }

    public Boolean getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(Boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public Boolean getIsObservational() {
        return isObservational;
    }

    public void setIsObservational(Boolean isObservational) {
        this.isObservational = isObservational;
    }

    public String getItemSummaryID() {
        return itemSummaryID;
    }

    public void setItemSummaryID(String itemSummaryID) {
        this.itemSummaryID = itemSummaryID;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public Boolean getMandatory() {
        return mandatory;
    }

    public void setMandatory(Boolean mandatory) {
        this.mandatory = mandatory;
    }

    public Integer getMinEmailInvites() {
        return minEmailInvites;
    }

    public void setMinEmailInvites(Integer minEmailInvites) {
        this.minEmailInvites = minEmailInvites;
    }

    public Boolean getPlacement() {
        return placement;
    }

    public void setPlacement(Boolean placement) {
        this.placement = placement;
    }

    public String getPlacementID() {
        return placementID;
    }

    public void setPlacementID(String placementID) {
        this.placementID = placementID;
    }

    public String getPlacementMentorID() {
        return placementMentorID;
    }

    public void setPlacementMentorID(String placementMentorID) {
        this.placementMentorID = placementMentorID;
    }

    public String getPlacementName() {
        return placementName;
    }

    public void setPlacementName(String placementName) {
        this.placementName = placementName;
    }

    public String getPrivacyText() {
        return privacyText;
    }

    public void setPrivacyText(String privacyText) {
        this.privacyText = privacyText;
    }

    public Boolean getPrivacyTextAccepted() {
        return privacyTextAccepted;
    }

    public void setPrivacyTextAccepted(Boolean privacyTextAccepted) {
        this.privacyTextAccepted = privacyTextAccepted;
    }

    public Boolean getSingleResponse() {
        return singleResponse;
    }

    public void setSingleResponse(Boolean singleResponse) {
        this.singleResponse = singleResponse;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

	public String getTranslationText()
	{
		return this.translationText;
	}

	public void setTranslationText(String translationText)
	{
		this.translationText = translationText;
	}

	/**
	 * Picks the first translation entry whose languageCode equals languageCode, then reads one
	 * string from its translatedItems under a key built from all six arguments. Example: origin
	 * "A", originId "1", json "j", section "s", languageCode "fr-FR" and propertyName "title" give
	 * the key "(A, 1, j, s, fr-FR, title)"; note that languageCode is the fifth part, not the
	 * first. The result stays null when no entry matches, the key is absent or the text fails to
	 * parse, since JSONException is caught and only printed.
	 */
	public String getTranslationTextByLanguage(String languageCode, String origin, String originId, String json, String section, String propertyName)
	{
		String result = null;
		
		String key = String.format("(%1$s, %2$s, %3$s, %4$s, %5$s, %6$s)", origin, originId, json, section, languageCode, propertyName);
		
		JSONArray translationTextJsonArray = null;
		
		try
		{
			translationTextJsonArray = new JSONArray(this.getTranslationText());
			
			for(int i = 0; i < translationTextJsonArray.length(); i++)
			{
				String value = translationTextJsonArray.getJSONObject(i).optString("languageCode");
				
				if(value.equals(languageCode))
				{
					// getJSONObject throws when the matched entry has no "translatedItems" object;
					// the catch below then leaves result null.
					result = translationTextJsonArray.getJSONObject(i).getJSONObject("translatedItems").optString(key, null);
					
					break;
				}
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Returns "en-GB" first, followed by each other languageCode in array order. Duplicate codes
	 * are not removed, and an entry equal to "en-GB" is skipped so it is never listed twice. If
	 * parsing fails partway, the codes read before the failure are kept.
	 */
	public List<String> getTranslationSupportedLanguages()
	{
		List<String> supportedLanguagesList = new ArrayList<String>();
		
		/*
		    Create list and put the default language in first position
		*/
		
		supportedLanguagesList.add("en-GB");
		
		/*
		    Check if translationText is not empty
		*/
		
		if(this.translationText != null && !this.translationText.isEmpty())
		{
			/*
			    Get the translation text and get the languages codes available in that translation text
			*/
			 
			try
			{
				JSONArray translationTextJsonArray = new JSONArray(this.translationText);
				
				for(int i = 0; i < translationTextJsonArray.length(); i++)
				{
					// Entries without a languageCode key are skipped rather than added as an empty
					// string.
					if(translationTextJsonArray.getJSONObject(i).has("languageCode") && !(translationTextJsonArray.getJSONObject(i).optString("languageCode")).equals("en-GB"))
					{
						supportedLanguagesList.add(translationTextJsonArray.getJSONObject(i).optString("languageCode"));
					}
				}
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		return supportedLanguagesList;
	}

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public synchronized List<AssessmentDefaultReviewer> getDefaultReviewers() {
        // Only the first call runs the query; later calls return the same cached list object until
        // resetDefaultReviewers, so edits callers make to the list are seen by every later caller.
        if (defaultReviewers == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AssessmentDefaultReviewerDao targetDao = daoSession.getAssessmentDefaultReviewerDao();
            // The query is keyed by this entity's row id, so an unsaved entity with a null id
            // finds no children.
            List<AssessmentDefaultReviewer> defaultReviewersNew = targetDao._queryAssessment_DefaultReviewers(id);
            synchronized (this) {
                if(defaultReviewers == null) {
                    defaultReviewers = defaultReviewersNew;
                }
            }
        }
        return defaultReviewers;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetDefaultReviewers() {
        defaultReviewers = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public synchronized List<TestPart> getParts() {
        // partsList sorts this cached list in place, so after it runs getParts also returns parts
        // in display-index order until resetParts.
        if (parts == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TestPartDao targetDao = daoSession.getTestPartDao();
            List<TestPart> partsNew = targetDao._queryAssessment_Parts(id);
            synchronized (this) {
                if(parts == null) {
                    parts = partsNew;
                }
            }
        }
        return parts;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetParts() {
        parts = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public synchronized List<AssessmentReviewer> getReviewers() {
        if (reviewers == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AssessmentReviewerDao targetDao = daoSession.getAssessmentReviewerDao();
            List<AssessmentReviewer> reviewersNew = targetDao._queryAssessment_Reviewers(id);
            synchronized (this) {
                if(reviewers == null) {
                    reviewers = reviewersNew;
                }
            }
        }
        return reviewers;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetReviewers() {
        reviewers = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public synchronized List<EmailInvite> getEmailInvites() {
        // emailInvitesList sorts this cached list in place, in the same way that partsList sorts
        // parts.
        if (emailInvites == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EmailInviteDao targetDao = daoSession.getEmailInviteDao();
            List<EmailInvite> emailInvitesNew = targetDao._queryAssessment_EmailInvites(id);
            synchronized (this) {
                if(emailInvites == null) {
                    emailInvites = emailInvitesNew;
                }
            }
        }
        return emailInvites;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetEmailInvites() {
        emailInvites = null;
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
     * Creates an assessment for the user returned by Delegate and inserts it at once, so children
     * created afterwards can be keyed to assessment.getId(). The boolean flags are set to false,
     * while delayedResponse, isEmailForLater and minEmailInvites are left null.
     */
    public static Assessment newInst(AbstractDaoSession daoSession)
    {
        Assessment assessment = new Assessment();
        assessment.setUserID(Delegate.inst().getModel().getUser().getUserID());
        assessment.setCreateObserver(false);
        assessment.setDisableTutorSelection(false);
        assessment.setEmailValidation(false);
        assessment.setIsLeaf(false);
        assessment.setIsObservational(false);
        assessment.setMandatory(false);
        assessment.setPlacement(false);
        assessment.setPrivacyTextAccepted(false);
        assessment.setSingleResponse(false);
        assessment.setIsEmailInvite(false);

        ((DaoSession)daoSession).getAssessmentDao().insert(assessment);
        
    	return assessment;
    }

    /**
     * Reuses the row found by selectById for the given ID and type, or creates and inserts a new
     * one carrying itemSummaryID and type; in both cases it then overwrites the mapped fields from
     * json. Each child in "children" is mapped by TestPart.mapInOrCreate with its array index as
     * position, linked to this assessment and saved in one batch. The assessment row is written at
     * the end with update().
     */
    public static Assessment mapInOrCreate(AbstractDaoSession daoSession, JSONObject json, String itemSummaryID, String type) throws JSONException
    {
        Assessment assessment = (Assessment)selectById(daoSession, itemSummaryID, type);
        
        if(assessment == null)
        {
            assessment = (Assessment)newInst(daoSession);
            assessment.setItemSummaryID(itemSummaryID);
            assessment.setType(type);
        }
        
        assessment.setAssessmentID(Utils.stringForKey("id", json));
        
        JSONObject itemData = Utils.dictForKey("itemData", json);
        
        assessment.setAllocatedAssessmentID(Utils.stringForKey("allocatedAssessmentGuid", itemData));
        assessment.setPrivacyText(Utils.stringForKey("privacyText", itemData));
        // The JSON key "delayedRelease" is stored in the delayedResponse field.
        assessment.setDelayedResponse(Utils.booleanForKey("delayedRelease", itemData));
        assessment.setIsLeaf(Utils.booleanForKey("isLeaf", json));
        assessment.setTitle(Utils.stringForKey("title", json));
        assessment.setDesc(Utils.stringForKey("description", json));
        assessment.setTranslationText(Utils.stringForKey("translations", json));

        String dateCreated = Utils.stringForKey("dateCreated", json);
        
        // An empty date string leaves the stored date as it was; a string that fails to parse is
        // logged and also leaves it as it was.
        if(dateCreated.length() > 0)
        {
            try
            {
                assessment.setDateCreated(Utils.apiFormatter().parse(dateCreated));
            }
            catch(ParseException e)
            {
                e.printStackTrace();
            }
        }
        
        String dateUpdated = Utils.stringForKey("dateUpdated", json);
        
        if(dateUpdated.length() > 0)
        {
            try
            {
                assessment.setDateUpdated(Utils.apiFormatter().parse(dateUpdated));
            }
            catch(ParseException e)
            {
                e.printStackTrace();
            }
        }
        
        assessment.setCustomText(Utils.stringForKey("customText", json));
        
        JSONArray children = Utils.arrayForKey("children", json);
        
        if(children != null)
        {
            TestPart[] newChildren = new TestPart[children.length()];
            
            for(int i = 0; i < children.length(); ++i)
            {
                // TestPart rows are keyed by assessment.getId(), which is present here because the
                // assessment is either loaded or freshly inserted by newInst.
                TestPart testPart = (TestPart)TestPart.mapInOrCreate(daoSession, children.getJSONObject(i), assessment.getId(), i);
                
                testPart.setOwner(assessment);
                
                newChildren[i] = testPart;
            }
            
            ((DaoSession)daoSession).getTestPartDao().updateInTx(newChildren);
        }
        else
        {
            Log.v("", "no parts!");
        }
        
        assessment.update();
        
        return assessment;
    }
    
    /**
     * Searches only rows of the current user. The exact type is tried first, then the type
     * "AssessmentTest"; when type is already "AssessmentTest", the same query simply runs twice.
     * If several rows match, the first returned by the query wins, and null is returned when
     * neither query matches.
     */
    public static Assessment selectById(AbstractDaoSession daoSession, String assessmentID, String type)
    {
        String userID = Delegate.inst().getModel().getUser().getUserID();
        AssessmentDao assessmentDao = ((DaoSession)daoSession).getAssessmentDao();
        QueryBuilder<Assessment> qb = assessmentDao.queryBuilder();
        qb.where(Properties.AssessmentID.eq(assessmentID), Properties.UserID.eq(userID), Properties.Type.eq(type));
        List<Assessment> assessments = qb.list();

        if(assessments.size() > 0)
        {
        	return assessments.get(0);
        }
        
        // Fall back to an assessment stored with the "AssessmentTest" type
        
        qb = assessmentDao.queryBuilder();
        qb.where(Properties.AssessmentID.eq(assessmentID), Properties.UserID.eq(userID), Properties.Type.eq("AssessmentTest"));
        assessments = qb.list();
        
        if(assessments.size() > 0)
        {
        	return assessments.get(0);
        }
        
        return null;
    }
    
	public static Assessment selectByItemSummaryId(AbstractDaoSession daoSession, long itemSummaryID)
	{
		// The number is turned into its decimal text before matching, e.g. 42 becomes "42", the
		// same form that setItemSummaryID(long) stores.
		return selectByItemSummaryId(daoSession, itemSummaryID+"");
	}

    public static Assessment selectByItemSummaryId(AbstractDaoSession daoSession, String itemSummaryID)
    {
        String userID = Delegate.inst().getModel().getUser().getUserID();
        AssessmentDao assessmentDao = ((DaoSession)daoSession).getAssessmentDao();
        QueryBuilder<Assessment> qb = assessmentDao.queryBuilder();
        qb.where(Properties.ItemSummaryID.eq(itemSummaryID), Properties.UserID.eq(userID));
        List<Assessment> assessments = qb.list();

        if(assessments.size() > 0)
        {
        	return assessments.get(0);
        }
            
        return null;
    }
    
    /**
     * Each element is cast to ItemSummary, so the list must hold item summaries; for each one, the
     * matching assessment of the current user is found by item summary ID and its attachments
     * whose submitted flag is false are gathered. Summaries with no matching assessment add
     * nothing.
     */
    public static List<AttachmentData> selectUnsentMediaItemsForIDs(AbstractDaoSession daoSession, List<? extends MkmVO> assessments)
    {
        List<AttachmentData> attachments = new ArrayList<AttachmentData>();
        
        for(MkmVO mkmVO : assessments)
        {
        	ItemSummary item = (ItemSummary)mkmVO;
        	
            Assessment assessment = (Assessment)selectByItemSummaryId(daoSession, item.getId());

            if(assessment != null)
            {
                List<AttachmentData> allAttachments = assessment.allAttachments();
                
                for(AttachmentData attachment : allAttachments)
                {
                    if(!attachment.submitted)
                    {
                        attachments.add(attachment);
                    }
                }
            }
        }
        
        return attachments;
    }
    
	/**
	 * Finds the current user's assessments created from one allocated assessment, and keeps those
	 * whose item summary, looked up by assessment ID, reports completed.
	 */
	public static List<Assessment> selectCompletedAllocationMatches(DaoSession daoSession, String allocatedAssessment)
	{
		String studentID = Delegate.inst().getModel().getUser().getUserID();
		
		AssessmentDao assessmentDao = daoSession.getAssessmentDao();
		QueryBuilder<Assessment> qb = assessmentDao.queryBuilder();
		qb.where(Properties.UserID.eq(studentID), Properties.AllocatedAssessmentID.eq(allocatedAssessment));
		List<Assessment> assessments = qb.list();
		List<Assessment> completedAssessments = new ArrayList<Assessment>();
		
		for(Assessment assessment : assessments)
		{
			ItemSummary likeMindedItemSummary = (ItemSummary)ItemSummary.selectById(assessment.getAssessmentID());
			
			if(likeMindedItemSummary.isCompleted())
			{
				completedAssessments.add(assessment);
			}
		}
		
		return completedAssessments;
	}

	@Override
	public boolean isNode()
	{
		return true;
	}

	@Override
	public String itemID()
	{
		return assessmentID;
	}

	@Override
	public String itemType()
	{
		return type;
	}

	@Override
	public List<MkmVO> itemChildren()
	{
		// Top-level sections only, numbered by sections(); navChildren gives the full nested list
		// instead.
		return new ArrayList<MkmVO>(sections());
	}

	@Override
	public String itemLabel()
	{
		return title;
	}

	@Override
	public List<MkmVO> navChildren()
	{
		return new ArrayList<MkmVO>(sectionsFlatList());
	}

	@Override
	public MkmVO parent()
	{
		// A null parent makes the assessment the root of its item tree.
		return null;
	}

	/**
	 * With a known item summary, hidden children are included unless the summary is completed; a
	 * null completed value counts as not completed. With no summary, the parent class decides.
	 */
	@Override
	public boolean includeHiddenChildren()
	{
		ItemSummary itemSummary = getItemSummary();
		
		if(itemSummary != null)
		{
			return itemSummary.getCompleted() == null || !itemSummary.isCompleted();
		}
		else
		{
			return super.includeHiddenChildren();
		}
	}
	
	/**
	 * Cache filled by getItemSummary; a null lookup is not cached, so each call retries until a
	 * summary is found. The cache is not cleared if assessmentID later changes.
	 */
	private ItemSummary item;
	public ItemSummary getItemSummary()
	{
		if(item == null)
		{
			item = (ItemSummary)ItemSummary.selectById(assessmentID);
		}
		
		return item;
	}

	/**
	 * Numbers top-level sections across all parts from 0, in part order then section order.
	 * Example: a part with two sections followed by a part with one section gives display indexes
	 * 0, 1 and 2. Nested sections are neither listed nor renumbered here.
	 */
	public List<Section> sections()
	{
		List<Section> sections = new ArrayList<Section>();
		Integer index = 0;
		
		for(TestPart testPart : getParts())
		{
			for(Section section : testPart.sectionsList())
			{
				section.setDisplayIndex(index++);
				
				sections.add(section);
			}
		}
		
		return sections;
	}

	/**
	 * Lists every section depth first, each parent before its children, and renumbers them as it
	 * goes. Because index is 0 at every call, each section's display index equals its position in
	 * the returned list. Example: S1 with children S1a and S1b, then S2, yields indexes 0, 1, 2,
	 * 3. Calling this after sections() overwrites the top-level numbering that sections()
	 * assigned.
	 */
	public List<Section> sectionsFlatList()
	{
		List<Section> sections = new ArrayList<Section>();
		Integer index = 0;
		
		for(TestPart testPart : getParts())
		{
			for(Section section : testPart.sectionsList())
			{
				_recurseSections(section, sections, index);
			}
		}
		
		return sections;
	}

	/**
	 * A null index adds sections to the list without touching their display indexes.
	 */
	public void _recurseSections(Section obj, List<Section> sections, Integer index)
	{
		if(index != null)
		{
			// Each section takes the next number after the sections already listed.
			obj.setDisplayIndex(index + sections.size());
		}

		sections.add(obj);

		for(Section mkmVO : obj.sectionsList())
		{
			_recurseSections(mkmVO, sections, index);
		}
	}

	/**
	 * Each section appends its resources to one shared list, in flat-list order; the
	 * sectionsFlatList call renumbers display indexes as a side effect.
	 */
	public List<Map<String, String>> resourcesList()
	{
		List<Map<String, String>> resources = new ArrayList<Map<String, String>>();
		List<Section> sectionsFlatList = sectionsFlatList();

		for(Section section : sectionsFlatList)
		{
			section.findResources(resources);
		}
		
		return resources;
	}

	public List<Map<String, String>> responseResourcesList()
	{
		List<Map<String, String>> resources = new ArrayList<Map<String, String>>();
		List<Section> sectionsFlatList = sectionsFlatList();

		for(Section section : sectionsFlatList)
		{
			section.findResponseResources(resources);
		}
		
		return resources;
	}

	/**
	 * Copies flags and releasedBy from the nested "itemData" object, and dateCreated from the top
	 * level of json, then saves the row, so the entity must be attached. An empty or unparsable
	 * date keeps the previous value.
	 */
	public void mapInItemDataFromDict(AbstractDaoSession daoSession, JSONObject json)
	{
		if(json == null)
		{
			return;
		}
		
		JSONObject itemData = Utils.dictForKey("itemData", json);
		String dateCreated = Utils.stringForKey("dateCreated", json);
		
		if(dateCreated.length() > 0)
		{
			try
			{
				this.dateCreated = Utils.apiFormatter().parse(dateCreated);
			}
			catch(ParseException e)
			{
				e.printStackTrace();
			}
		}
		
		setCreateObserver(Utils.booleanForKey("createObserver", itemData));
		setDisableTutorSelection(Utils.booleanForKey("disableTutorSelection", itemData));
		setEmailValidation(Utils.booleanForKey("emailValidation", itemData));
		setMandatory(Utils.booleanForKey("mandatory", itemData));
		setPlacement(Utils.booleanForKey("placement", itemData));
		// The "releasedBy" key is stored as deployerID.
		setDeployerID(Utils.stringForKey("releasedBy", itemData));
		setSingleResponse(Utils.booleanForKey("singleResponse", itemData));
		
		update();
	}

	/**
	 * Each result names an item by "identifier"; each of its response values names an interaction.
	 * An interaction is found by map key first, then by a linear scan over secondary IDs. Results
	 * whose item or responseValues is missing are skipped quietly, and a response value with no
	 * matching interaction is logged and skipped. Because each response value has its own try
	 * block, one bad value does not stop the values after it.
	 */
	public void mapInResults(AbstractDaoSession daoSession, JSONArray itemResults)
	{
		// Make a map of all the assessment items for fast lookup (so can get actual interactions from it's identifier)
		
		Map<String, MkmVO> allItems = new HashMap<String, MkmVO>();
		
		for(TestPart part : getParts())
		{
			part.allItems(allItems);
		}
		
		if(itemResults != null)
		{
			for(int i = 0; i < itemResults.length(); i++)
			{
				JSONObject testResult = null;
				
				try
				{
					testResult = itemResults.getJSONObject(i);
					
					String identifier = Utils.stringForKey("identifier", testResult);
					
					JSONArray responseValues = Utils.arrayForKey("responseValues", testResult);

					AssessmentItem assessmentItem = (AssessmentItem)allItems.get(identifier);
					
					
					if(assessmentItem != null && responseValues != null)
					{
						Map<String, Interaction> interactions = assessmentItem.allInteractions();
						
						for(int j = 0; j < responseValues.length(); j++)
						{
							try
							{
								JSONObject responseValue = responseValues.getJSONObject(j);
								
								String resvalIdentifier = Utils.stringForKey("identifier", responseValue);
								
								// Fall back to matching the identifier against the secondary ID
								Interaction interaction = interactions.get(resvalIdentifier);
								
								if(interaction == null)
								{
									for(Interaction alternativeInteraction : interactions.values())
									{
										if(resvalIdentifier.equals(alternativeInteraction.getSecondaryID()))
										{
											interaction = alternativeInteraction;
											
											break;
										}
									}
								}
								
								if(interaction != null)
								{
									interaction.mapInResults(daoSession, responseValue);
								}
								else
								{
									Log.v(getClass().getSimpleName(), "NULL interaction! "+resvalIdentifier);
								}
							}
							catch(JSONException e)
							{
								e.printStackTrace();
							}
						}
					}
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Each part adds its counts into one shared Point, and the result is the ratio of y to x as a
	 * percentage, rounded up. Example: y = 3 and x = 8 gives 37.5, which becomes 38.
	 */
	public int percentComplete()
	{
		Point amountComplete = new Point();
		List<TestPart> parts = getParts();
		
		for(TestPart part : parts)
		{
			part.amountComplete(amountComplete);
		}
		
		return (int)Math.ceil(amountComplete.y/(amountComplete.x*1.0)*100);
	}

	/**
	 * Stops at the first part that reports an unanswered mandatory question; returns false when
	 * there are no parts.
	 */
	public boolean hasUnansweredMandatoryQuestions()
	{
		boolean unanswered = false;
		List<TestPart> parts = getParts();
		
		for(TestPart part : parts)
		{
			unanswered = part.hasUnansweredMandatoryQuestions();
			
			if(unanswered)
			{
				break;
			}
		}
		
		return unanswered;
	}

	/**
	 * A completed assessment shows the update date with the time; an open one shows the creation
	 * date only. A null date leaves the label followed by a single space.
	 */
	public String dateString(Context context, boolean completed)
	{
		String result = "";
		
		if(completed)
		{
			result = context.getString(R.string.COMPLETED_ON)+" "+(dateUpdated != null ? Utils.formatterWithFormat("dd MMMM yyyy, HH:mm").format(dateUpdated) : "");
		}
		else
		{
			result = context.getString(R.string.RECEIVED)+" "+(dateCreated != null ? Utils.formatterWithFormat("dd MMMM yyyy").format(dateCreated) : "");
		}
		
		return result;
	}

	/**
	 * Sorts the cached parts list in place by display index, with null counted as 0, and returns
	 * that same list object rather than a copy.
	 */
	public List<TestPart> partsList()
	{
		List<TestPart> testParts = getParts();
	
		Collections.sort(testParts, new Comparator<TestPart>()
		{
	
			@Override
			public int compare(TestPart lhs, TestPart rhs)
			{
				Integer lhInt = lhs.getDisplayIndex() == null ? 0 : lhs.getDisplayIndex();
	
				return lhInt.compareTo(rhs.getDisplayIndex() == null ? 0 : rhs.getDisplayIndex());
			}
		});
	
		return testParts;
	}

	/**
	 * Each part appends its attachments to one shared list and receives assessmentID along with
	 * it.
	 */
	public List<AttachmentData> allAttachments()
	{
		ArrayList<AttachmentData> attachments = new ArrayList<AttachmentData>();
		
		for(TestPart part : getParts())
		{
			part.allAttachments(attachments, assessmentID);
		}
		
		return attachments;
	}

	public boolean hasPrivacyText()
	{
		return privacyText != null && privacyText.length() > 0;
	}

	public List<AttachmentData> unsentAttachments()
	{
		List<AttachmentData> unsentAttachments = new ArrayList<AttachmentData>();
		
		for(AttachmentData attachmentData : allAttachments())
		{
			if(!attachmentData.submitted)
			{
				unsentAttachments.add(attachmentData);
			}
		}
		
		return unsentAttachments;
	}

	public void setDefaultsIfRequired()
	{
		List<TestPart> parts = getParts();
		
		for(TestPart part : parts)
		{
			part.setDefaultsIfRequired();
		}
	}

	/**
	 * Clears the chosen placement and location, resets every part and every email invite, then
	 * saves the row, so the entity must be attached.
	 */
	@Override
	public void reset(AbstractDaoSession daoSession)
	{
		placementID = null;
		placementName = null;
		locationName = null;
		
		List<TestPart> parts = getParts();
		
		for(TestPart part : parts)
		{
			part.reset(daoSession);
		}
		
		List<EmailInvite> emailInvites = getEmailInvites();
		
		for(EmailInvite emailInvite : emailInvites)
		{
			emailInvite.reset(daoSession);
		}
		
		update();
	}

	/**
	 * Same as the two-argument form with no observational link, which leaves studentId empty and
	 * assessorAssessment false.
	 */
	public JSONObject toJSONResponse(ItemSummary itemSummary)
	{
		return toJSONResponse(itemSummary, null);
	}
	
	/**
	 * Builds the answer payload: item results from every part go under result.itemResults, and
	 * most descriptive fields are sent as empty strings. dateCreated and dateUpdated both carry
	 * the current time, while dateSubmitted comes from itemSummary. A JSONException is only
	 * printed, so the object returned may lack the keys after the failing put.
	 */
	public JSONObject toJSONResponse(ItemSummary itemSummary, ObservationalLink observationalLink)
	{
		JSONArray itemResults = new JSONArray();
		
		for(TestPart part : getParts())
		{
			part.allResults(itemResults);
		}
		
		String assessmentGuid = assessmentID;
		boolean hasObservationalLink = false;
		String userId = "";
		
		if(observationalLink != null)
		{
			hasObservationalLink = true;
			
			userId = observationalLink.getUserID();
		}
		
		String allocatedAssessmentId = this.allocatedAssessmentID;
		String placementId = "";
		String locationId = "";
		String placementName = "";
		String locationName = "";
		
		if(this.placementID != null)
		{
			// placementID holds the placement and location IDs joined by "/"; for example "P7/L3"
			// gives placementId "P7" and locationId "L3". Placement and location names are sent
			// only when a placement ID is present.
			String[] components = placementID.split("/");
			
			placementId = components[0];
			locationId = components[1];
			placementName = this.placementName;
			locationName = this.locationName;
		}
		
		String assessorEmail = "";
		String assessorName = "";
		
		// The assessor's email and name are sent only when email validation or placement is set;
		// otherwise both stay empty strings.
		if(emailValidation || placement)
		{
			assessorEmail = emailValidationEmail;
			assessorName = emailValidationName;
		}
		
		JSONArray reviewersIds = new JSONArray();
		boolean forReview = false;
		
		// Reviewers come from a fresh query by row id rather than the cached getReviewers list, so
		// reviewers saved since the last reset are included.
		List<AssessmentReviewer> reviewers = AssessmentReviewer.selectByAssessmentId(daoSession, getId());
		
		if(reviewers != null && reviewers.size() > 0)
		{
			forReview = true;
			
			for(AssessmentReviewer reviewer : reviewers)
			{
				reviewersIds.put(reviewer.getReviewer().getCohortMemberID());
			}
		}
		
		String now = Utils.apiFormatter().format(new Date());
        
		JSONObject jsonObject = new JSONObject();
		
		try
		{
			jsonObject.put("actualScore", "");
			jsonObject.put("privateResponse", false);
			jsonObject.put("allocatedAssessmentId", allocatedAssessmentId);
			jsonObject.put("allocatedAssessmentName", "");
			jsonObject.put("allocatedAssessmentDescription", "");
			jsonObject.put("assessorEmailAddress", assessorEmail);
			jsonObject.put("assessorName", assessorName);
			jsonObject.put("customText", "");
			jsonObject.put("dateCreated", now);
			jsonObject.put("dateSubmitted", Utils.apiFormatter().format(itemSummary.getDateUpdated()));
			jsonObject.put("dateUpdated", now);
			jsonObject.put("description", "");
			jsonObject.put("deviceToken", "");
			jsonObject.put("origin", "");
		    
			JSONObject testResult = new JSONObject();
			
			testResult.put("identifier", "");
			testResult.put("score", "");
			testResult.put("datestamp", now);
			
			JSONObject resultJson = new JSONObject();
			
		    resultJson.put("itemResults", itemResults);
		    resultJson.put("testResult", testResult);
		    
		    jsonObject.put("result", resultJson);
		    jsonObject.put("totalScore", "");
		    jsonObject.put("title", "");
		    jsonObject.put("assessorTutor", "");
		    jsonObject.put("id", assessmentGuid);
		    jsonObject.put("mailboxItemType", "MyProgressResponse");
		    jsonObject.put("placementId", placementId);
		    jsonObject.put("locationId", locationId);
		    jsonObject.put("placementName", placementName);
		    jsonObject.put("locationName", locationName);
		    jsonObject.put("studentId", userId);
		    jsonObject.put("forReview", forReview);
		    jsonObject.put("emailForLater", isEmailForLater());
		    jsonObject.put("assessorAssessment", hasObservationalLink);
		    jsonObject.put("reviewers", reviewersIds);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		
		return jsonObject;
	}

	/**
	 * Email addresses and assessor role IDs are written as two parallel arrays in display-index
	 * order, so position i in both arrays comes from the same invite.
	 */
	public JSONObject toJSONEmailInvitations(ItemSummary itemSummary)
	{
		JSONObject jsonObject = new JSONObject();
		JSONArray emailAddresses = new JSONArray();
		JSONArray assessorRoleIds = new JSONArray();
		
		for(EmailInvite emailInvite : emailInvitesList())
		{
			emailAddresses.put(emailInvite.getEmailAddress());
			assessorRoleIds.put(emailInvite.getEi_assessorRoleIdPopulatedLast());
		}
		
		try
		{
			jsonObject.put("DeviceToken", Delegate.inst().phoneID());
			jsonObject.put("AllocatedAssessmentId", allocatedAssessmentID);
			jsonObject.put("Emails", emailAddresses);
			jsonObject.put("AssessorRoles", assessorRoleIds);
			jsonObject.put("Id", assessmentID);
			jsonObject.put("Title", "");
			jsonObject.put("Description", "");
			jsonObject.put("DateCreated", Utils.apiFormatter().format(itemSummary.getDateCreated()));
			jsonObject.put("DateUpdated", Utils.apiFormatter().format(itemSummary.getDateUpdated()));
			jsonObject.put("CustomText", "");
			jsonObject.put("MailboxItemType", itemSummary.itemType());
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		
		return jsonObject;
	}

	/**
	 * Inserts a new assessment through newInst, copies the scalar fields, and then copies parts,
	 * default reviewers and email invites so that each copy points to the new row. Each kind of
	 * child is saved in one batch. The scalar fields set on the copy are not saved here by an
	 * update() call.
	 */
	public Assessment duplicate(AbstractDaoSession daoSession)
	{
		Assessment assessment = (Assessment)newInst(daoSession);
		
		assessment.setAllocatedAssessmentID(allocatedAssessmentID);
		assessment.setCreateObserver(createObserver);
		assessment.setCustomText(customText);
		assessment.setDateCreated(dateCreated);
		assessment.setDateUpdated(dateUpdated);
		assessment.setDesc(desc);
		assessment.setDisableTutorSelection(disableTutorSelection);
		assessment.setEmailValidation(emailValidation);
		assessment.setIsLeaf(isLeaf);
		assessment.setPlacement(placement);
		assessment.setPlacementID(placementID);
		assessment.setPlacementMentorID(placementMentorID);
		assessment.setPrivacyText(privacyText);
		assessment.setPrivacyTextAccepted(privacyTextAccepted);
		assessment.setTitle(title);
		assessment.setType(type);
		assessment.setIsObservational(isObservational);
		assessment.setMandatory(mandatory);
		assessment.setDeployerID(deployerID);
		assessment.setSingleResponse(singleResponse);
		assessment.setUserID(userID);
		assessment.setDelayedResponse(delayedResponse);
		assessment.setTranslationText(translationText);
		
		List<TestPart> parts = getParts();
		TestPart[] newChildren = new TestPart[parts.size()];
		int index = 0;
		
		for(TestPart testPart : parts)
		{
			// Passing the new assessment's id keys the duplicated part to the copy rather than to
			// this assessment.
			TestPart dupChild = testPart.duplicate(daoSession, assessment.getId());
			
			dupChild.setOwner(assessment);
			
			newChildren[index++] = dupChild;
		}		
		
		DaoSession rdao = (DaoSession)daoSession;
		
		rdao.getTestPartDao().updateInTx(newChildren);

		List<AssessmentDefaultReviewer> defaultReviewers = getDefaultReviewers();
		AssessmentDefaultReviewer[] newDefaultReviewers = new AssessmentDefaultReviewer[defaultReviewers.size()];
		index = 0;
		
		for(AssessmentDefaultReviewer defaultReviewer : defaultReviewers)
		{
			// A new link row is created for each default reviewer, and the reviewer itself is
			// duplicated as well, so the copy shares no reviewer rows with the source.
			AssessmentDefaultReviewer defaultReviewerCopy = (AssessmentDefaultReviewer)AssessmentDefaultReviewer.newInst(daoSession);
			
			defaultReviewerCopy.setDefaultAssessment(assessment);
			defaultReviewerCopy.setDefaultReviewer(defaultReviewer.getDefaultReviewer().duplicate(daoSession));
			
			newDefaultReviewers[index++] = defaultReviewerCopy;
		}
		
		rdao.getAssessmentDefaultReviewerDao().updateInTx(newDefaultReviewers);

		assessment.setIsEmailInvite(isEmailInvite);
		assessment.setMinEmailInvites(minEmailInvites);
		
		List<EmailInvite> defaultEmailInvites = getEmailInvites();
		EmailInvite[] newEmailInvites = new EmailInvite[defaultEmailInvites.size()];
		index = 0;
		
		for(EmailInvite emailInvite : defaultEmailInvites)
		{
			EmailInvite emailInviteCopy = (EmailInvite)emailInvite.duplicate(daoSession);
			
			emailInviteCopy.setOwner(assessment);
			
			newEmailInvites[index++] = emailInviteCopy;
		}
		
		assessment.setIsEmailForLater(isEmailForLater);
		
		rdao.getEmailInviteDao().updateInTx(newEmailInvites);
		
		return assessment;
	}

	/**
	 * Deletes the child rows but not this assessment's own row. Grandchildren are removed before
	 * their parents, and the three caches are reset last so the next getter re-queries and does
	 * not return deleted entities.
	 */
	public void deleteChildren(DaoSession daoSession)
	{
		List<TestPart> parts = getParts();
		
		for(TestPart part : parts)
		{
			part.deleteChildren(daoSession);
		}
		
		daoSession.getTestPartDao().deleteInTx(parts);
		
		List<AssessmentDefaultReviewer> defaultReviewers = getDefaultReviewers();
		
		for(AssessmentDefaultReviewer defaultReviewer : defaultReviewers)
		{
			defaultReviewer.deleteChildren(daoSession);
		}
		
		daoSession.getAssessmentDefaultReviewerDao().deleteInTx(defaultReviewers);
		
		List<EmailInvite> emailInvites = getEmailInvites();
		
		daoSession.getEmailInviteDao().deleteInTx(emailInvites);
		
		resetParts();
		resetDefaultReviewers();
		resetEmailInvites();
	}

	public void setItemSummaryID(long id)
	{
		setItemSummaryID(id+"");
	}

	/**
	 * Looks up each ID in the same item map that mapInResults builds, marks the matching items
	 * hidden and saves them in one batch. IDs with no matching item, or entries that cannot be
	 * read as strings, are skipped. The batch goes through the daoSession field, so the entity
	 * must be attached.
	 */
	public void hideItems(JSONArray secondaryIds)
	{
		if(secondaryIds == null)
		{
			return;
		}
		
		Map<String, MkmVO> allItems = new HashMap<String, MkmVO>();
		
		for(TestPart part : getParts())
		{
			part.allItems(allItems);
		}
		
		List<AssessmentItem> itemsToSave = new ArrayList<AssessmentItem>();
		
		for(int i = 0; i < secondaryIds.length(); i++)
		{
			try
			{
				AssessmentItem assessmentItem = (AssessmentItem)allItems.get(secondaryIds.getString(i));
				
				if(assessmentItem != null)
				{
					assessmentItem.setHidden(true);
					
					itemsToSave.add(assessmentItem);
				}
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		daoSession.getAssessmentItemDao().updateInTx(itemsToSave);
	}
	
	/**
	 * An in-memory flag only: it is not a constructor column and duplicate does not copy it, so it
	 * starts false on every new or loaded instance.
	 */
	private boolean hasStarted;

	public boolean hasStarted()
	{
		return hasStarted;
	}

	public void setHasStarted(boolean hasStarted)
	{
		this.hasStarted = hasStarted;
	}

	/**
	 * Sorts the cached invite list in place by display index, with null counted as 0, and returns
	 * that same list object.
	 */
	public List<EmailInvite> emailInvitesList()
	{
		List<EmailInvite> emailInvites = getEmailInvites();
	
		Collections.sort(emailInvites, new Comparator<EmailInvite>()
		{
	
			@Override
			public int compare(EmailInvite lhs, EmailInvite rhs)
			{
				Integer lhInt = lhs.getDisplayIndex() == null ? 0 : lhs.getDisplayIndex();
	
				return lhInt.compareTo(rhs.getDisplayIndex() == null ? 0 : rhs.getDisplayIndex());
			}
		});
	
		return emailInvites;
	}

	/**
	 * These boolean helpers treat a null column as false.
	 */
	public boolean isEmailInvite()
	{
		return isEmailInvite != null && isEmailInvite;
	}

	public boolean isObservational()
	{
		return isObservational != null && isObservational;
	}

	public boolean isSingleResponse()
	{
		return getSingleResponse() != null && getSingleResponse();
	}

	/**
	 * && binds tighter than ||, so this is true when a mentor ID is set, or when both the
	 * validation email and the validation name are set. Example: a mentor ID of null with email
	 * set and name null gives false.
	 */
	public boolean hasPlacementDetails()
	{
		return placementMentorID != null || emailValidationEmail != null && emailValidationName != null;
	}

	public boolean isMandatory()
	{
		return mandatory != null && mandatory;
	}

	public boolean isPlacement()
	{
		return placement != null && placement;
	}

	public boolean isEmailValidation()
	{
		return emailValidation != null && emailValidation;
	}

	public boolean isEmailForLater()
	{
		return isEmailForLater != null && isEmailForLater;
	}
}
