/*
 * Maps CohortMember entities to the COHORT_MEMBER SQLite table for greenDAO. The static
 * createTable and dropTable methods manage the table, and Properties gives column metadata for
 * query builders. bindValues writes entity fields into statement slots 1 to 4, and readKey and
 * readEntity read them back from cursor offsets 0 to 3. Because of this, the column order in
 * Properties, the CREATE TABLE text, the binding and the reading must all stay in step. After an
 * insert, the new row id becomes the entity's key.
 */
package com.brirotor.mkmbase.model.base;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.Property;

/** 
 * DAO for table "COHORT_MEMBER".
*/
public class CohortMemberDao extends AbstractDao<CohortMember, Long> {

    public static final String TABLENAME = "COHORT_MEMBER";

    /**
     * Properties of entity CohortMember.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 and the true flag mark "_id" as the primary key; each ordinal must equal the
         * column's position in CREATE TABLE and its cursor offset.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property CohortMemberID = new Property(1, String.class, "cohortMemberID", false, "COHORT_MEMBER_ID");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property UserID = new Property(3, String.class, "userID", false, "USER_ID");
    };


    public CohortMemberDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Used by DaoSession, which passes a per-session clone of the config.
     */
    public CohortMemberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes "CREATE TABLE IF NOT EXISTS 'COHORT_MEMBER'
        // (...)", so an existing table is kept instead of raising an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'COHORT_MEMBER' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'COHORT_MEMBER_ID' TEXT," + // 1: cohortMemberID
                "'TYPE' TEXT," + // 2: type
                "'USER_ID' TEXT);"); // 3: userID
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'COHORT_MEMBER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CohortMember entity) {
        // The statement is reused across entities and null fields skip their bind, so without
        // clearing, a slot would keep the previous entity's value instead of being NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // SQLite parameter indices are 1-based, so the column at ordinal 0 binds at index 1.
            stmt.bindLong(1, id);
        }
 
        String cohortMemberID = entity.getCohortMemberID();
        if (cohortMemberID != null) {
            stmt.bindString(2, cohortMemberID);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }
 
        String userID = entity.getUserID();
        if (userID != null) {
            stmt.bindString(4, userID);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's first column sits in the cursor row, so a joined query can
        // place these columns after others; a NULL _id gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CohortMember readEntity(Cursor cursor, int offset) {
        // With offset 4, this reads cursor columns 4 to 7 in the order id, cohortMemberID, type,
        // userID.
        CohortMember entity = new CohortMember( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // cohortMemberID
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // userID
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CohortMember entity, int offset) {
        // Fills an existing instance rather than allocating one, so a refresh keeps the same
        // object reference.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCohortMemberID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUserID(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CohortMember entity, long rowId) {
        // For an INTEGER PRIMARY KEY column the SQLite rowid is the _id value, so storing it gives
        // a freshly inserted entity its key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CohortMember entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets update() and refresh() be used on this entity type.
        return true;
    }
    
}
