/*
 * Maps PlacementActivity link rows to the PLACEMENT_ACTIVITY table for greenDAO. It creates and
 * drops the table, binds entity fields to statements and reads them back from cursors by column
 * position. It also serves the lazy to-many lists of Placement and Activity through reusable
 * parameterised queries. The "deep" loads join the placement and activity rows in one query and
 * attach them to each link. Properties, createTable, bindValues and readEntity all rely on the
 * same column order, so they must change together.
 */
package com.brirotor.timesheet.model.base;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.internal.SqlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for table "PLACEMENT_ACTIVITY".
*/
public class PlacementActivityDao extends AbstractDao<PlacementActivity, Long> {

    public static final String TABLENAME = "PLACEMENT_ACTIVITY";

    /**
     * Properties of entity PlacementActivity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 2 are the cursor offsets that readEntity uses, and, plus one, the bind
         * indices in bindValues.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Pa_placementID = new Property(1, long.class, "pa_placementID", false, "PA_PLACEMENT_ID");
        public final static Property Pa_activityID = new Property(2, long.class, "pa_activityID", false, "PA_ACTIVITY_ID");
    }

    /**
     * Set only by the two-argument constructor; attachEntity and the deep loads read it, so with
     * the one-argument constructor it stays null.
     */
    private DaoSession daoSession;

    /**
     * Each query is built on first use and then reused with a new parameter on every call; the
     * methods using them are synchronized because the query object is shared.
     */
    private Query<PlacementActivity> placement_ActivitiesQuery;
    private Query<PlacementActivity> activity_PlacementsQuery;

    public PlacementActivityDao(DaoConfig config) {
        super(config);
    }
    
    public PlacementActivityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' INTEGER PRIMARY KEY makes the id an alias of SQLite's rowid, so a row inserted
        // without an id gets one assigned.
        db.execSQL("CREATE TABLE " + constraint + "'PLACEMENT_ACTIVITY' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'PA_PLACEMENT_ID' INTEGER NOT NULL ," + // 1: pa_placementID
                "'PA_ACTIVITY_ID' INTEGER NOT NULL );"); // 2: pa_activityID
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PLACEMENT_ACTIVITY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PlacementActivity entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id is left unbound, so SQLite assigns the rowid, which updateKeyAfterInsert then
        // writes back.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getPa_placementID());
        stmt.bindLong(3, entity.getPa_activityID());
    }

    /** @inheritdoc */
    @Override
    protected void attachEntity(PlacementActivity entity) {
        super.attachEntity(entity);
        // Gives each loaded or inserted entity the session that getPlacement, getActivity and the
        // active-entity methods need.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PlacementActivity readEntity(Cursor cursor, int offset) {
        PlacementActivity entity = new PlacementActivity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // pa_placementID
            cursor.getLong(offset + 2) // pa_activityID
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PlacementActivity entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPa_placementID(cursor.getLong(offset + 1));
        entity.setPa_activityID(cursor.getLong(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PlacementActivity entity, long rowId) {
        // Stores the generated rowid on the entity so it can be updated, or used as a foreign key,
        // right after the insert.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PlacementActivity entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "activities" to-many relationship of Placement. */
    public synchronized List<PlacementActivity> _queryPlacement_Activities(long pa_placementID) {
        if (placement_ActivitiesQuery == null) {
            QueryBuilder<PlacementActivity> queryBuilder = queryBuilder();
            queryBuilder.where(Properties.Pa_placementID.eq(pa_placementID));
            placement_ActivitiesQuery = queryBuilder.build();
        } else {
            // Parameter 0 is the single eq condition added when the query was built.
            placement_ActivitiesQuery.setParameter(0, pa_placementID);
        }
        return placement_ActivitiesQuery.list();
    }

    /** Internal query to resolve the "placements" to-many relationship of Activity. */
    public synchronized List<PlacementActivity> _queryActivity_Placements(long pa_activityID) {
        if (activity_PlacementsQuery == null) {
            QueryBuilder<PlacementActivity> queryBuilder = queryBuilder();
            queryBuilder.where(Properties.Pa_activityID.eq(pa_activityID));
            activity_PlacementsQuery = queryBuilder.build();
        } else {
            activity_PlacementsQuery.setParameter(0, pa_activityID);
        }
        return activity_PlacementsQuery.list();
    }

    private String selectDeep;

    protected String getSelectDeep() {
        if (selectDeep == null) {
            // Columns are listed as link, then placement, then activity; loadCurrentDeep reads
            // them back at offsets in that same order.
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getPlacementDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getActivityDao().getAllColumns());
            builder.append(" FROM PLACEMENT_ACTIVITY T");
            // A LEFT JOIN keeps the link row even when its placement or activity row is missing;
            // the joined columns then come back null.
            builder.append(" LEFT JOIN PLACEMENT T0 ON T.'PA_PLACEMENT_ID'=T0.'_id'");
            builder.append(" LEFT JOIN ACTIVITY T1 ON T.'PA_ACTIVITY_ID'=T1.'_id'");
            // The trailing space lets callers append a WHERE clause directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected PlacementActivity loadCurrentDeep(Cursor cursor, boolean lock) {
        PlacementActivity entity = loadCurrent(cursor, 0, lock);
        // Placement columns start right after this table's own columns; with three columns here,
        // the first placement column is at offset 3.
        int offset = getAllColumns().length;

        Placement placement = loadCurrentOther(daoSession.getPlacementDao(), cursor, offset);
        // The null check is needed because setPlacement throws on null, and an absent joined row
        // yields null.
        if (placement != null) {
            entity.setPlacement(placement);
        }
        offset += daoSession.getPlacementDao().getAllColumns().length;

        Activity activity = loadCurrentOther(daoSession.getActivityDao(), cursor, offset);
        if (activity != null) {
            entity.setActivity(activity);
        }

        return entity;    
    }
    
    public PlacementActivity loadDeep(Long key) {
        // Requires a single-column primary key, since only one key value is bound below.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is passed as text through rawQuery's selection arguments.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true here because no identity-scope lock is held, unlike the batch loop in
            // loadAllDeepFromCursor.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new PlacementActivity objects. */
    public List<PlacementActivity> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<PlacementActivity> list = new ArrayList<PlacementActivity>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole cursor and sized for count entries,
            // so loadCurrentDeep is called with lock false inside the loop.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    protected List<PlacementActivity> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<PlacementActivity> queryDeep(String where, String... selectionArg) {
        // where is appended straight after the select text, so it must begin with WHERE or another
        // clause itself; the selectionArg values fill its ? placeholders.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
