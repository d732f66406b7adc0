/*
 * Maps ItemSummary objects to and from the SQLite table ITEM_SUMMARY through the greenDAO
 * AbstractDao base class. createTable and dropTable manage the schema. bindValues turns an entity
 * into statement parameters 1 to 36 for writes. The two readEntity methods and readKey turn a
 * cursor row back into an entity or its key, reading columns offset+0 through offset+35. Each of
 * these, together with the ordinals in Properties, relies on one fixed column order, so a column
 * added or moved must change in all of them at once. After an insert, updateKeyAfterInsert stores
 * the new row id on the entity, and attachEntity hands it the session stored by the second
 * constructor.
 */
package com.brirotor.mkmbase.model.base;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.Property;

/**
 * DAO for table "ITEM_SUMMARY".
*/
public class ItemSummaryDao extends AbstractDao<ItemSummary, Long> {

    /**
     * The CREATE and DROP statements below spell the table name out literally instead of using
     * this constant, so renaming the table means changing both the constant and those SQL strings.
     */
    public static final String TABLENAME = "ITEM_SUMMARY";

    /**
     * Properties of entity ItemSummary.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument of each Property is its column position, equal to the cursor offset
         * used in readEntity and one less than the 1-based bind index in bindValues. The fourth
         * argument marks the primary key, and Id is the only property with it set to true. The
         * last argument is the SQL column name, so Id maps to "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Boolean properties like this one are stored in INTEGER columns as 1 or 0 and read back
         * with getShort != 0.
         */
        public final static Property Archived = new Property(1, Boolean.class, "archived", false, "ARCHIVED");
        public final static Property Completed = new Property(2, Boolean.class, "completed", false, "COMPLETED");
        public final static Property ContentReady = new Property(3, Boolean.class, "contentReady", false, "CONTENT_READY");
        /**
         * Date properties like this one are stored in INTEGER columns as milliseconds from
         * Date.getTime() and rebuilt with new Date(long) when read.
         */
        public final static Property DateCreated = new Property(4, java.util.Date.class, "dateCreated", false, "DATE_CREATED");
        public final static Property DateStarted = new Property(5, java.util.Date.class, "dateStarted", false, "DATE_STARTED");
        public final static Property DateUpdated = new Property(6, java.util.Date.class, "dateUpdated", false, "DATE_UPDATED");
        public final static Property DeployerID = new Property(7, String.class, "deployerID", false, "DEPLOYER_ID");
        public final static Property Desc = new Property(8, String.class, "desc", false, "DESC");
        public final static Property DisplayIndex = new Property(9, Integer.class, "displayIndex", false, "DISPLAY_INDEX");
        public final static Property Draft = new Property(10, Boolean.class, "draft", false, "DRAFT");
        public final static Property Favourite = new Property(11, Boolean.class, "favourite", false, "FAVOURITE");
        public final static Property IsNew = new Property(12, Boolean.class, "isNew", false, "IS_NEW");
        public final static Property ItemData = new Property(13, String.class, "itemData", false, "ITEM_DATA");
        public final static Property ItemID = new Property(14, String.class, "itemID", false, "ITEM_ID");
        public final static Property ItemType = new Property(15, String.class, "itemType", false, "ITEM_TYPE");
        public final static Property Name = new Property(16, String.class, "name", false, "NAME");
        public final static Property OptionalText1 = new Property(17, String.class, "optionalText1", false, "OPTIONAL_TEXT1");
        public final static Property OptionalText2 = new Property(18, String.class, "optionalText2", false, "OPTIONAL_TEXT2");
        public final static Property Status = new Property(19, Integer.class, "status", false, "STATUS");
        public final static Property SubmissionStatus = new Property(20, String.class, "submissionStatus", false, "SUBMISSION_STATUS");
        public final static Property Submitted = new Property(21, Boolean.class, "submitted", false, "SUBMITTED");
        public final static Property UserID = new Property(22, String.class, "userID", false, "USER_ID");
        public final static Property Deadline = new Property(23, java.util.Date.class, "deadline", false, "DEADLINE");
        public final static Property Hidden = new Property(24, Boolean.class, "hidden", false, "HIDDEN");
        public final static Property MarkedForDeletion = new Property(25, Boolean.class, "markedForDeletion", false, "MARKED_FOR_DELETION");
        public final static Property Ordinal = new Property(26, Integer.class, "ordinal", false, "ORDINAL");
        public final static Property DeadlineAction = new Property(27, String.class, "deadlineAction", false, "DEADLINE_ACTION");
        public final static Property ResentAt = new Property(28, java.util.Date.class, "resentAt", false, "RESENT_AT");
        public final static Property AllowDraft = new Property(29, Boolean.class, "allowDraft", false, "ALLOW_DRAFT");
        public final static Property EmailForLater = new Property(30, Boolean.class, "emailForLater", false, "EMAIL_FOR_LATER");
        public final static Property Complete = new Property(31, Boolean.class, "complete", false, "COMPLETE");
        public final static Property Abandon = new Property(32, Boolean.class, "abandon", false, "ABANDON");
        public final static Property Languages = new Property(33, String.class, "languages", false, "LANGUAGES");
        public final static Property TranslationText = new Property(34, String.class, "translationText", false, "TRANSLATION_TEXT");
        public final static Property AssessorRoles = new Property(35, String.class, "assessorRoles", false, "ASSESSOR_ROLES");
    }

    /**
     * Only the two-argument constructor sets this field, so with the one-argument constructor it
     * stays null and attachEntity passes null to each entity.
     */
    private DaoSession daoSession;


    /**
     * Leaves daoSession unset, so entities attached through this instance receive a null session.
     */
    public ItemSummaryDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session goes both to the base class and into this class's own field, and attachEntity
     * later reads it from that field.
     */
    public ItemSummaryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement begins "CREATE TABLE IF NOT EXISTS 'ITEM_SUMMARY'
        // (", so calling it again on an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' INTEGER PRIMARY KEY makes the id an alias for the SQLite rowid, so a row inserted
        // with a NULL id gets a new id from SQLite. The other columns carry no NOT NULL
        // constraint, which lets every field be stored as NULL.
        db.execSQL("CREATE TABLE " + constraint + "'ITEM_SUMMARY' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'ARCHIVED' INTEGER," + // 1: archived
                "'COMPLETED' INTEGER," + // 2: completed
                "'CONTENT_READY' INTEGER," + // 3: contentReady
                "'DATE_CREATED' INTEGER," + // 4: dateCreated
                "'DATE_STARTED' INTEGER," + // 5: dateStarted
                "'DATE_UPDATED' INTEGER," + // 6: dateUpdated
                "'DEPLOYER_ID' TEXT," + // 7: deployerID
                "'DESC' TEXT," + // 8: desc
                "'DISPLAY_INDEX' INTEGER," + // 9: displayIndex
                "'DRAFT' INTEGER," + // 10: draft
                "'FAVOURITE' INTEGER," + // 11: favourite
                "'IS_NEW' INTEGER," + // 12: isNew
                "'ITEM_DATA' TEXT," + // 13: itemData
                "'ITEM_ID' TEXT," + // 14: itemID
                "'ITEM_TYPE' TEXT," + // 15: itemType
                "'NAME' TEXT," + // 16: name
                "'OPTIONAL_TEXT1' TEXT," + // 17: optionalText1
                "'OPTIONAL_TEXT2' TEXT," + // 18: optionalText2
                "'STATUS' INTEGER," + // 19: status
                "'SUBMISSION_STATUS' TEXT," + // 20: submissionStatus
                "'SUBMITTED' INTEGER," + // 21: submitted
                "'USER_ID' TEXT," + // 22: userID
                "'DEADLINE' INTEGER," + // 23: deadline
                "'HIDDEN' INTEGER," + // 24: hidden
                "'MARKED_FOR_DELETION' INTEGER," + // 25: markedForDeletion
                "'ORDINAL' INTEGER," + // 26: ordinal
                "'DEADLINE_ACTION' TEXT," + // 27: deadlineAction
                "'RESENT_AT' INTEGER," + // 28: resentAt
                "'ALLOW_DRAFT' INTEGER," + // 29: allowDraft
                "'EMAIL_FOR_LATER' INTEGER," + // 30: emailForLater
                "'COMPLETE' INTEGER," + // 31: complete
                "'ABANDON' INTEGER," + // 32: abandon
                "'LANGUAGES' TEXT," + // 33: languages
                "'TRANSLATION_TEXT' TEXT," + // 34: translationText
                "'ASSESSOR_ROLES' TEXT);"); // 35: assessorRoles
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true this builds "DROP TABLE IF EXISTS 'ITEM_SUMMARY'", which does nothing
        // when the table is already gone; with false, dropping a missing table makes execSQL
        // throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ITEM_SUMMARY'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ItemSummary entity) {
        // Null fields below are skipped rather than bound. Clearing first sets every parameter to
        // NULL, so a skipped parameter is stored as NULL instead of keeping a value bound earlier
        // on the same statement.
        stmt.clearBindings();
 
        // Each bind index is the Property ordinal plus one because SQLite parameters start at 1. A
        // null id leaves parameter 1 NULL, so SQLite chooses the rowid and updateKeyAfterInsert
        // copies it back.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // Booleans become 1L for true and 0L for false, and null becomes SQL NULL. So the column
        // has three states, which readEntity restores as true, false and null.
        Boolean archived = entity.getArchived();
        if (archived != null) {
            stmt.bindLong(2, archived ? 1L: 0L);
        }
 
        Boolean completed = entity.getCompleted();
        if (completed != null) {
            stmt.bindLong(3, completed ? 1L: 0L);
        }
 
        Boolean contentReady = entity.getContentReady();
        if (contentReady != null) {
            stmt.bindLong(4, contentReady ? 1L: 0L);
        }
 
        // A date becomes its millisecond count, for example new Date(0L) binds 0. That value
        // round-trips exactly through new Date(cursor.getLong(...)) in readEntity.
        java.util.Date dateCreated = entity.getDateCreated();
        if (dateCreated != null) {
            stmt.bindLong(5, dateCreated.getTime());
        }
 
        java.util.Date dateStarted = entity.getDateStarted();
        if (dateStarted != null) {
            stmt.bindLong(6, dateStarted.getTime());
        }
 
        java.util.Date dateUpdated = entity.getDateUpdated();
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
 
        // Integer values are widened to long for bindLong and read back with getInt, so any stored
        // value outside the int range would not survive the read.
        Integer displayIndex = entity.getDisplayIndex();
        if (displayIndex != null) {
            stmt.bindLong(10, displayIndex);
        }
 
        Boolean draft = entity.getDraft();
        if (draft != null) {
            stmt.bindLong(11, draft ? 1L: 0L);
        }
 
        Boolean favourite = entity.getFavourite();
        if (favourite != null) {
            stmt.bindLong(12, favourite ? 1L: 0L);
        }
 
        Boolean isNew = entity.getIsNew();
        if (isNew != null) {
            stmt.bindLong(13, isNew ? 1L: 0L);
        }
 
        String itemData = entity.getItemData();
        if (itemData != null) {
            stmt.bindString(14, itemData);
        }
 
        String itemID = entity.getItemID();
        if (itemID != null) {
            stmt.bindString(15, itemID);
        }
 
        String itemType = entity.getItemType();
        if (itemType != null) {
            stmt.bindString(16, itemType);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(17, name);
        }
 
        String optionalText1 = entity.getOptionalText1();
        if (optionalText1 != null) {
            stmt.bindString(18, optionalText1);
        }
 
        String optionalText2 = entity.getOptionalText2();
        if (optionalText2 != null) {
            stmt.bindString(19, optionalText2);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(20, status);
        }
 
        String submissionStatus = entity.getSubmissionStatus();
        if (submissionStatus != null) {
            stmt.bindString(21, submissionStatus);
        }
 
        Boolean submitted = entity.getSubmitted();
        if (submitted != null) {
            stmt.bindLong(22, submitted ? 1L: 0L);
        }
 
        String userID = entity.getUserID();
        if (userID != null) {
            stmt.bindString(23, userID);
        }
 
        java.util.Date deadline = entity.getDeadline();
        if (deadline != null) {
            // Parameter 24 is ordinal 23, DEADLINE, one of the four Date columns written as
            // milliseconds.
            stmt.bindLong(24, deadline.getTime());
        }
 
        Boolean hidden = entity.getHidden();
        if (hidden != null) {
            stmt.bindLong(25, hidden ? 1L: 0L);
        }
 
        Boolean markedForDeletion = entity.getMarkedForDeletion();
        if (markedForDeletion != null) {
            stmt.bindLong(26, markedForDeletion ? 1L: 0L);
        }
 
        Integer ordinal = entity.getOrdinal();
        if (ordinal != null) {
            stmt.bindLong(27, ordinal);
        }
 
        String deadlineAction = entity.getDeadlineAction();
        if (deadlineAction != null) {
            stmt.bindString(28, deadlineAction);
        }
 
        java.util.Date resentAt = entity.getResentAt();
        if (resentAt != null) {
            stmt.bindLong(29, resentAt.getTime());
        }
 
        Boolean allowDraft = entity.getAllowDraft();
        if (allowDraft != null) {
            stmt.bindLong(30, allowDraft ? 1L: 0L);
        }
 
        Boolean emailForLater = entity.getEmailForLater();
        if (emailForLater != null) {
            stmt.bindLong(31, emailForLater ? 1L: 0L);
        }
 
        Boolean complete = entity.getComplete();
        if (complete != null) {
            stmt.bindLong(32, complete ? 1L: 0L);
        }
 
        Boolean abandon = entity.getAbandon();
        if (abandon != null) {
            stmt.bindLong(33, abandon ? 1L: 0L);
        }
 
        String languages = entity.getLanguages();
        if (languages != null) {
            stmt.bindString(34, languages);
        }
 
        String translationText = entity.getTranslationText();
        if (translationText != null) {
            stmt.bindString(35, translationText);
        }
 
        String assessorRoles = entity.getAssessorRoles();
        if (assessorRoles != null) {
            // Parameter 36 is the last column, ASSESSOR_ROLES at ordinal 35. A new field needs a
            // bind here with index 37, a matching column at the end of createTable, an argument in
            // both readEntity methods and a Property with ordinal 36.
            stmt.bindString(36, assessorRoles);
        }
    }

    @Override
    protected void attachEntity(ItemSummary entity) {
        // The base class attaches the entity first, then the entity receives the session kept by
        // the two-argument constructor so that it holds a reference to it.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Only the key column is read, at offset + 0. The offset lets the entity's columns start
        // partway through a wider row. A NULL key returns null instead of 0, which cursor.getLong
        // would give.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ItemSummary readEntity(Cursor cursor, int offset) {
        // Builds a new entity from 36 consecutive columns passed to the constructor in Property
        // order, so the constructor's parameter order must match that order exactly. Booleans use
        // getShort != 0, so any nonzero stored value reads as true: 1 and 2 both give true and 0
        // gives false. A NULL column gives null for every type instead of a default like false or
        // 0.
        ItemSummary entity = new ItemSummary(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0, // archived
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // completed
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // contentReady
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // dateCreated
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // dateStarted
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // dateUpdated
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // deployerID
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // desc
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // displayIndex
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // draft
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // favourite
            cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0, // isNew
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // itemData
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // itemID
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // itemType
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // name
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // optionalText1
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // optionalText2
            cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19), // status
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // submissionStatus
            cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0, // submitted
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // userID
            cursor.isNull(offset + 23) ? null : new java.util.Date(cursor.getLong(offset + 23)), // deadline
            cursor.isNull(offset + 24) ? null : cursor.getShort(offset + 24) != 0, // hidden
            cursor.isNull(offset + 25) ? null : cursor.getShort(offset + 25) != 0, // markedForDeletion
            cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26), // ordinal
            cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27), // deadlineAction
            cursor.isNull(offset + 28) ? null : new java.util.Date(cursor.getLong(offset + 28)), // resentAt
            cursor.isNull(offset + 29) ? null : cursor.getShort(offset + 29) != 0, // allowDraft
            cursor.isNull(offset + 30) ? null : cursor.getShort(offset + 30) != 0, // emailForLater
            cursor.isNull(offset + 31) ? null : cursor.getShort(offset + 31) != 0, // complete
            cursor.isNull(offset + 32) ? null : cursor.getShort(offset + 32) != 0, // abandon
            cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33), // languages
            cursor.isNull(offset + 34) ? null : cursor.getString(offset + 34), // translationText
            cursor.isNull(offset + 35) ? null : cursor.getString(offset + 35) // assessorRoles
        );
        // The returned entity has not been attached here; attaching and caching happen in the base
        // class.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ItemSummary entity, int offset) {
        // Fills an existing entity in place with the same column-to-field mapping as the
        // constructor form. Every setter is called, including with null for NULL columns, so no
        // earlier value on the entity survives the read.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setArchived(cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0);
        entity.setCompleted(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setContentReady(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setDateCreated(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setDateStarted(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setDateUpdated(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setDeployerID(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setDesc(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setDisplayIndex(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setDraft(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setFavourite(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        // Column offset+12 is IS_NEW. It is decoded like the other Booleans, so a stored 0 gives
        // false, not null.
        entity.setIsNew(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
        entity.setItemData(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setItemID(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setItemType(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setName(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setOptionalText1(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setOptionalText2(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setStatus(cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19));
        entity.setSubmissionStatus(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setSubmitted(cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0);
        entity.setUserID(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setDeadline(cursor.isNull(offset + 23) ? null : new java.util.Date(cursor.getLong(offset + 23)));
        entity.setHidden(cursor.isNull(offset + 24) ? null : cursor.getShort(offset + 24) != 0);
        entity.setMarkedForDeletion(cursor.isNull(offset + 25) ? null : cursor.getShort(offset + 25) != 0);
        entity.setOrdinal(cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26));
        entity.setDeadlineAction(cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27));
        // Column offset+28 is RESENT_AT. A NULL there leaves resentAt null, while a stored 0 gives
        // new Date(0), so the two cases stay distinct.
        entity.setResentAt(cursor.isNull(offset + 28) ? null : new java.util.Date(cursor.getLong(offset + 28)));
        entity.setAllowDraft(cursor.isNull(offset + 29) ? null : cursor.getShort(offset + 29) != 0);
        entity.setEmailForLater(cursor.isNull(offset + 30) ? null : cursor.getShort(offset + 30) != 0);
        entity.setComplete(cursor.isNull(offset + 31) ? null : cursor.getShort(offset + 31) != 0);
        entity.setAbandon(cursor.isNull(offset + 32) ? null : cursor.getShort(offset + 32) != 0);
        entity.setLanguages(cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33));
        entity.setTranslationText(cursor.isNull(offset + 34) ? null : cursor.getString(offset + 34));
        // Offset 35 is the last column read. Reading past it would run into any columns that
        // follow this entity's block in a wider row.
        entity.setAssessorRoles(cursor.isNull(offset + 35) ? null : cursor.getString(offset + 35));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ItemSummary entity, long rowId) {
        // The new rowId becomes the entity's id, so after an insert that left id null the entity
        // carries the key SQLite assigned. The same value is returned as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ItemSummary entity) {
        // A null entity gives a null key instead of throwing, and an entity not yet inserted with
        // a null id also gives null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that ItemSummary objects may be changed in place, which
        // the three-argument readEntity and updateKeyAfterInsert both do through the setters.
        return true;
    }
    
}
