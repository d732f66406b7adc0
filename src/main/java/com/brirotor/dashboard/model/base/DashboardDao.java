/*
 * Maps Dashboard entities to the DASHBOARD table for greenDAO. Its four columns keep one fixed
 * order, which the Properties ordinals, createTable, bindValues (1-based parameters) and both
 * readEntity methods (cursor offsets) all follow. attachEntity hands the DAO's session to each
 * entity so that its relation and delete, update and refresh methods work. After an insert, the
 * generated row id is written back into the entity.
 */
package com.brirotor.dashboard.model.base;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.Property;

/** 
 * DAO for table "DASHBOARD".
*/
public class DashboardDao extends AbstractDao<Dashboard, Long> {

    public static final String TABLENAME = "DASHBOARD";

    /**
     * Properties of entity Dashboard.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property's ordinal equals its cursor offset and its column position in createTable;
         * only _id is flagged as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DashboardID = new Property(1, String.class, "dashboardID", false, "DASHBOARD_ID");
        public final static Property UserID = new Property(2, String.class, "userID", false, "USER_ID");
        public final static Property AudienceType = new Property(3, Integer.class, "audienceType", false, "AUDIENCE_TYPE");
    };

    private DaoSession daoSession;


    public DashboardDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session is kept for attachEntity; with the single-argument constructor it stays null,
     * and entities attached through that DAO end up detached.
     */
    public DashboardDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INTEGER PRIMARY KEY makes _id an alias of the SQLite rowid, so an insert with an unbound
        // id gets a generated key.
        db.execSQL("CREATE TABLE " + constraint + "'DASHBOARD' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'DASHBOARD_ID' TEXT," + // 1: dashboardID
                "'USER_ID' TEXT," + // 2: userID
                "'AUDIENCE_TYPE' INTEGER);"); // 3: audienceType
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DASHBOARD'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Dashboard entity) {
        // Clearing first makes a null field leave its parameter as SQL NULL, instead of keeping a
        // value bound for an earlier entity on this reused statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Statement parameters are 1-based, so the column at ordinal n binds at index n+1.
            stmt.bindLong(1, id);
        }
 
        String dashboardID = entity.getDashboardID();
        if (dashboardID != null) {
            stmt.bindString(2, dashboardID);
        }
 
        String userID = entity.getUserID();
        if (userID != null) {
            stmt.bindString(3, userID);
        }
 
        Integer audienceType = entity.getAudienceType();
        if (audienceType != null) {
            // The Integer is widened to long, because SQLite binds integers as long.
            stmt.bindLong(4, audienceType);
        }
    }

    @Override
    protected void attachEntity(Dashboard entity) {
        super.attachEntity(entity);
        // Runs after the base attach, so every entity this DAO attaches receives the session its
        // relations resolve through.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column 0 relative to offset, which lets the row start later in a wider
        // cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Dashboard readEntity(Cursor cursor, int offset) {
        // Each column is checked for null first so that nulls stay null instead of turning into 0
        // or an empty string.
        Dashboard entity = new Dashboard( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // dashboardID
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // userID
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3) // audienceType
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Dashboard entity, int offset) {
        // Fills an existing instance in place, using the same offsets as the constructor-based
        // readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDashboardID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUserID(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAudienceType(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Dashboard entity, long rowId) {
        // The SQLite row id becomes the entity's id; this is how entities created by newInst get
        // their key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Dashboard entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true marks this entity type as one whose rows may be updated.
        return true;
    }

}
