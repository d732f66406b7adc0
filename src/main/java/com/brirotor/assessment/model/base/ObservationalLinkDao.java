/*
 * Maps ObservationalLink objects to the OBSERVATIONAL_LINK SQLite table for greenDAO. The
 * Properties class fixes each field's ordinal and column name. bindValues and both readEntity
 * methods rely on that same order: statement bindings are one-based (ordinal + 1) and cursor reads
 * are at offset + ordinal. The numeric _id column is the key: a null id is left unbound on insert,
 * and updateKeyAfterInsert copies the row id SQLite assigns back onto the entity. Booleans are
 * stored as INTEGER 1 or 0, and any column may be NULL, which reads back as a null field.
 */
package com.brirotor.assessment.model.base;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.Property;

/**
 * DAO for table "OBSERVATIONAL_LINK".
 */
public class ObservationalLinkDao extends AbstractDao<ObservationalLink, Long>
{

   public static final String TABLENAME = "OBSERVATIONAL_LINK";

    /**
     * Properties of entity ObservationalLink.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties
    {
        /**
         * Ordinals 0 to 5 must match the column order in createTable and the positions used in
         * bindValues and readEntity. Id is the primary-key property, stored in _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AssessmentID = new Property(1, String.class, "assessmentID", false,
                "ASSESSMENT_ID");
        public final static Property ObservationCompleted = new Property(2, Boolean.class, "observationCompleted", false,
                "OBSERVATION_COMPLETED");
        public final static Property ObserverID = new Property(3, String.class, "observerID", false, "OBSERVER_ID");
        public final static Property OriginalAssessmentID = new Property(4, String.class, "originalAssessmentID", false,
                "ORIGINAL_ASSESSMENT_ID");
        public final static Property UserID = new Property(5, String.class, "userID", false, "USER_ID");
    };

    public ObservationalLinkDao(DaoConfig config)
    {
        super(config);
    }

    public ObservationalLinkDao(DaoConfig config, DaoSession daoSession)
    {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists)
    {
        // When ifNotExists is true, a repeat call leaves an existing table in place instead of
        // failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id is INTEGER PRIMARY KEY, so SQLite treats it as the row id and fills it in when the
        // value is NULL on insert.
        db.execSQL("CREATE TABLE " + constraint + "'OBSERVATIONAL_LINK' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'ASSESSMENT_ID' TEXT," + // 1: assessmentID
                "'OBSERVATION_COMPLETED' INTEGER," + // 2: observationCompleted
                "'OBSERVER_ID' TEXT," + // 3: observerID
                "'ORIGINAL_ASSESSMENT_ID' TEXT," + // 4: originalAssessmentID
                "'USER_ID' TEXT);"); // 5: userID
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists)
    {
        // When ifExists is true, dropping a table that is absent does not raise an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'OBSERVATIONAL_LINK'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ObservationalLink entity)
    {
        // Clears earlier bindings first, so a null field becomes SQL NULL instead of keeping the
        // value bound for a previous entity.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null)
        {
            stmt.bindLong(1, id);
        }

        String assessmentID = entity.getAssessmentID();
        if (assessmentID != null)
        {
            stmt.bindString(2, assessmentID);
        }

        Boolean observationCompleted = entity.getObservationCompleted();
        if (observationCompleted != null)
        {
            // TRUE binds 1 and FALSE binds 0, which matches the getShort(..) != 0 test used when
            // reading.
            stmt.bindLong(3, observationCompleted ? 1l : 0l);
        }

        String observerID = entity.getObserverID();
        if (observerID != null)
        {
            stmt.bindString(4, observerID);
        }

        String originalAssessmentID = entity.getOriginalAssessmentID();
        if (originalAssessmentID != null)
        {
            stmt.bindString(5, originalAssessmentID);
        }

        String userID = entity.getUserID();
        if (userID != null)
        {
            stmt.bindString(6, userID);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset)
    {
        // The key sits in column offset + 0, so the entity's columns can start partway along a
        // cursor row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public ObservationalLink readEntity(Cursor cursor, int offset)
    {
        ObservationalLink entity = new ObservationalLink( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // assessmentID
                cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // observationCompleted
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // observerID
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // originalAssessmentID
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // userID
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ObservationalLink entity, int offset)
    {
        // Refills an existing instance in place, using the same column mapping as the constructor
        // form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAssessmentID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setObservationCompleted(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setObserverID(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setOriginalAssessmentID(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setUserID(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ObservationalLink entity, long rowId)
    {
        // Copies the row id SQLite assigned into the entity, so later updates and deletes can find
        // the row by key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(ObservationalLink entity)
    {
        // A null entity yields a null key instead of throwing.
        if (entity != null)
        {
            return entity.getId();
        } else
        {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable()
    {
        // Returning true lets the DAO run UPDATE statements for this entity.
        return true;
    }

}
