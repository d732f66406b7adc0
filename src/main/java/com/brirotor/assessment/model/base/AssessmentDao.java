/*
 * Maps Assessment objects to and from the ASSESSMENT SQLite table through greenDAO's AbstractDao.
 * Each of the 33 Properties has an ordinal that doubles as its cursor offset in readEntity;
 * bindValues binds it at ordinal plus one, because SQLiteStatement parameters are one-based. The
 * static createTable and dropTable work on a raw SQLiteDatabase, and the table must exist before
 * any insert or query goes through this DAO. Booleans are stored as 0/1 integers and dates as
 * epoch milliseconds, and a null Java field becomes SQL NULL on write and null again on read.
 */
package com.brirotor.assessment.model.base;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.Property;

import java.util.Date;

/** 
 * DAO for table "ASSESSMENT".
*/
public class AssessmentDao extends AbstractDao<Assessment, Long> {

    /**
     * createTable and dropTable spell the table name as their own literal instead of reading this
     * constant, so renaming the table means changing all three places.
     */
    public static final String TABLENAME = "ASSESSMENT";

    /**
     * Properties of entity Assessment.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Id is the only property flagged as primary key (the true argument) and maps to the "_id"
         * column; ordinal 0 means cursor offset 0 and bind parameter 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AllocatedAssessmentID = new Property(1, String.class, "allocatedAssessmentID", false, "ALLOCATED_ASSESSMENT_ID");
        public final static Property AssessmentID = new Property(2, String.class, "assessmentID", false, "ASSESSMENT_ID");
        /**
         * Boolean properties such as this one live in INTEGER columns; bindValues writes 1 or 0,
         * and readEntity turns any non-zero value back into true.
         */
        public final static Property CreateObserver = new Property(3, Boolean.class, "createObserver", false, "CREATE_OBSERVER");
        public final static Property CustomText = new Property(4, String.class, "customText", false, "CUSTOM_TEXT");
        /**
         * Date properties are INTEGER columns holding Date.getTime() milliseconds, so comparisons
         * in a query builder compare those numbers.
         */
        public final static Property DateCreated = new Property(5, Date.class, "dateCreated", false, "DATE_CREATED");
        public final static Property DateUpdated = new Property(6, Date.class, "dateUpdated", false, "DATE_UPDATED");
        public final static Property DeployerID = new Property(7, String.class, "deployerID", false, "DEPLOYER_ID");
        public final static Property Desc = new Property(8, String.class, "desc", false, "DESC");
        public final static Property DisableTutorSelection = new Property(9, Boolean.class, "disableTutorSelection", false, "DISABLE_TUTOR_SELECTION");
        public final static Property DelayedResponse = new Property(10, Boolean.class, "delayedResponse", false, "DELAYED_RESPONSE");
        public final static Property EmailValidation = new Property(11, Boolean.class, "emailValidation", false, "EMAIL_VALIDATION");
        public final static Property EmailValidationEmail = new Property(12, String.class, "emailValidationEmail", false, "EMAIL_VALIDATION_EMAIL");
        public final static Property EmailValidationName = new Property(13, String.class, "emailValidationName", false, "EMAIL_VALIDATION_NAME");
        public final static Property IsEmailForLater = new Property(14, Boolean.class, "isEmailForLater", false, "IS_EMAIL_FOR_LATER");
        public final static Property IsEmailInvite = new Property(15, Boolean.class, "isEmailInvite", false, "IS_EMAIL_INVITE");
        public final static Property IsLeaf = new Property(16, Boolean.class, "isLeaf", false, "IS_LEAF");
        public final static Property IsObservational = new Property(17, Boolean.class, "isObservational", false, "IS_OBSERVATIONAL");
        public final static Property ItemSummaryID = new Property(18, String.class, "itemSummaryID", false, "ITEM_SUMMARY_ID");
        public final static Property LocationName = new Property(19, String.class, "locationName", false, "LOCATION_NAME");
        public final static Property Mandatory = new Property(20, Boolean.class, "mandatory", false, "MANDATORY");
        /**
         * The only Integer property; it is bound with bindLong after widening and read back with
         * getInt.
         */
        public final static Property MinEmailInvites = new Property(21, Integer.class, "minEmailInvites", false, "MIN_EMAIL_INVITES");
        public final static Property Placement = new Property(22, Boolean.class, "placement", false, "PLACEMENT");
        public final static Property PlacementID = new Property(23, String.class, "placementID", false, "PLACEMENT_ID");
        public final static Property PlacementMentorID = new Property(24, String.class, "placementMentorID", false, "PLACEMENT_MENTOR_ID");
        public final static Property PlacementName = new Property(25, String.class, "placementName", false, "PLACEMENT_NAME");
        public final static Property PrivacyText = new Property(26, String.class, "privacyText", false, "PRIVACY_TEXT");
        public final static Property PrivacyTextAccepted = new Property(27, Boolean.class, "privacyTextAccepted", false, "PRIVACY_TEXT_ACCEPTED");
        public final static Property SingleResponse = new Property(28, Boolean.class, "singleResponse", false, "SINGLE_RESPONSE");
        public final static Property Title = new Property(29, String.class, "title", false, "TITLE");
        public final static Property Type = new Property(30, String.class, "type", false, "TYPE");
        public final static Property UserID = new Property(31, String.class, "userID", false, "USER_ID");
        /**
         * The ordinal order here must match the column order in createTable, the bind indexes in
         * bindValues, the offsets in both readEntity methods and the argument order of the
         * Assessment constructor; a new column is appended as ordinal 33, bind index 34, in every
         * one of those places.
         */
        public final static Property TranslationText = new Property(32, String.class, "translationText", false, "TRANSLATION_TEXT");
    };

    /**
     * Stays null when the DAO is built with the single-argument constructor; attachEntity passes
     * whatever is stored here to each entity.
     */
    private DaoSession daoSession;


    /**
     * Builds a DAO with no session, so entities attached through it receive a null session.
     */
    public AssessmentDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Keeps its own copy of the session because attachEntity needs it to hand to each entity.
     */
    public AssessmentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes "CREATE TABLE IF NOT EXISTS 'ASSESSMENT'
        // (...", so running it against an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Declaring '_id' as INTEGER PRIMARY KEY makes it SQLite's rowid alias, so a row inserted
        // with that column left NULL gets a fresh rowid, which updateKeyAfterInsert then copies
        // into the entity.
        db.execSQL("CREATE TABLE " + constraint + "'ASSESSMENT' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'ALLOCATED_ASSESSMENT_ID' TEXT," + // 1: allocatedAssessmentID
                "'ASSESSMENT_ID' TEXT," + // 2: assessmentID
                "'CREATE_OBSERVER' INTEGER," + // 3: createObserver
                "'CUSTOM_TEXT' TEXT," + // 4: customText
                "'DATE_CREATED' INTEGER," + // 5: dateCreated
                "'DATE_UPDATED' INTEGER," + // 6: dateUpdated
                "'DEPLOYER_ID' TEXT," + // 7: deployerID
                "'DESC' TEXT," + // 8: desc
                "'DISABLE_TUTOR_SELECTION' INTEGER," + // 9: disableTutorSelection
                "'DELAYED_RESPONSE' INTEGER," + // 10: delayedResponse
                "'EMAIL_VALIDATION' INTEGER," + // 11: emailValidation
                "'EMAIL_VALIDATION_EMAIL' TEXT," + // 12: emailValidationEmail
                "'EMAIL_VALIDATION_NAME' TEXT," + // 13: emailValidationName
                "'IS_EMAIL_FOR_LATER' INTEGER," + // 14: isEmailForLater
                "'IS_EMAIL_INVITE' INTEGER," + // 15: isEmailInvite
                "'IS_LEAF' INTEGER," + // 16: isLeaf
                "'IS_OBSERVATIONAL' INTEGER," + // 17: isObservational
                "'ITEM_SUMMARY_ID' TEXT," + // 18: itemSummaryID
                "'LOCATION_NAME' TEXT," + // 19: locationName
                "'MANDATORY' INTEGER," + // 20: mandatory
                "'MIN_EMAIL_INVITES' INTEGER," + // 21: minEmailInvites
                "'PLACEMENT' INTEGER," + // 22: placement
                "'PLACEMENT_ID' TEXT," + // 23: placementID
                "'PLACEMENT_MENTOR_ID' TEXT," + // 24: placementMentorID
                "'PLACEMENT_NAME' TEXT," + // 25: placementName
                "'PRIVACY_TEXT' TEXT," + // 26: privacyText
                "'PRIVACY_TEXT_ACCEPTED' INTEGER," + // 27: privacyTextAccepted
                "'SINGLE_RESPONSE' INTEGER," + // 28: singleResponse
                "'TITLE' TEXT," + // 29: title
                "'TYPE' TEXT," + // 30: type
                "'USER_ID' TEXT," + // 31: userID
                "'TRANSLATION_TEXT' TEXT);"); // 32: translationText
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true this yields "DROP TABLE IF EXISTS 'ASSESSMENT'"; with false, dropping
        // a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ASSESSMENT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Assessment entity) {
        // Fields that are null are skipped, not bound, so their parameters are NULL only because
        // every binding is cleared first; otherwise a value bound for an earlier entity on a
        // reused statement would be written again.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, which lets SQLite choose the rowid on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String allocatedAssessmentID = entity.getAllocatedAssessmentID();
        if (allocatedAssessmentID != null) {
            stmt.bindString(2, allocatedAssessmentID);
        }
 
        String assessmentID = entity.getAssessmentID();
        if (assessmentID != null) {
            stmt.bindString(3, assessmentID);
        }
 
        Boolean createObserver = entity.getCreateObserver();
        if (createObserver != null) {
            // Example: Boolean.TRUE is bound as 1 and Boolean.FALSE as 0, while a null Boolean
            // leaves the column NULL, so three states survive the round trip.
            stmt.bindLong(4, createObserver ? 1L: 0L);
        }
 
        String customText = entity.getCustomText();
        if (customText != null) {
            stmt.bindString(5, customText);
        }
 
        Date dateCreated = entity.getDateCreated();
        if (dateCreated != null) {
            // Only the millisecond count is stored; for example a Date built from 1000 is bound as
            // 1000 and read back as an equal Date.
            stmt.bindLong(6, dateCreated.getTime());
        }
 
        Date dateUpdated = entity.getDateUpdated();
        if (dateUpdated != null) {
            stmt.bindLong(7, dateUpdated.getTime());
        }
 
        String deployerID = entity.getDeployerID();
        if (deployerID != null) {
            stmt.bindString(8, deployerID);
        }
 
        String desc = entity.getDesc();
        if (desc != null) {
            stmt.bindString(9, desc);
        }
 
        Boolean disableTutorSelection = entity.getDisableTutorSelection();
        if (disableTutorSelection != null) {
            stmt.bindLong(10, disableTutorSelection ? 1L: 0L);
        }
 
        Boolean delayedResponse = entity.getDelayedResponse();
        if (delayedResponse != null) {
            stmt.bindLong(11, delayedResponse ? 1L: 0L);
        }
 
        Boolean emailValidation = entity.getEmailValidation();
        if (emailValidation != null) {
            stmt.bindLong(12, emailValidation ? 1L: 0L);
        }
 
        String emailValidationEmail = entity.getEmailValidationEmail();
        if (emailValidationEmail != null) {
            stmt.bindString(13, emailValidationEmail);
        }
 
        String emailValidationName = entity.getEmailValidationName();
        if (emailValidationName != null) {
            stmt.bindString(14, emailValidationName);
        }
 
        Boolean isEmailForLater = entity.getIsEmailForLater();
        if (isEmailForLater != null) {
            stmt.bindLong(15, isEmailForLater ? 1L: 0L);
        }
 
        Boolean isEmailInvite = entity.getIsEmailInvite();
        if (isEmailInvite != null) {
            stmt.bindLong(16, isEmailInvite ? 1L: 0L);
        }
 
        Boolean isLeaf = entity.getIsLeaf();
        if (isLeaf != null) {
            stmt.bindLong(17, isLeaf ? 1L: 0L);
        }
 
        Boolean isObservational = entity.getIsObservational();
        if (isObservational != null) {
            stmt.bindLong(18, isObservational ? 1L: 0L);
        }
 
        String itemSummaryID = entity.getItemSummaryID();
        if (itemSummaryID != null) {
            stmt.bindString(19, itemSummaryID);
        }
 
        String locationName = entity.getLocationName();
        if (locationName != null) {
            stmt.bindString(20, locationName);
        }
 
        Boolean mandatory = entity.getMandatory();
        if (mandatory != null) {
            stmt.bindLong(21, mandatory ? 1L: 0L);
        }
 
        Integer minEmailInvites = entity.getMinEmailInvites();
        if (minEmailInvites != null) {
            // The Integer is unboxed and widened to long for binding; a null skips the bind
            // instead of throwing on unboxing.
            stmt.bindLong(22, minEmailInvites);
        }
 
        Boolean placement = entity.getPlacement();
        if (placement != null) {
            stmt.bindLong(23, placement ? 1L: 0L);
        }
 
        String placementID = entity.getPlacementID();
        if (placementID != null) {
            stmt.bindString(24, placementID);
        }
 
        String placementMentorID = entity.getPlacementMentorID();
        if (placementMentorID != null) {
            stmt.bindString(25, placementMentorID);
        }
 
        String placementName = entity.getPlacementName();
        if (placementName != null) {
            stmt.bindString(26, placementName);
        }
 
        String privacyText = entity.getPrivacyText();
        if (privacyText != null) {
            stmt.bindString(27, privacyText);
        }
 
        Boolean privacyTextAccepted = entity.getPrivacyTextAccepted();
        if (privacyTextAccepted != null) {
            stmt.bindLong(28, privacyTextAccepted ? 1L: 0L);
        }
 
        Boolean singleResponse = entity.getSingleResponse();
        if (singleResponse != null) {
            stmt.bindLong(29, singleResponse ? 1L: 0L);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(30, title);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(31, type);
        }
 
        String userID = entity.getUserID();
        if (userID != null) {
            stmt.bindString(32, userID);
        }
 
        String translationText = entity.getTranslationText();
        if (translationText != null) {
            // Parameter 33 is the last one and corresponds to ordinal 32, the final column in
            // createTable.
            stmt.bindString(33, translationText);
        }
    }

    /** @inheritdoc */
    @Override
    protected void attachEntity(Assessment entity) {
        // After the base class step, the entity gets the session this DAO was constructed with,
        // which is null when the single-argument constructor was used.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is read from the first column of this entity's block in the cursor; a NULL there
        // yields a null key instead of 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Assessment readEntity(Cursor cursor, int offset) {
        // offset is where this entity's 33 columns start in the cursor row, so the same code reads
        // a row whose columns begin later than position 0; each column sits at offset plus its
        // Properties ordinal.
        Assessment entity = new Assessment( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // allocatedAssessmentID
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // assessmentID
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // createObserver
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // customText
            cursor.isNull(offset + 5) ? null : new Date(cursor.getLong(offset + 5)), // dateCreated
            cursor.isNull(offset + 6) ? null : new Date(cursor.getLong(offset + 6)), // dateUpdated
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // deployerID
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // desc
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // disableTutorSelection
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // delayedResponse
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // emailValidation
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // emailValidationEmail
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // emailValidationName
            cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0, // isEmailForLater
            cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0, // isEmailInvite
            cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0, // isLeaf
            cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0, // isObservational
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // itemSummaryID
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // locationName
            cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0, // mandatory
            cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21), // minEmailInvites
            cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0, // placement
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // placementID
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // placementMentorID
            cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25), // placementName
            cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26), // privacyText
            cursor.isNull(offset + 27) ? null : cursor.getShort(offset + 27) != 0, // privacyTextAccepted
            cursor.isNull(offset + 28) ? null : cursor.getShort(offset + 28) != 0, // singleResponse
            cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29), // title
            cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30), // type
            cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31), // userID
            cursor.isNull(offset + 32) ? null : cursor.getString(offset + 32) // translationText
        );
        // The object returned is new on every call; any reuse of existing instances is up to the
        // caller.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Assessment entity, int offset) {
        // Applies the same column-to-field conversions as the constructor-based readEntity, but
        // overwrites the fields of an existing instance through its setters, including setting
        // fields to null when their column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAllocatedAssessmentID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAssessmentID(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCreateObserver(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setCustomText(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDateCreated(cursor.isNull(offset + 5) ? null : new Date(cursor.getLong(offset + 5)));
        entity.setDateUpdated(cursor.isNull(offset + 6) ? null : new Date(cursor.getLong(offset + 6)));
        entity.setDeployerID(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setDesc(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setDisableTutorSelection(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setDelayedResponse(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setEmailValidation(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setEmailValidationEmail(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setEmailValidationName(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setIsEmailForLater(cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0);
        entity.setIsEmailInvite(cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0);
        entity.setIsLeaf(cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0);
        entity.setIsObservational(cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0);
        entity.setItemSummaryID(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setLocationName(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setMandatory(cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0);
        entity.setMinEmailInvites(cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21));
        entity.setPlacement(cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0);
        entity.setPlacementID(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setPlacementMentorID(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setPlacementName(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
        entity.setPrivacyText(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
        entity.setPrivacyTextAccepted(cursor.isNull(offset + 27) ? null : cursor.getShort(offset + 27) != 0);
        entity.setSingleResponse(cursor.isNull(offset + 28) ? null : cursor.getShort(offset + 28) != 0);
        entity.setTitle(cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29));
        entity.setType(cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30));
        entity.setUserID(cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31));
        entity.setTranslationText(cursor.isNull(offset + 32) ? null : cursor.getString(offset + 32));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Assessment entity, long rowId) {
        // The rowid that SQLite assigned becomes the entity's id; for example an insert that
        // returns rowId 42 leaves getId() returning 42, matching the '_id' rowid alias.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Assessment entity) {
        // A null entity gives a null key, and so does an entity whose id has not yet been set.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells the base class that entities of this type may be updated, not only
        // inserted and deleted.
        return true;
    }
    
}
