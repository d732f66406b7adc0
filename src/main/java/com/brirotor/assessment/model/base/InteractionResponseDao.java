/*
 * Maps InteractionResponse entities to and from the INTERACTION_RESPONSE SQLite table through
 * greenDAO's AbstractDao, which drives insert, update and load by calling the bind, read and key
 * methods here. bindValues, createTable, readEntity and the Properties ordinals all use one fixed
 * column order, so a column added or moved must change in all of them together. A second, "deep"
 * load path builds one SELECT that LEFT JOINs the thirteen tables referenced by the IR_ and IRA_
 * id columns. It then splits each joined cursor row into the response and its related objects by
 * walking a running column offset. Both the deep path and attachEntity need the DaoSession given
 * to the two-argument constructor.
 */
package com.brirotor.assessment.model.base;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.SqlUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * DAO for table "INTERACTION_RESPONSE".
*/
public class InteractionResponseDao extends AbstractDao<InteractionResponse, Long> {

    /**
     * Table name used by the generated SQL; createTable, dropTable and the deep SELECT spell it
     * out literally rather than reading this constant.
     */
    public static final String TABLENAME = "INTERACTION_RESPONSE";

    /**
     * Properties of entity InteractionResponse.<BR>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property ordinal is the column's position in the row. readEntity reads it at cursor
         * offset + ordinal, and bindValues binds it at ordinal + 1 because statement parameters
         * start at 1. The true flag marks _id as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Answer = new Property(1, String.class, "answer", false, "ANSWER");
        public final static Property InteractionResponseID = new Property(2, String.class, "interactionResponseID", false, "INTERACTION_RESPONSE_ID");
        /**
         * Declared as Date, but stored as an INTEGER of epoch milliseconds; bindValues and
         * readEntity convert in both directions.
         */
        public final static Property Updated = new Property(3, Date.class, "updated", false, "UPDATED");
        public final static Property UserID = new Property(4, String.class, "userID", false, "USER_ID");
        /**
         * This and the twelve properties after it hold row ids of related tables, matched against
         * their _id columns in getSelectDeep's joins.
         */
        public final static Property Ira_attachmentId = new Property(5, Long.class, "ira_attachmentId", false, "IRA_ATTACHMENT_ID");
        public final static Property Ir_fileBlockId = new Property(6, Long.class, "ir_fileBlockId", false, "IR_FILE_BLOCK_ID");
        public final static Property Ir_fileUploadId = new Property(7, Long.class, "ir_fileUploadId", false, "IR_FILE_UPLOAD_ID");
        public final static Property Ir_imageId = new Property(8, Long.class, "ir_imageId", false, "IR_IMAGE_ID");
        public final static Property Ir_likertId = new Property(9, Long.class, "ir_likertId", false, "IR_LIKERT_ID");
        public final static Property Ir_multiChoiceId = new Property(10, Long.class, "ir_multiChoiceId", false, "IR_MULTI_CHOICE_ID");
        public final static Property Ir_textId = new Property(11, Long.class, "ir_textId", false, "IR_TEXT_ID");
        public final static Property Ir_textEntryId = new Property(12, Long.class, "ir_textEntryId", false, "IR_TEXT_ENTRY_ID");
        public final static Property Ir_groupId = new Property(13, Long.class, "ir_groupId", false, "IR_GROUP_ID");
        public final static Property Ir_placementId = new Property(14, Long.class, "ir_placementId", false, "IR_PLACEMENT_ID");
        public final static Property Ir_emailEntryId = new Property(15, Long.class, "ir_emailEntryId", false, "IR_EMAIL_ENTRY_ID");
        public final static Property Ir_dateTimeEntryId = new Property(16, Long.class, "ir_dateTimeEntryId", false, "IR_DATE_TIME_ENTRY_ID");
        public final static Property Ir_gradeId = new Property(17, Long.class, "ir_gradeId", false, "IR_GRADE_ID");
    };

    /**
     * Stays null when the one-argument constructor is used. In that case attachEntity passes null
     * to each entity, and the deep-load methods would fail on their first daoSession call.
     */
    private DaoSession daoSession;

    /**
     * Deep SELECT text, built lazily on the first getSelectDeep call and reused afterwards.
     */
    private String selectDeep;

    /**
     * Leaves daoSession unset, so only the flat load and save paths from the superclass can be
     * used.
     */
    public InteractionResponseDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session is kept here as well as passed to super, so that the deep queries can reach the
     * other DAOs and attachEntity can hand the session to entities.
     */
    public InteractionResponseDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, running this against an existing table is a no-op instead of an
        // SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The column order must match the Properties ordinals. _id is INTEGER PRIMARY KEY, so
        // SQLite treats it as the rowid and assigns one when no id is bound.
        db.execSQL("CREATE TABLE " + constraint + "'INTERACTION_RESPONSE' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'ANSWER' TEXT," + // 1: answer
                "'INTERACTION_RESPONSE_ID' TEXT," + // 2: interactionResponseID
                "'UPDATED' INTEGER," + // 3: updated
                "'USER_ID' TEXT," + // 4: userID
                "'IRA_ATTACHMENT_ID' INTEGER," + // 5: ira_attachmentId
                "'IR_FILE_BLOCK_ID' INTEGER," + // 6: ir_fileBlockId
                "'IR_FILE_UPLOAD_ID' INTEGER," + // 7: ir_fileUploadId
                "'IR_IMAGE_ID' INTEGER," + // 8: ir_imageId
                "'IR_LIKERT_ID' INTEGER," + // 9: ir_likertId
                "'IR_MULTI_CHOICE_ID' INTEGER," + // 10: ir_multiChoiceId
                "'IR_TEXT_ID' INTEGER," + // 11: ir_textId
                "'IR_TEXT_ENTRY_ID' INTEGER," + // 12: ir_textEntryId
                "'IR_GROUP_ID' INTEGER," + // 13: ir_groupId
                "'IR_PLACEMENT_ID' INTEGER," + // 14: ir_placementId
                "'IR_EMAIL_ENTRY_ID' INTEGER," + // 15: ir_emailEntryId
                "'IR_DATE_TIME_ENTRY_ID' INTEGER," + // 16: ir_dateTimeEntryId
                "'IR_GRADE_ID' INTEGER);"); // 17: ir_gradeId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'INTERACTION_RESPONSE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, InteractionResponse entity) {
        // A cached statement is reused across entities. Clearing it first makes each skipped null
        // field bind as SQL NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        // When id is null, parameter 1 stays unbound, so the insert writes NULL into the INTEGER
        // PRIMARY KEY and SQLite picks a new rowid; updateKeyAfterInsert then copies it back.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String answer = entity.getAnswer();
        if (answer != null) {
            stmt.bindString(2, answer);
        }
 
        String interactionResponseID = entity.getInteractionResponseID();
        if (interactionResponseID != null) {
            stmt.bindString(3, interactionResponseID);
        }
 
        Date updated = entity.getUpdated();
        if (updated != null) {
            // The Date is stored as its getTime() milliseconds, matching how readEntity rebuilds
            // it with new Date(long).
            stmt.bindLong(4, updated.getTime());
        }
 
        String userID = entity.getUserID();
        if (userID != null) {
            stmt.bindString(5, userID);
        }
 
        // Each related id binds at its Properties ordinal + 1. For example, ira_attachmentId has
        // ordinal 5, so it binds at 6; the last one, ir_gradeId, has ordinal 17 and binds at 18.
        Long ira_attachmentId = entity.getIra_attachmentId();
        if (ira_attachmentId != null) {
            stmt.bindLong(6, ira_attachmentId);
        }
 
        Long ir_fileBlockId = entity.getIr_fileBlockId();
        if (ir_fileBlockId != null) {
            stmt.bindLong(7, ir_fileBlockId);
        }
 
        Long ir_fileUploadId = entity.getIr_fileUploadId();
        if (ir_fileUploadId != null) {
            stmt.bindLong(8, ir_fileUploadId);
        }
 
        Long ir_imageId = entity.getIr_imageId();
        if (ir_imageId != null) {
            stmt.bindLong(9, ir_imageId);
        }
 
        Long ir_likertId = entity.getIr_likertId();
        if (ir_likertId != null) {
            stmt.bindLong(10, ir_likertId);
        }
 
        Long ir_multiChoiceId = entity.getIr_multiChoiceId();
        if (ir_multiChoiceId != null) {
            stmt.bindLong(11, ir_multiChoiceId);
        }
 
        Long ir_textId = entity.getIr_textId();
        if (ir_textId != null) {
            stmt.bindLong(12, ir_textId);
        }
 
        Long ir_textEntryId = entity.getIr_textEntryId();
        if (ir_textEntryId != null) {
            stmt.bindLong(13, ir_textEntryId);
        }
 
        Long ir_groupId = entity.getIr_groupId();
        if (ir_groupId != null) {
            stmt.bindLong(14, ir_groupId);
        }
 
        Long ir_placementId = entity.getIr_placementId();
        if (ir_placementId != null) {
            stmt.bindLong(15, ir_placementId);
        }
 
        Long ir_emailEntryId = entity.getIr_emailEntryId();
        if (ir_emailEntryId != null) {
            stmt.bindLong(16, ir_emailEntryId);
        }
 
        Long ir_dateTimeEntryId = entity.getIr_dateTimeEntryId();
        if (ir_dateTimeEntryId != null) {
            stmt.bindLong(17, ir_dateTimeEntryId);
        }
 
        Long ir_gradeId = entity.getIr_gradeId();
        if (ir_gradeId != null) {
            stmt.bindLong(18, ir_gradeId);
        }
    }

    @Override
    protected void attachEntity(InteractionResponse entity) {
        super.attachEntity(entity);
        // After the superclass registers the entity, it receives the session, presumably so it can
        // later resolve its related objects. With the one-argument constructor, this passes null.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the entity's block, which starts at offset. It comes back
        // null when the column holds SQL NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public InteractionResponse readEntity(Cursor cursor, int offset) {
        // The arguments follow the column order 0 to 17, so they must stay in the
        // InteractionResponse constructor's parameter order. Every column is null-checked first,
        // because getLong or getString on a NULL column would not yield null.
        InteractionResponse entity = new InteractionResponse( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // answer
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // interactionResponseID
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // updated
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // userID
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // ira_attachmentId
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // ir_fileBlockId
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // ir_fileUploadId
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // ir_imageId
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // ir_likertId
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // ir_multiChoiceId
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // ir_textId
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // ir_textEntryId
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13), // ir_groupId
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14), // ir_placementId
            cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15), // ir_emailEntryId
            cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16), // ir_dateTimeEntryId
            cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17) // ir_gradeId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, InteractionResponse entity, int offset) {
        // Overwrites every field of an existing instance from the row, so the object keeps its
        // identity while its values are refreshed. SQL NULL columns set the field to null rather
        // than leaving it unchanged.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAnswer(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setInteractionResponseID(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUpdated(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setUserID(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setIra_attachmentId(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setIr_fileBlockId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setIr_fileUploadId(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setIr_imageId(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setIr_likertId(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setIr_multiChoiceId(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setIr_textId(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setIr_textEntryId(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        entity.setIr_groupId(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
        entity.setIr_placementId(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
        entity.setIr_emailEntryId(cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15));
        entity.setIr_dateTimeEntryId(cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16));
        entity.setIr_gradeId(cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(InteractionResponse entity, long rowId) {
        // Copies the rowid SQLite assigned on insert into the entity and returns it as the key.
        // This is how an entity inserted with a null id gets one.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(InteractionResponse entity) {
        // A null entity gives a null key instead of a NullPointerException. An entity not yet
        // inserted also gives null, through its null id.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the superclass update existing rows and refresh entities in place
        // through the three-argument readEntity.
        return true;
    }
    
    /**
     * The column groups must be appended in exactly the order that loadCurrentDeep advances its
     * offset. Base table T comes first, then T0 to T12, and swapping any two would load columns
     * into the wrong entity.
     */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getAttachmentDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getFileBlockDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T2", daoSession.getFileUploadDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T3", daoSession.getImageDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T4", daoSession.getLikertDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T5", daoSession.getMultiChoiceDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T6", daoSession.getTextDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T7", daoSession.getTextEntryDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T8", daoSession.getGroupVODao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T9", daoSession.getPlacementItemDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T10", daoSession.getEmailEntryDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T11", daoSession.getDateTimeEntryDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T12", daoSession.getGradeVODao().getAllColumns());
            // The aliases T0 to T12 used by appendColumns above must match the aliases given to
            // the joined tables here.
            builder.append(" FROM INTERACTION_RESPONSE T");
            // LEFT JOIN keeps a response row even when a reference column is NULL or matches
            // nothing; that related table's columns then come back as NULLs.
            builder.append(" LEFT JOIN ATTACHMENT T0 ON T.'IRA_ATTACHMENT_ID'=T0.'_id'");
            builder.append(" LEFT JOIN FILE_BLOCK T1 ON T.'IR_FILE_BLOCK_ID'=T1.'_id'");
            builder.append(" LEFT JOIN FILE_UPLOAD T2 ON T.'IR_FILE_UPLOAD_ID'=T2.'_id'");
            builder.append(" LEFT JOIN IMAGE T3 ON T.'IR_IMAGE_ID'=T3.'_id'");
            builder.append(" LEFT JOIN LIKERT T4 ON T.'IR_LIKERT_ID'=T4.'_id'");
            builder.append(" LEFT JOIN MULTI_CHOICE T5 ON T.'IR_MULTI_CHOICE_ID'=T5.'_id'");
            builder.append(" LEFT JOIN TEXT T6 ON T.'IR_TEXT_ID'=T6.'_id'");
            builder.append(" LEFT JOIN TEXT_ENTRY T7 ON T.'IR_TEXT_ENTRY_ID'=T7.'_id'");
            builder.append(" LEFT JOIN GROUP_VO T8 ON T.'IR_GROUP_ID'=T8.'_id'");
            builder.append(" LEFT JOIN PLACEMENT_ITEM T9 ON T.'IR_PLACEMENT_ID'=T9.'_id'");
            builder.append(" LEFT JOIN EMAIL_ENTRY T10 ON T.'IR_EMAIL_ENTRY_ID'=T10.'_id'");
            builder.append(" LEFT JOIN DATE_TIME_ENTRY T11 ON T.'IR_DATE_TIME_ENTRY_ID'=T11.'_id'");
            builder.append(" LEFT JOIN GRADE_VO T12 ON T.'IR_GRADE_ID'=T12.'_id'");
            // The trailing space lets loadDeep and queryDeep append "WHERE" or other clauses
            // directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    /**
     * Reads one joined cursor row. The response fills columns from 0, and each related entity
     * reads the block that starts where the previous block ended. For example, the base table has
     * 18 columns, so the Attachment block starts at 18 and the FileBlock block starts at 18 plus
     * the Attachment column count.
     */
    protected InteractionResponse loadCurrentDeep(Cursor cursor, boolean lock) {
        // Starting at offset 0 matches getSelectDeep placing the T columns first.
        InteractionResponse entity = loadCurrent(cursor, 0, lock);
        // The first related block begins right after this DAO's own 18 columns.
        int offset = getAllColumns().length;

        // Each related row is parsed by its own DAO, so the block width added below must be that
        // DAO's getAllColumns length, the same array getSelectDeep appended.
        Attachment attachment = loadCurrentOther(daoSession.getAttachmentDao(), cursor, offset);
        entity.setAttachment(attachment);
        offset += daoSession.getAttachmentDao().getAllColumns().length;

        FileBlock fileBlock = loadCurrentOther(daoSession.getFileBlockDao(), cursor, offset);
        entity.setFileBlockOwner(fileBlock);
        offset += daoSession.getFileBlockDao().getAllColumns().length;

        FileUpload fileUpload = loadCurrentOther(daoSession.getFileUploadDao(), cursor, offset);
        entity.setFileUploadOwner(fileUpload);
        offset += daoSession.getFileUploadDao().getAllColumns().length;

        Image image = loadCurrentOther(daoSession.getImageDao(), cursor, offset);
        entity.setImageOwner(image);
        offset += daoSession.getImageDao().getAllColumns().length;

        Likert likert = loadCurrentOther(daoSession.getLikertDao(), cursor, offset);
        entity.setLikertOwner(likert);
        offset += daoSession.getLikertDao().getAllColumns().length;

        MultiChoice multiChoice = loadCurrentOther(daoSession.getMultiChoiceDao(), cursor, offset);
        entity.setMultiChoiceOwner(multiChoice);
        offset += daoSession.getMultiChoiceDao().getAllColumns().length;

        Text text = loadCurrentOther(daoSession.getTextDao(), cursor, offset);
        entity.setTextOwner(text);
        offset += daoSession.getTextDao().getAllColumns().length;

        TextEntry textEntry = loadCurrentOther(daoSession.getTextEntryDao(), cursor, offset);
        entity.setTextEntryOwner(textEntry);
        offset += daoSession.getTextEntryDao().getAllColumns().length;

        GroupVO groupVO = loadCurrentOther(daoSession.getGroupVODao(), cursor, offset);
        entity.setGroupOwner(groupVO);
        offset += daoSession.getGroupVODao().getAllColumns().length;

        PlacementItem placementItem = loadCurrentOther(daoSession.getPlacementItemDao(), cursor, offset);
        entity.setPlacementItemOwner(placementItem);
        offset += daoSession.getPlacementItemDao().getAllColumns().length;

        EmailEntry emailEntry = loadCurrentOther(daoSession.getEmailEntryDao(), cursor, offset);
        entity.setEmailEntryOwner(emailEntry);
        offset += daoSession.getEmailEntryDao().getAllColumns().length;

        DateTimeEntry dateTimeEntry = loadCurrentOther(daoSession.getDateTimeEntryDao(), cursor, offset);
        entity.setDateTimeEntryOwner(dateTimeEntry);
        offset += daoSession.getDateTimeEntryDao().getAllColumns().length;

        // This is the last block in the SELECT, so the offset is not advanced after it.
        GradeVO gradeVO = loadCurrentOther(daoSession.getGradeVODao(), cursor, offset);
        entity.setGradeOwner(gradeVO);

        return entity;    
    }

    /**
     * Loads one response by primary key, with all thirteen related objects filled from a single
     * joined query. A null key returns null without querying.
     */
    public InteractionResponse loadDeep(Long key) {
        // The WHERE clause below binds exactly one key value, so a table with a composite primary
        // key is rejected here.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Adds an equality test against T's primary key column with a ? placeholder, which is
        // filled by keyArray.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // rawQuery takes string arguments only, so the Long key is passed as its decimal text.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // If no row matches, the result is null. If more than one row comes back, an
            // IllegalStateException reports the count. The entity is read only when the result is
            // exactly one row.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Passing lock true lets loadCurrent guard the identity scope for this single read,
            // because no outer lock is held here.
            InteractionResponse entity = loadCurrentDeep(cursor, true);
            return entity;
        } finally {
            // The finally block closes the cursor on all paths, including the early null return
            // and the exception.
            cursor.close();
        }
    }  
    
    /** Reads all available rows from the given cursor and returns a list of new InteractionResponse objects. */
    public List<InteractionResponse> loadAllDeepFromCursor(Cursor cursor) {
        // The count sizes the list, and the identity scope reserves room for that many entries. An
        // empty cursor skips both and returns an empty list.
        int count = cursor.getCount();
        List<InteractionResponse> list = new ArrayList<InteractionResponse>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope stays locked for the whole loop rather than once per row. For
            // this reason, each loadCurrentDeep call below passes lock false.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    // Assumes the cursor has the deep column layout from getSelectDeep; a flat
                    // cursor would misalign every offset after column 17.
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Unlocking in finally releases the scope even if reading a row throws.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    /**
     * The caller's cursor is always closed here, whether loading succeeds or throws.
     */
    protected List<InteractionResponse> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<InteractionResponse> queryDeep(String where, String... selectionArg) {
        // The where text is appended unchanged after the trailing space of the SELECT. It must
        // therefore begin with its own keyword, such as "WHERE T.USER_ID=?". Columns must be
        // qualified with T or T0 to T12, because several joined tables share names such as _id.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
