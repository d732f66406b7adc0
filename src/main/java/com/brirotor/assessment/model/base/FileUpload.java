/*
 * Stores one file-upload question of an assessment as a greenDAO entity, with to-one links to its
 * owning AssessmentItem, to an InteractionResponse whose Attachment holds the uploaded file, and
 * optionally to a DateTimeEntry used as a sign-off date. newInst inserts a blank record together
 * with its response, and mapInOrCreate reuses or creates the current user's record from item JSON
 * and fills it. The instance methods report progress, results, resources and attachments, and
 * write saved results back. They all read through the lazily resolved relations, so the entity
 * must be attached to a DaoSession before they are called. When renderType is
 * "signatureInteraction" and the sign-off flag is on, the date entry also takes part in progress,
 * results, result mapping and reset.
 */
package com.brirotor.assessment.model.base;

import android.graphics.Point;

import com.brirotor.assessment.constants.AssessmentConstants;
import com.brirotor.assessment.model.AttachmentData;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.MkmVO;
import com.brirotor.mkmbase.utils.Utils;

import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.DaoException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cloneable lets the full constructor keep a clone of the freshly built object as its
 * default-language copy.
 */
public class FileUpload extends Interaction implements Cloneable {

    private Long id;
    private Integer displayIndex;
    private String interactionID;
    private Boolean isLeaf;
    private Long parentID;
    private String type;
    private String userID;
    private String secondaryID;
    private String correctResponses;
    private String mimeType;
    private String prompt;
    private String score;
    private String renderType;
    private Boolean usingSignOffDateTime;
    /**
     * Foreign keys behind getOwner, getFileUploadResponse and getSignOffDateTime; the relation
     * setters rewrite them from the related object's id.
     */
    private Long aii_itemId;
    private Long ir_responseId;
    private Long fu_signOffDateTimeId;
    /**
     * Not among the full constructor's arguments; only isLoading and setIsLoading read or write
     * it.
     */
    private boolean isLoading;

    /**
     * Set only through __setDaoSession; while it is null, the lazy relation getters throw
     * DaoException, and so do delete, update and refresh, since myDao is then null too.
     */
    private transient DaoSession daoSession;
    private transient FileUploadDao myDao;

    private AssessmentItem owner;
    /**
     * Each __resolvedKey field records the key its cached object was loaded for; the getter loads
     * again whenever the current foreign key differs from it or it is null.
     */
    private Long owner__resolvedKey;

    private InteractionResponse fileUploadResponse;
    private Long fileUploadResponse__resolvedKey;

    private DateTimeEntry signOffDateTime;
    private Long signOffDateTime__resolvedKey;

    /**
     * Filled in by the full constructor only; the no-argument and id-only constructors leave it
     * null, so GetDefaultLanguageClone returns null for such instances.
     */
    private FileUpload originalFileUpload;
    public FileUpload() {
    }

    public FileUpload(Long id) {
        this.id = id;
    }

    public FileUpload(Long id, Integer displayIndex, String interactionID, Boolean isLeaf, Long parentID, String type, String userID, String secondaryID, String correctResponses, String mimeType, String prompt, String score, String renderType, Boolean usingSignOffDateTime, Long aii_itemId, Long ir_responseId, Long fu_signOffDateTimeId) {
        this.id = id;
        this.displayIndex = displayIndex;
        this.interactionID = interactionID;
        this.isLeaf = isLeaf;
        this.parentID = parentID;
        this.type = type;
        this.userID = userID;
        this.secondaryID = secondaryID;
        this.correctResponses = correctResponses;
        this.mimeType = mimeType;
        this.prompt = prompt;
        this.score = score;
        this.renderType = renderType;
        this.usingSignOffDateTime = usingSignOffDateTime;
        this.aii_itemId = aii_itemId;
        this.ir_responseId = ir_responseId;
        this.fu_signOffDateTimeId = fu_signOffDateTimeId;
        // The clone is taken after every field is assigned, so the stored copy holds the values as
        // constructed, and later setter calls on this object do not change it.
        try {
            SetDefaultLanguageClone((FileUpload) clone());
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The argument is cloned once more, so the stored copy is a separate object from whatever
     * clone the caller passed in.
     */
    public void SetDefaultLanguageClone( FileUpload cloned) {
        try {
            this.originalFileUpload = (FileUpload) cloned.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    public FileUpload GetDefaultLanguageClone() {
        return this.originalFileUpload;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getFileUploadDao() : null;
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

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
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

    public String getRenderType() {
        return renderType;
    }

    public void setRenderType(String renderType) {
        this.renderType = renderType;
    }

    public Boolean getUsingSignOffDateTime() {
        return usingSignOffDateTime;
    }

    public void setUsingSignOffDateTime(Boolean usingSignOffDateTime) {
        this.usingSignOffDateTime = usingSignOffDateTime;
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

    public Long getFu_signOffDateTimeId() {
        return fu_signOffDateTimeId;
    }

    public void setFu_signOffDateTimeId(Long fu_signOffDateTimeId) {
        this.fu_signOffDateTimeId = fu_signOffDateTimeId;
    }

    /** To-one relationship, resolved on first access. */
    public AssessmentItem getOwner() {
        // Example: if the relation was last resolved for key 5 and aii_itemId has since been set
        // to 7, the key comparison fails and AssessmentItem 7 is loaded and cached under 7. With
        // aii_itemId null, the resolved key also stays null, so the query runs on every call.
        Long __key = this.aii_itemId;
        if (owner__resolvedKey == null || !owner__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AssessmentItemDao targetDao = daoSession.getAssessmentItemDao();
            AssessmentItem ownerNew = targetDao.load(__key);
            owner = ownerNew;
            owner__resolvedKey = __key;
        }
        return owner;
    }

    /** called by internal mechanisms, do not call yourself. */
    @Override
    public void setOwner(AssessmentItem owner) {
        // Marking the new id as resolved means the next getOwner returns this object without a
        // load, as long as aii_itemId is not changed in between.
        this.owner = owner;
        aii_itemId = owner == null ? null : owner.getId();
        owner__resolvedKey = aii_itemId;
    }

    /** To-one relationship, resolved on first access. */
    public InteractionResponse getFileUploadResponse() {
        Long __key = this.ir_responseId;
        // Same caching rule as getOwner, keyed on ir_responseId.
        if ( (fileUploadResponse__resolvedKey == null || !fileUploadResponse__resolvedKey.equals(__key) ) ) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            InteractionResponseDao targetDao = daoSession.getInteractionResponseDao();
            InteractionResponse fileUploadResponseNew = targetDao.load(__key);
            fileUploadResponse = fileUploadResponseNew;
            fileUploadResponse__resolvedKey = __key;
        }
        return fileUploadResponse;
    }

    public void setFileUploadResponse(InteractionResponse fileUploadResponse) {
        this.fileUploadResponse = fileUploadResponse;
        ir_responseId = fileUploadResponse == null ? null : fileUploadResponse.getId();
        fileUploadResponse__resolvedKey = ir_responseId;
    }

    /** To-one relationship, resolved on first access. */
    public DateTimeEntry getSignOffDateTime() {
        Long __key = this.fu_signOffDateTimeId;
        // Same caching rule as getOwner, keyed on fu_signOffDateTimeId.
        if ( (signOffDateTime__resolvedKey == null || !signOffDateTime__resolvedKey.equals(__key) ) ) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DateTimeEntryDao targetDao = daoSession.getDateTimeEntryDao();
            DateTimeEntry signOffDateTimeNew = targetDao.load(__key);
            signOffDateTime = signOffDateTimeNew;
            signOffDateTime__resolvedKey = __key;
        }
        return signOffDateTime;
    }

    public void setSignOffDateTime(DateTimeEntry signOffDateTime) {
        this.signOffDateTime = signOffDateTime;
        fu_signOffDateTimeId = signOffDateTime == null ? null : signOffDateTime.getId();
        signOffDateTime__resolvedKey = fu_signOffDateTimeId;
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

    public static MkmVO newInst( AbstractDaoSession adSession){
        // The new record is tied to the current user from the Delegate model, which is the same
        // user that selectById filters on.
        FileUpload retval = new FileUpload();
        retval.setUserID(Delegate.inst().getModel().getUser().getUserID());
        retval.setIsLeaf(Boolean.FALSE);
        DaoSession session = (DaoSession)adSession;

        FileUploadDao dao = session.getFileUploadDao();
        // Inserting first gives retval its row id before the response is linked to it through
        // setFileUploadOwner.
        dao.insert(retval);

        InteractionResponse response = (InteractionResponse)InteractionResponse.newInst(adSession);
        response.setFileUploadOwner(retval);
        response.update();

        // Linking through the setter also sets ir_responseId and marks it resolved, so
        // getFileUploadResponse returns this response without a query.
        retval.setFileUploadResponse(response);

        return retval;
    }

    public static MkmVO mapInOrCreate( AbstractDaoSession adSession, JSONObject json, long parentID ) throws JSONException {
        return FileUpload.mapInOrCreate( adSession, json, parentID, null );
    }

    public static MkmVO mapInOrCreate( AbstractDaoSession adSession, JSONObject json, long parentID, Integer indx )
            throws JSONException {
        // Records are matched on responseIdentifier from itemData, the parent id and the current
        // user. Only a miss creates a new row, so mapping the same JSON twice updates one record.
        JSONObject itemData = Utils.dictForKey("itemData", json);
        String iid = Utils.stringForKey("responseIdentifier", itemData);
        FileUpload retval = (FileUpload)FileUpload.selectById( adSession, iid, parentID );
        if( retval == null ){
            retval = (FileUpload)FileUpload.newInst( adSession );
            retval.setInteractionID(iid);
            retval.setParentID(parentID);
        }

        retval.setIsLeaf(Utils.booleanForKey("isLeaf", json));
        retval.setUsingSignOffDateTime(Utils.booleanForKey("usingSignOffDateTime", itemData));
        // A fresh DateTimeEntry is built only when none is linked, so re-mapping keeps and updates
        // the existing entry.
        if( retval.getUsingSignOffDateTime() ){
            // A fresh DateTimeEntry is created only when this record does not already point at one.
            if( retval.getSignOffDateTime() == null )
                retval.setSignOffDateTime((DateTimeEntry)DateTimeEntry.newInst( adSession ));
            // The format string is upper-cased in the device's default locale, so "dd/mm/yyyy" is
            // stored as "DD/MM/YYYY".
            retval.getSignOffDateTime().setDateFormat(Utils.stringForKey("format", itemData).toUpperCase(Locale.getDefault()));
            retval.getSignOffDateTime().setAllowedDateValue(Utils.stringForKey("allowedDateValue", itemData));
            retval.getSignOffDateTime().setInteractionID(Utils.stringForKey("secondaryResponseId", itemData));

            retval.setParentID(parentID);
            DaoSession session = (DaoSession)adSession;
            DateTimeEntryDao dao = session.getDateTimeEntryDao();
            // The date entry's new settings are written through the DateTimeEntry DAO right away.
            dao.update( retval.getSignOffDateTime() );
        }

        retval.setCorrectResponses(Utils.stringForKey("correctResponses", itemData));
        retval.setPrompt(Utils.flattenHtml(Utils.htmlForKey("prompt", itemData)));
        retval.setScore(Utils.stringForKey("score", itemData));
        retval.setMimeType(Utils.stringForKey("mimeType", itemData));
        retval.setRenderType(Utils.stringForKey("mailboxItemType", json));
        retval.setSecondaryID(Utils.stringForKey("secondaryResponseId", itemData));

        // The index is assigned only when the caller passes one; the two-argument overload passes
        // null and leaves displayIndex as it was.
        if( indx != null ){
            retval.setDisplayIndex(indx);
            indx = indx+1;
        }

        return retval;
    }

    public static MkmVO selectById( AbstractDaoSession adSession, String iid, long parentID ){
        String userID = Delegate.inst().getModel().getUser().getUserID();
        DaoSession session = (DaoSession)adSession;
        FileUploadDao dao = session.getFileUploadDao();

        // All three conditions must match. When several rows match, only the first row of the
        // unordered list is returned, and no match yields null.
        List<FileUpload> recs = dao.queryBuilder().where(
                FileUploadDao.Properties.InteractionID.eq(iid),
                FileUploadDao.Properties.ParentID.eq(parentID),
                FileUploadDao.Properties.UserID.eq(userID)).list();
        if( recs.size() > 0 ) return recs.get(0);
        return null;
    }

    @Override
    public String itemID() {
        return getInteractionID();
    }


    @Override
    public String itemType() {
        return "uploadInteraction";
    }

    @Override
    public String itemLabel() {
        return plainText();
    }

    @Override
    public List<MkmVO> itemChildren() {
        return null;
    }

    @Override
    public List<MkmVO> navChildren() {
        return null;
    }


    @Override
    public void findResponseResources(List<Map<String, String>> list) {
        // One resource map is added only when the attachment has a filename. "src" carries the
        // attachment id and "ext" the filename.
        InteractionResponse response = getFileUploadResponse();
        Attachment attachment = response.getAttachment();
        String filename = attachment.getFilename();
        if( filename != null ){
            String attID = response.getAttachment().getAttachmentID();
            Map<String,String> item = new HashMap<>();
            item.put("src",attID);
            item.put("ext",filename);
            item.put("type",itemType());
            // The "private" flag is "YES" only for signature render types and "NO" for every other
            // type.
            String createdBy = "NO";

            if( "signatureInteraction".equals(getRenderType()) ){
                createdBy = "YES";
            }
            item.put("private",createdBy);
            list.add( item );
        }
    }

    public String plainText() {
        return Utils.htmlToText( getPrompt() );
    }


    @Override
    public void amountComplete(Point ratio) {
        // The Point is used as a counter pair: x counts answerable parts and y counts answered
        // ones. Example: a signature item with sign-off on, a file present and an empty date
        // answer adds 2 to x and 1 to y.
        ratio.x++;

        InteractionResponse response = getFileUploadResponse();
        Attachment attachment = response.getAttachment();
        String filename = attachment.getFilename();
        // A filename counts as answered only when it is non-null and non-empty.
        if( filename != null && 0 < filename.length() ) ratio.y++;

        if( "signatureInteraction".equals(getRenderType()) && usingSignOffDateTime() ){
            ratio.x++;
            String signature = getSignOffDateTime().getDateTimeEntryResponse().getAnswer();
            if( signature != null && 0 < signature.length() ) ratio.y++;
        }
    }

    @Override
    public void allResults(JSONArray list) {
        InteractionResponse response = getFileUploadResponse();
        String filename = response.getAttachment().getFilename();
        // A missing filename becomes "", so values always holds exactly one string.
        if( filename ==  null ) filename = "";

        ArrayList<String> values = new ArrayList<>();
        values.add( filename );

        JSONObject item = new JSONObject();
        try {
            item.put("identifier", this.getInteractionID() );
            item.put("type", 2);
            item.put("values", new JSONArray(values) );
            item.put("score", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        list.put(item);

        // The sign-off date adds its own result entries right after this item's entry.
        if( "signatureInteraction".equals(getRenderType()) && usingSignOffDateTime() ){
            DateTimeEntry dateTime = getSignOffDateTime();
            dateTime.allResults( list );
        }
    }

    @Override
    public Interaction duplicate( AbstractDaoSession adSession, long parentID ) {
        // newInst gives the copy its own row and a blank response. Fields are then copied, except
        // that the parent id comes from the argument.
        FileUpload retVal = (FileUpload)FileUpload.newInst( adSession );

        retVal.setMimeType(getMimeType());
        retVal.setCorrectResponses(this.getCorrectResponses());
        retVal.setScore(this.getScore());
        retVal.setPrompt(this.getPrompt());
        retVal.setDisplayIndex(this.getDisplayIndex());
        retVal.setInteractionID(this.getInteractionID());
        retVal.setIsLeaf(this.getIsLeaf());
        retVal.setParentID(parentID);
        retVal.setType(this.getType());
        retVal.setRenderType(this.getRenderType());
        retVal.setSecondaryID(this.getSecondaryID());
        retVal.setUsingSignOffDateTime(getUsingSignOffDateTime());
        if( getSignOffDateTime() != null ){
            // The date entry is copied under the new record's id, so the copy does not share the
            // source's DateTimeEntry.
            retVal.setSignOffDateTime((DateTimeEntry)getSignOffDateTime().duplicate( adSession, retVal.getId() ));
        }

        // The new response takes its content from the source response, and its owner is set back
        // to the copy. Both are then saved so the links persist.
        retVal.getFileUploadResponse().populateFrom(adSession, getFileUploadResponse());
        retVal.getFileUploadResponse().setFileUploadOwner(retVal);
        retVal.getFileUploadResponse().update();
        retVal.update();

        return retVal;
    }


    @Override
    public void mapInResults( AbstractDaoSession adSession, JSONObject json ) {
        InteractionResponse response = getFileUploadResponse();
        if( response == null ) return;
        // For the text type, the first value becomes an answer. In signature mode with sign-off on
        // it goes to the date entry's response; otherwise it goes to the file response.
        int type = Utils.intForKey("type", json);
        if( AssessmentConstants.INTERACTION_TYPE.IT_TEXT.value() == type ){
            JSONArray values = Utils.arrayForKey("values", json);
            try {
                if( "signatureInteraction".equals(getRenderType()) && usingSignOffDateTime() ){

                    InteractionResponse dateTimeResponse = getSignOffDateTime().getDateTimeEntryResponse();
                    dateTimeResponse.setAnswer(values.getString(0));
                    dateTimeResponse.update();
                }
                else{
                    response.setAnswer(values.getString(0));
                    response.update();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else{
            JSONArray values = Utils.arrayForKey("values", json);
            try {
                // value is "attachmentID,filename"
                String[] info = values.getString(0).split(",");
                if( 1 < info.length ){
                    String attID = info[0];
                    String fileName = info[1];

                    response.getAttachment().setAttachmentID(attID);
                    response.getAttachment().setFilename(fileName);
                    response.getAttachment().setOriginalFilePath(attID + "." + fileName);
                    DaoSession session = (DaoSession)adSession;
                    AttachmentDao attachDao = session.getAttachmentDao();
                    // The attachment row is written through its own DAO; the response itself is
                    // not updated on this branch.
                    attachDao.update(response.getAttachment());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void reset( AbstractDaoSession adSession ){
        // The base reset runs first, then the file response, then the sign-off date only in
        // signature mode with the flag on.
        super.reset( adSession );

        getFileUploadResponse().reset(adSession);

        if( "signatureInteraction".equals(getRenderType()) && usingSignOffDateTime() )
                getSignOffDateTime().reset(adSession);
    }


    @Override
    public AssessmentItem parent() {
        return getOwner();
    }

    @Override
    public void deleteChildren(DaoSession session) {
        // Only the linked file response row is deleted here.
        session.getInteractionResponseDao().delete( getFileUploadResponse() );
    }


    @Override
    public void allAttachments(List<AttachmentData> attachments, String assessmentID) {
        InteractionResponse response = getFileUploadResponse();
        if( response == null ) return;
        Attachment attachment = response.getAttachment();
        if( attachment != null ){
            // A null submitted flag counts as not submitted. Since only unsubmitted files with a
            // non-empty filename are added, every AttachmentData added here has submitted set to
            // false.
            boolean isSubmitted;
            Boolean submitted = attachment.getSubmitted();
            if( null == submitted ) isSubmitted = false;
            else isSubmitted = submitted;

            String filename = attachment.getFilename();
            if( filename != null && 0 < filename.length() && !isSubmitted ){
                AttachmentData attData = new AttachmentData();
                attData.submitted = isSubmitted;
                attData.dataID = assessmentID;
                attData.data = attachment;
                attachments.add(attData);
            }


        }
    }

    public boolean usingSignOffDateTime(){
        // Treats a null flag as false, so callers never unbox null; mapInOrCreate reads
        // getUsingSignOffDateTime directly instead.
        return (getUsingSignOffDateTime() != null && getUsingSignOffDateTime() );
    }

    // KEEP METHODS - put your custom methods here
    public boolean isLoading() {
        return isLoading;
    }
    public void setIsLoading( boolean val ) {
        isLoading = val;
    }
    // KEEP METHODS END

}
