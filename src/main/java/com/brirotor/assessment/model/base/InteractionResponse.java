/*
 * Persists one user's response to an assessment item: the answer text, a response identifier, an
 * update time and nullable foreign keys to an attachment and to the item that owns the response.
 * Each to-one getter loads its target through the attached DaoSession and caches it under the key
 * it was loaded for. Each to-many getter queries the option rows that point at this response and
 * keeps the list until its reset method clears it. The static factories look up or create rows for
 * the current user, reset clears the answer and unlinks options, and populateFrom copies one
 * response into another. __setDaoSession must run before any relation getter or before delete,
 * update or refresh, otherwise they throw DaoException.
 */
package com.brirotor.assessment.model.base;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.MkmVO;
import com.brirotor.mkmbase.utils.Utils;

import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.DaoException;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class InteractionResponse extends MkmVO {

    /**
     * Primary key of the row, used as the parent key by all four to-many option queries.
     */
    private Long id;
    private String answer;
    /**
     * Response identifier, read from the "responseIdentifier" JSON key in mapInOrCreate; together
     * with userID it identifies the row in selectById.
     */
    private String interactionResponseID;
    private Date updated;

    /**
     * Owner user, set from the current user in newInst and used as the second filter in
     * selectById, so each user gets a separate row for the same response identifier.
     */
    private String userID;
    /**
     * Foreign key to the attachment row; this key, not the cached attachment object, is what gets
     * stored.
     */
    private Long ira_attachmentId;

    private Attachment attachment;
    /**
     * Key value the cached attachment was loaded for; getAttachment reloads whenever this differs
     * from ira_attachmentId or is null.
     */
    private Long attachment__resolvedKey;

    /**
     * Each owner kind below follows the same triple: a foreign key, a cached target object and the
     * key that object was resolved for, handled by a matching getter and setter.
     */
    private Long ir_fileBlockId;

    private FileBlock fileBlockOwner;
    private Long fileBlockOwner__resolvedKey;

    private Long ir_fileUploadId;

    private FileUpload fileUploadOwner;
    private Long fileUploadOwner__resolvedKey;

    private Long ir_imageId;

    private Image imageOwner;
    private Long imageOwner__resolvedKey;

    private Long ir_likertId;

    private Likert likertOwner;
    private Long likertOwner__resolvedKey;

    private Long ir_multiChoiceId;

    private MultiChoice multiChoiceOwner;
    private Long multiChoiceOwner__resolvedKey;

    private Long ir_textId;

    private Text textOwner;
    private Long textOwner__resolvedKey;

    private Long ir_textEntryId;

    private TextEntry textEntryOwner;
    private Long textEntryOwner__resolvedKey;

    /**
     * The group, placement, email, date-time and grade keys from here on are never consulted by
     * owner(), which checks only the first seven owner kinds.
     */
    private Long ir_groupId;

    private GroupVO groupOwner;
    private Long groupOwner__resolvedKey;

    private Long ir_placementId;

    private PlacementItem placementItemOwner;
    private Long placementItemOwner__resolvedKey;

    private Long ir_emailEntryId;

    private EmailEntry emailEntryOwner;
    private Long emailEntryOwner__resolvedKey;

    private Long ir_dateTimeEntryId;

    private DateTimeEntry dateTimeEntryOwner;
    private Long dateTimeEntryOwner__resolvedKey;

    private Long ir_gradeId;

    private GradeVO gradeOwner;
    private Long gradeOwner__resolvedKey;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient InteractionResponseDao myDao;

    /**
     * Row constructor: takes only keys, so every relation cache starts empty and the first getter
     * call loads from the session.
     */
    public InteractionResponse(Long id, String answer, String interactionResponseID, Date updated, String userID, Long ira_attachmentId,
            Long ir_fileBlockId, Long ir_fileUploadId, Long ir_imageId, Long ir_likertId, Long ir_multiChoiceId, Long ir_textId,
            Long ir_textEntryId, Long ir_groupId, Long ir_placementId, Long ir_emailEntryId, Long ir_dateTimeEntryId, Long ir_gradeId) {
        this.id = id;
        this.answer = answer;
        this.interactionResponseID = interactionResponseID;
        this.updated = updated;
        this.userID = userID;
        this.ira_attachmentId = ira_attachmentId;
        this.ir_fileBlockId = ir_fileBlockId;
        this.ir_fileUploadId = ir_fileUploadId;
        this.ir_imageId = ir_imageId;
        this.ir_likertId = ir_likertId;
        this.ir_multiChoiceId = ir_multiChoiceId;
        this.ir_textId = ir_textId;
        this.ir_textEntryId = ir_textEntryId;
        this.ir_groupId = ir_groupId;
        this.ir_placementId = ir_placementId;
        this.ir_emailEntryId = ir_emailEntryId;
        this.ir_dateTimeEntryId = ir_dateTimeEntryId;
        this.ir_gradeId = ir_gradeId;
    }

    /**
     * Sets only the primary key; every other field stays null until set or loaded.
     */
    public InteractionResponse(Long id) {
        this.id = id;
    }

    /**
     * No-argument constructor used by newInst before the row is inserted.
     */
    public InteractionResponse() {
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Passing null detaches the entity: both the session and myDao become null, and later
        // relation or persistence calls throw DaoException.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getInteractionResponseDao() : null;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAnswer() {
        return this.answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getInteractionResponseID() {
        return this.interactionResponseID;
    }

    public void setInteractionResponseID(String interactionResponseID) {
        this.interactionResponseID = interactionResponseID;
    }

    public Date getUpdated() {
        return this.updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public String getUserID() {
        return this.userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public Long getIra_attachmentId() {
        return this.ira_attachmentId;
    }

    /**
     * Changing the key directly leaves the old attachment cached, but attachment__resolvedKey no
     * longer matches, so the next getAttachment reloads. For example, with resolvedKey 5 and the
     * key set to 7, the comparison fails and row 7 is loaded.
     */
    public void setIra_attachmentId(Long ira_attachmentId) {
        this.ira_attachmentId = ira_attachmentId;
    }

    public Long getIr_fileBlockId() {
        return this.ir_fileBlockId;
    }

    public void setIr_fileBlockId(Long ir_fileBlockId) {
        this.ir_fileBlockId = ir_fileBlockId;
    }

    public Long getIr_fileUploadId() {
        return this.ir_fileUploadId;
    }

    public void setIr_fileUploadId(Long ir_fileUploadId) {
        this.ir_fileUploadId = ir_fileUploadId;
    }

    public Long getIr_imageId() {
        return this.ir_imageId;
    }

    public void setIr_imageId(Long ir_imageId) {
        this.ir_imageId = ir_imageId;
    }

    public Long getIr_likertId() {
        return this.ir_likertId;
    }

    public void setIr_likertId(Long ir_likertId) {
        this.ir_likertId = ir_likertId;
    }

    public Long getIr_multiChoiceId() {
        return this.ir_multiChoiceId;
    }

    public void setIr_multiChoiceId(Long ir_multiChoiceId) {
        this.ir_multiChoiceId = ir_multiChoiceId;
    }

    public Long getIr_textId() {
        return this.ir_textId;
    }

    public void setIr_textId(Long ir_textId) {
        this.ir_textId = ir_textId;
    }

    public Long getIr_textEntryId() {
        return this.ir_textEntryId;
    }

    public void setIr_textEntryId(Long ir_textEntryId) {
        this.ir_textEntryId = ir_textEntryId;
    }

    public Long getIr_groupId() {
        return this.ir_groupId;
    }

    public void setIr_groupId(Long ir_groupId) {
        this.ir_groupId = ir_groupId;
    }

    public Long getIr_placementId() {
        return this.ir_placementId;
    }

    public void setIr_placementId(Long ir_placementId) {
        this.ir_placementId = ir_placementId;
    }

    public Long getIr_emailEntryId() {
        return this.ir_emailEntryId;
    }

    public void setIr_emailEntryId(Long ir_emailEntryId) {
        this.ir_emailEntryId = ir_emailEntryId;
    }

    public Long getIr_dateTimeEntryId() {
        return this.ir_dateTimeEntryId;
    }

    public void setIr_dateTimeEntryId(Long ir_dateTimeEntryId) {
        this.ir_dateTimeEntryId = ir_dateTimeEntryId;
    }

    public Long getIr_gradeId() {
        return this.ir_gradeId;
    }

    public void setIr_gradeId(Long ir_gradeId) {
        this.ir_gradeId = ir_gradeId;
    }

    /** To-one relationship, resolved on first access. */
    public Attachment getAttachment() {
        // Reads the current key on every call, so a key changed by the setter above is seen at
        // once.
        Long __key = this.ira_attachmentId;
        // When the key is null the resolved key is also stored as null, so each later call goes
        // through the load branch again and still needs an attached session.
        if (attachment__resolvedKey == null || !attachment__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AttachmentDao targetDao = daoSession.getAttachmentDao();
            // The result can be null when no row has this key; null is cached and returned like
            // any other result.
            Attachment attachmentNew = targetDao.load(__key);
            attachment = attachmentNew;
            attachment__resolvedKey = __key;
        }
        return attachment;
    }

    /**
     * Sets the key from the object's id and records it as resolved, so the next getAttachment
     * returns this object without querying; an object not yet inserted gives a null id and
     * therefore a null key.
     */
    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
        ira_attachmentId = attachment == null ? null : attachment.getId();
        attachment__resolvedKey = ira_attachmentId;
    }

    public FileBlock getFileBlockOwner() {
        // Uses the same key-compare-then-load scheme as getAttachment, against the FileBlock DAO.
        Long __key = this.ir_fileBlockId;
        if (fileBlockOwner__resolvedKey == null || !fileBlockOwner__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            FileBlockDao targetDao = daoSession.getFileBlockDao();
            FileBlock fileBlockOwnerNew = targetDao.load(__key);
            fileBlockOwner = fileBlockOwnerNew;
            fileBlockOwner__resolvedKey = __key;
        }
        return fileBlockOwner;
    }

    /**
     * Keeps the object, the foreign key and the resolved key consistent in one step; passing null
     * clears all three.
     */
    public void setFileBlockOwner(FileBlock fileBlockOwner) {
        this.fileBlockOwner = fileBlockOwner;
        ir_fileBlockId = fileBlockOwner == null ? null : fileBlockOwner.getId();
        fileBlockOwner__resolvedKey = ir_fileBlockId;
    }

    public FileUpload getFileUploadOwner() {
        // Same lazy load as the other owners; owner() calls this second, after the file-block
        // check.
        Long __key = this.ir_fileUploadId;
        if (fileUploadOwner__resolvedKey == null || !fileUploadOwner__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            FileUploadDao targetDao = daoSession.getFileUploadDao();
            FileUpload fileUploadOwnerNew = targetDao.load(__key);
            fileUploadOwner = fileUploadOwnerNew;
            fileUploadOwner__resolvedKey = __key;
        }
        return fileUploadOwner;
    }

    public void setFileUploadOwner(FileUpload fileUploadOwner) {
        this.fileUploadOwner = fileUploadOwner;
        ir_fileUploadId = fileUploadOwner == null ? null : fileUploadOwner.getId();
        fileUploadOwner__resolvedKey = ir_fileUploadId;
    }

    public Image getImageOwner() {
        // Third owner checked by owner(); loads through the image DAO when the key changed.
        Long __key = this.ir_imageId;
        if (imageOwner__resolvedKey == null || !imageOwner__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ImageDao targetDao = daoSession.getImageDao();
            Image imageOwnerNew = targetDao.load(__key);
            imageOwner = imageOwnerNew;
            imageOwner__resolvedKey = __key;
        }
        return imageOwner;
    }

    public void setImageOwner(Image imageOwner) {
        this.imageOwner = imageOwner;
        ir_imageId = imageOwner == null ? null : imageOwner.getId();
        imageOwner__resolvedKey = ir_imageId;
    }

    public Likert getLikertOwner() {
        // Fourth owner checked by owner(); a Likert owner usually comes with option rows in
        // likertOptionAnswers.
        Long __key = this.ir_likertId;
        if (likertOwner__resolvedKey == null || !likertOwner__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            LikertDao targetDao = daoSession.getLikertDao();
            Likert likertOwnerNew = targetDao.load(__key);
            likertOwner = likertOwnerNew;
            likertOwner__resolvedKey = __key;
        }
        return likertOwner;
    }

    public void setLikertOwner(Likert likertOwner) {
        this.likertOwner = likertOwner;
        ir_likertId = likertOwner == null ? null : likertOwner.getId();
        likertOwner__resolvedKey = ir_likertId;
    }

    public MultiChoice getMultiChoiceOwner() {
        // Fifth owner checked by owner(); loads through the multi-choice DAO.
        Long __key = this.ir_multiChoiceId;
        if (multiChoiceOwner__resolvedKey == null || !multiChoiceOwner__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MultiChoiceDao targetDao = daoSession.getMultiChoiceDao();
            MultiChoice multiChoiceOwnerNew = targetDao.load(__key);
            multiChoiceOwner = multiChoiceOwnerNew;
            multiChoiceOwner__resolvedKey = __key;
        }
        return multiChoiceOwner;
    }

    public void setMultiChoiceOwner(MultiChoice multiChoiceOwner) {
        this.multiChoiceOwner = multiChoiceOwner;
        ir_multiChoiceId = multiChoiceOwner == null ? null : multiChoiceOwner.getId();
        multiChoiceOwner__resolvedKey = ir_multiChoiceId;
    }

    public Text getTextOwner() {
        // Sixth owner checked by owner().
        Long __key = this.ir_textId;
        if (textOwner__resolvedKey == null || !textOwner__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TextDao targetDao = daoSession.getTextDao();
            Text textOwnerNew = targetDao.load(__key);
            textOwner = textOwnerNew;
            textOwner__resolvedKey = __key;
        }
        return textOwner;
    }

    public void setTextOwner(Text textOwner) {
        this.textOwner = textOwner;
        ir_textId = textOwner == null ? null : textOwner.getId();
        textOwner__resolvedKey = ir_textId;
    }

    public TextEntry getTextEntryOwner() {
        // Seventh and last owner consulted by owner(); if this is null too, owner() returns null.
        Long __key = this.ir_textEntryId;
        if (textEntryOwner__resolvedKey == null || !textEntryOwner__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TextEntryDao targetDao = daoSession.getTextEntryDao();
            TextEntry textEntryOwnerNew = targetDao.load(__key);
            textEntryOwner = textEntryOwnerNew;
            textEntryOwner__resolvedKey = __key;
        }
        return textEntryOwner;
    }

    public void setTextEntryOwner(TextEntry textEntryOwner) {
        this.textEntryOwner = textEntryOwner;
        ir_textEntryId = textEntryOwner == null ? null : textEntryOwner.getId();
        textEntryOwner__resolvedKey = ir_textEntryId;
    }

    public GroupVO getGroupOwner() {
        // Loaded only on direct calls; owner() does not consult the group key.
        Long __key = this.ir_groupId;
        if (groupOwner__resolvedKey == null || !groupOwner__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GroupVODao targetDao = daoSession.getGroupVODao();
            GroupVO groupOwnerNew = targetDao.load(__key);
            groupOwner = groupOwnerNew;
            groupOwner__resolvedKey = __key;
        }
        return groupOwner;
    }

    public void setGroupOwner(GroupVO groupOwner) {
        this.groupOwner = groupOwner;
        ir_groupId = groupOwner == null ? null : groupOwner.getId();
        groupOwner__resolvedKey = ir_groupId;
    }

    public PlacementItem getPlacementItemOwner() {
        // Note the key field is ir_placementId, while the getter and cache use placementItemOwner.
        Long __key = this.ir_placementId;
        if (placementItemOwner__resolvedKey == null || !placementItemOwner__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PlacementItemDao targetDao = daoSession.getPlacementItemDao();
            PlacementItem placementItemOwnerNew = targetDao.load(__key);
            placementItemOwner = placementItemOwnerNew;
            placementItemOwner__resolvedKey = __key;
        }
        return placementItemOwner;
    }

    public void setPlacementItemOwner(PlacementItem placementItemOwner) {
        this.placementItemOwner = placementItemOwner;
        ir_placementId = placementItemOwner == null ? null : placementItemOwner.getId();
        placementItemOwner__resolvedKey = ir_placementId;
    }

    public EmailEntry getEmailEntryOwner() {
        // Loaded only on direct calls; owner() does not consult the email key.
        Long __key = this.ir_emailEntryId;
        if (emailEntryOwner__resolvedKey == null || !emailEntryOwner__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EmailEntryDao targetDao = daoSession.getEmailEntryDao();
            EmailEntry emailEntryOwnerNew = targetDao.load(__key);
            emailEntryOwner = emailEntryOwnerNew;
            emailEntryOwner__resolvedKey = __key;
        }
        return emailEntryOwner;
    }

    public void setEmailEntryOwner(EmailEntry emailEntryOwner) {
        this.emailEntryOwner = emailEntryOwner;
        ir_emailEntryId = emailEntryOwner == null ? null : emailEntryOwner.getId();
        emailEntryOwner__resolvedKey = ir_emailEntryId;
    }

    public DateTimeEntry getDateTimeEntryOwner() {
        // Loaded only on direct calls; owner() does not consult the date-time key.
        Long __key = this.ir_dateTimeEntryId;
        if (dateTimeEntryOwner__resolvedKey == null || !dateTimeEntryOwner__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DateTimeEntryDao targetDao = daoSession.getDateTimeEntryDao();
            DateTimeEntry dateTimeEntryOwnerNew = targetDao.load(__key);
            dateTimeEntryOwner = dateTimeEntryOwnerNew;
            dateTimeEntryOwner__resolvedKey = __key;
        }
        return dateTimeEntryOwner;
    }

    public void setDateTimeEntryOwner(DateTimeEntry dateTimeEntryOwner) {
        this.dateTimeEntryOwner = dateTimeEntryOwner;
        ir_dateTimeEntryId = dateTimeEntryOwner == null ? null : dateTimeEntryOwner.getId();
        dateTimeEntryOwner__resolvedKey = ir_dateTimeEntryId;
    }

    public GradeVO getGradeOwner() {
        // Loaded only on direct calls; owner() does not consult the grade key.
        Long __key = this.ir_gradeId;
        if (gradeOwner__resolvedKey == null || !gradeOwner__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GradeVODao targetDao = daoSession.getGradeVODao();
            GradeVO gradeOwnerNew = targetDao.load(__key);
            gradeOwner = gradeOwnerNew;
            gradeOwner__resolvedKey = __key;
        }
        return gradeOwner;
    }

    public void setGradeOwner(GradeVO gradeOwner) {
        this.gradeOwner = gradeOwner;
        ir_gradeId = gradeOwner == null ? null : gradeOwner.getId();
        gradeOwner__resolvedKey = ir_gradeId;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public synchronized List<MultiChoiceOption> getMultiChoiceAnswers() {
        // A null field means "not loaded yet"; an empty list from the query is cached too, so a
        // response with no options queries only once.
        if (multiChoiceAnswers == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MultiChoiceOptionDao targetDao = daoSession.getMultiChoiceOptionDao();
            // Selects the multi-choice option rows whose answer-owner key equals this entity's id.
            List<MultiChoiceOption> multiChoiceAnswersNew = targetDao._queryInteractionResponse_MultiChoiceAnswers(id);
            synchronized (this) {
                // Stores the new list only if no other call filled it meanwhile, so callers keep
                // seeing one shared list instance until the reset.
                if (multiChoiceAnswers == null) {
                    multiChoiceAnswers = multiChoiceAnswersNew;
                }
            }
        }
        return multiChoiceAnswers;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetMultiChoiceAnswers() {
        // Needed after option rows are relinked elsewhere, since the cached list does not track
        // database changes.
        multiChoiceAnswers = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public synchronized List<LikertOption> getLikertOptionAnswers() {
        // Same lazy, cached query as getMultiChoiceAnswers, for Likert options.
        if (likertOptionAnswers == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            LikertOptionDao targetDao = daoSession.getLikertOptionDao();
            List<LikertOption> likertOptionAnswersNew = targetDao._queryInteractionResponse_LikertOptionAnswers(id);
            synchronized (this) {
                if (likertOptionAnswers == null) {
                    likertOptionAnswers = likertOptionAnswersNew;
                }
            }
        }
        return likertOptionAnswers;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetLikertOptionAnswers() {
        likertOptionAnswers = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public synchronized List<GroupOption> getGroupOptionAnswers() {
        // Same lazy, cached query, for group options; used by reset but not by answersList.
        if (groupOptionAnswers == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GroupOptionDao targetDao = daoSession.getGroupOptionDao();
            List<GroupOption> groupOptionAnswersNew = targetDao._queryInteractionResponse_GroupOptionAnswers(id);
            synchronized (this) {
                if (groupOptionAnswers == null) {
                    groupOptionAnswers = groupOptionAnswersNew;
                }
            }
        }
        return groupOptionAnswers;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetGroupOptionAnswers() {
        groupOptionAnswers = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public synchronized List<GradeOption> getGradeOptionAnswers() {
        // Same lazy, cached query, for grade options; used by reset but not by answersList.
        if (gradeOptionAnswers == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GradeOptionDao targetDao = daoSession.getGradeOptionDao();
            List<GradeOption> gradeOptionAnswersNew = targetDao._queryInteractionResponse_GradeOptionAnswers(id);
            synchronized (this) {
                if (gradeOptionAnswers == null) {
                    gradeOptionAnswers = gradeOptionAnswersNew;
                }
            }
        }
        return gradeOptionAnswers;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetGradeOptionAnswers() {
        gradeOptionAnswers = null;
    }

    /** Deletes this entity through its DAO. Entity must be attached to an entity context. */
    public void delete() {
        // myDao is set only by __setDaoSession, so a never-attached instance fails here before
        // anything reaches the DAO.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Updates this entity through its DAO. Entity must be attached to an entity context. */
    public void update() {
        // Writes every column, including all foreign keys, from the current field values.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Reloads this entity through its DAO. Entity must be attached to an entity context. */
    public void refresh() {
        // Overwrites the in-memory fields with the stored row; cached relation objects are
        // reloaded later only if their keys changed.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Creates and inserts a response for the current user, then creates its attachment and links
     * the two in both directions.
     */
    public static MkmVO newInst(AbstractDaoSession ds){
        InteractionResponse e = new InteractionResponse();

        // The user ID must be set before the insert so the row is already visible to selectById's
        // user filter.
        e.setUserID(Delegate.inst().getModel().getUser().getUserID());
        ((DaoSession)ds).getInteractionResponseDao().insert(e);



        // The attachment is created only after the insert, so e already has an id when it becomes
        // the attachment's owner.
        Attachment attachment = (Attachment)Attachment.newInst(ds);

        attachment.setOwnedBy(e);
        // Persists the attachment's owner link; e's own attachment key, set on the next line,
        // stays in memory only until e.update() runs, as mapInOrCreate does.
        attachment.update();
        e.setAttachment(attachment);

        return e;
    }

    /**
     * Finds or creates the response for the current user from a JSON dictionary. For example,
     * {"itemData":{"responseIdentifier":"r1"}} looks up "r1" and creates it if no row exists.
     */
    public static MkmVO mapInOrCreate(AbstractDaoSession ds, JSONObject dict){

        JSONObject dictItemData = Utils.dictForKey("itemData", dict);
        String id = Utils.stringForKey("responseIdentifier", dictItemData);

        InteractionResponse e = (InteractionResponse)selectById(ds, id);

        if (e==null){
            e = (InteractionResponse)newInst(ds);
            // A new row is inserted without the identifier; it is written only by the update()
            // below.
            e.setInteractionResponseID(id);
        }
        // Runs on both paths: for new rows it stores the identifier and the attachment key, and
        // for existing rows it rewrites unchanged values.
        e.update();
        return e;
    }

    /**
     * Matches on both the response identifier and the current user, so another user's row with the
     * same identifier is never returned.
     */
    public static MkmVO selectById(final AbstractDaoSession ds, String interactionResponseID){
        String userID = Delegate.inst().getModel().getUser().getUserID();

        List<InteractionResponse> list = ((DaoSession)ds).getInteractionResponseDao().queryBuilder().where(
                InteractionResponseDao.Properties.InteractionResponseID.eq(interactionResponseID),
                InteractionResponseDao.Properties.UserID.eq(userID)
                ).list();
        // If several rows match, the first one the query returns is used; an empty result gives
        // null.
        if (list.size()>0){
            return list.get(0);
        }
        return null;
    }

    @Override
    public String itemID(){
        // The response identifier serves as the item ID.
        return interactionResponseID;
    }

    @Override
    public String itemType(){
        // Takes its type from the owning item, so at least one of the seven owner keys checked by
        // owner() must resolve to a row; when owner() returns null this call throws
        // NullPointerException.
        return owner().itemType();
    }

    @Override
    public String itemLabel(){
        // The stored answer text serves as the label; it is null after reset.
        return answer;
    }


    public Interaction owner(){


        // Checks owners in a fixed order and returns the first non-null one; each check can query
        // the database and needs an attached session.
        if (getFileBlockOwner() != null) {
            // Returns the field rather than the getter result; the getter has just filled this
            // field.
            return fileBlockOwner;
        }
        if (getFileUploadOwner() != null) {
            return fileUploadOwner;
        }
        if (getImageOwner() != null) {
            return imageOwner;
        }
        if (getLikertOwner() != null) {
            return likertOwner;
        }
        if (getMultiChoiceOwner() != null) {
            return multiChoiceOwner;
        }
        if (getTextOwner() != null) {
            return textOwner;
        }
        if (getTextEntryOwner() != null) {
            return textEntryOwner;
        }
        // Reached when none of the seven checked keys resolves, including when only a group,
        // placement, email, date-time or grade key is set.
        return null;
    }

    public List<Option> answersList(){

        List<? extends Option> list = null;
        // Both lists are loaded, and both queries can run, even though only one of them is
        // returned.
        List<MultiChoiceOption> multiChoiceAnswers = getMultiChoiceAnswers();

        List<LikertOption> likertAnswers = getLikertOptionAnswers();

        // Multi-choice options take precedence; Likert options are used only when there are no
        // multi-choice options, and that list may itself be empty.
        if (multiChoiceAnswers.size()>0){
            list = multiChoiceAnswers;
        } else {
            list = likertAnswers;
        }

        // Sorts the cached list in place, so the new order also shows up in later calls to the
        // matching getter.
        Collections.sort(list, new Comparator<Option>(){
            public int compare(Option o1, Option o2){
                // A null display index counts as 0. For example, indexes 2, null and 1 come out in
                // the order null, 1, 2.
                Integer i1 = o1.getDisplayIndex();
                if (i1 == null){
                    i1 = 0;
                }
                Integer i2 = o2.getDisplayIndex();
                if (i2 == null){
                    i2 = 0;
                }
                return i1.compareTo(i2);
            }
        });
        // Unchecked cast from the wildcard list; callers must not add an Option of a different
        // subtype to the returned list.
        return (List<Option>)list;
    }

    /** Cached list of to-many result if the list is frequently used. Remember to reset this property if an entity is changed externally. */
    private List<MultiChoiceOption> multiChoiceAnswers;

    /** Cached list of to-many result if the list is frequently used. Remember to reset this property if an entity is changed externally. */
    private List<LikertOption> likertOptionAnswers;

    /** Cached list of to-many result if the list is frequently used. Remember to reset this property if an entity is changed externally. */
    private List<GroupOption> groupOptionAnswers;

    /** Cached list of to-many result if the list is frequently used. Remember to reset this property if an entity is changed externally. */
    private List<GradeOption> gradeOptionAnswers;

    @Override
    public List<MkmVO> navChildren() {
        // Returns null rather than an empty list, so callers must check for null.
        return null;
    }

    @Override
    public List<MkmVO> itemChildren() {
        // Returns null as well, so a response has no item children.
        return null;
    }

    @Override
    public void reset(AbstractDaoSession ds) {
        // Clears the answer in memory; it reaches the database only through the update() further
        // down.
        setAnswer(null);
        // Resets the attachment through its own logic; this needs an attached session to load the
        // attachment first.
        getAttachment().reset(ds);

        setUpdated(null);
        List<LikertOption> likertAnswers = getLikertOptionAnswers();
        // Unlinks each Likert option from this response by clearing its answer owner, then writes
        // the batch in one transaction.
        for (LikertOption o : likertAnswers){
            o.setAnswerOwner(null);
        }
        ((DaoSession)ds).getLikertOptionDao().updateInTx(likertAnswers);


        List<MultiChoiceOption> multiChoiceAnswers = getMultiChoiceAnswers();
        // Does the same unlinking for multi-choice options, in a separate transaction.
        for (MultiChoiceOption o : multiChoiceAnswers){
            o.setAnswerOwner(null);
        }
        ((DaoSession)ds).getMultiChoiceOptionDao().updateInTx(multiChoiceAnswers);

        List<GradeOption> gradeAnswers = getGradeOptionAnswers();
        // Does the same for grade options.
        for (GradeOption o : gradeAnswers){
            o.setAnswerOwner(null);
        }
        ((DaoSession)ds).getGradeOptionDao().updateInTx(gradeAnswers);

        List<GroupOption> groupAnswers = getGroupOptionAnswers();
        // Does the same for group options; each of the four batches commits separately, so a
        // failure part way leaves earlier batches written.
        for (GroupOption o : groupAnswers){
            o.setAnswerOwner(null);
        }
        ((DaoSession)ds).getGroupOptionDao().updateInTx(groupAnswers);

        // Persists the cleared answer and update time.
        update();
        // The cached lists still hold the now-unlinked options; clearing them makes the next
        // getter query again and return an empty list.
        resetLikertOptionAnswers();
        resetMultiChoiceAnswers();
        resetGradeOptionAnswers();
        resetGroupOptionAnswers();
    }

    /**
     * Copies the answer content of src into this response and persists both this entity and its
     * attachment. The id, userID and owner keys are not copied, so this row stays with its own
     * user and owner.
     */
    public void populateFrom(AbstractDaoSession ds, InteractionResponse src){
        this.answer = src.answer;
        this.interactionResponseID = src.interactionResponseID;
        // Clones the Date so the two entities do not share one mutable Date.
        this.updated = (src.updated==null)? null:(Date)src.updated.clone();

        // Copies attachment content between the two existing attachments instead of sharing one,
        // so src must also be attached to load its attachment.
        getAttachment().populateFrom(ds, src.getAttachment());
        // Points the copied attachment back at this response, since populateFrom on the attachment
        // may have carried over src's owner.
        attachment.setOwnedBy(this);

        attachment.update();
        // Saves this entity after the attachment so its copied fields are written too.
        update();
    }
}
