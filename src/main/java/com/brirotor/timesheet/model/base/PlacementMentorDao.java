/*
 * Maps PlacementMentor link rows, each pairing a placement id with a mentor id, to and from the
 * PLACEMENT_MENTOR SQLite table on top of greenDAO's AbstractDao. Column positions 0 to 2 in
 * Properties are the same positions that createTable declares and that bindValues, readKey and
 * readEntity read and write, so all of them must change together. Two lazily built, synchronized
 * queries list the links for one placement or one mentor. The deep methods build one SELECT that
 * left-joins PLACEMENT and MENTOR, so each cursor row fills the link and both related entities in
 * one pass. Those deep methods read daoSession, so they need the two-argument constructor.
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
 * DAO for table PLACEMENT_MENTOR.
*/
public class PlacementMentorDao extends AbstractDao<PlacementMentor, Long> {

    public static final String TABLENAME = "PLACEMENT_MENTOR";

    /**
     * Properties of entity PlacementMentor.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Position 0 maps to column _id; every position here must equal that column's place in
         * CREATE TABLE and the cursor offset used when reading.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Pm_placementID = new Property(1, long.class, "pm_placementID", false, "PM_PLACEMENT_ID");
        public final static Property Pm_mentorID = new Property(2, long.class, "pm_mentorID", false, "PM_MENTOR_ID");
    }

    /**
     * Built on the first call of _queryMentor_Placements and then reused, with only parameter 0
     * rebound; the synchronized methods keep two threads from rebinding it at once.
     */
    private Query<PlacementMentor> mentor_PlacementsQuery;
    private Query<PlacementMentor> placement_MentorsQuery;
    /**
     * Deep SELECT prefix, built once per DAO instance because the column lists it is made from do
     * not change.
     */
    private String selectDeep;
    /**
     * Set only by the two-argument constructor; attachEntity, getSelectDeep and loadCurrentDeep
     * all read it.
     */
    private DaoSession daoSession;

    public PlacementMentorDao(DaoConfig config) {
        super(config);
    }
    
    public PlacementMentorDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // An INTEGER PRIMARY KEY column is SQLite's rowid alias, so inserting with a null id makes
        // SQLite assign one, which updateKeyAfterInsert then copies into the entity.
        db.execSQL("CREATE TABLE " + constraint + "'PLACEMENT_MENTOR' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'PM_PLACEMENT_ID' INTEGER NOT NULL ," + // 1: pm_placementID
                "'PM_MENTOR_ID' INTEGER NOT NULL );"); // 2: pm_mentorID
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PLACEMENT_MENTOR'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PlacementMentor entity) {
        // Clearing first makes a null id leave parameter 1 as NULL, instead of keeping the value
        // bound for the previous entity that used this statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getPm_placementID());
        stmt.bindLong(3, entity.getPm_mentorID());
    }

    @Override
    protected void attachEntity(PlacementMentor entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets reading start in the middle of a row, as loadCurrentDeep does when it
        // reads the joined columns.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PlacementMentor readEntity(Cursor cursor, int offset) {
        PlacementMentor entity = new PlacementMentor( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // pm_placementID
            cursor.getLong(offset + 2) // pm_mentorID
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PlacementMentor entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPm_placementID(cursor.getLong(offset + 1));
        entity.setPm_mentorID(cursor.getLong(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PlacementMentor entity, long rowId) {
        // Copies the row id returned by the insert into the entity, so later update or delete
        // calls can find the row by its key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PlacementMentor entity) {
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
    
    /** Internal query to resolve the "placement_Mentors" to-many relationship of Placement. */
    public synchronized List<PlacementMentor> _queryPlacement_Mentors(long pm_placementID) {
        // For example, a first call with 5 builds the query with 5 bound; a later call with 7
        // rebinds parameter 0 to 7 and runs the same Query.
        if (placement_MentorsQuery == null) {
            QueryBuilder<PlacementMentor> queryBuilder = queryBuilder();
            queryBuilder.where(Properties.Pm_placementID.eq(pm_placementID));
            placement_MentorsQuery = queryBuilder.build();
        } else {
            placement_MentorsQuery.setParameter(0, pm_placementID);
        }
        return placement_MentorsQuery.list();
    }

    /** Internal query to resolve the "mentor_Placements" to-many relationship of Mentor. */
    public synchronized List<PlacementMentor> _queryMentor_Placements(long pm_mentorID) {
        if (mentor_PlacementsQuery == null) {
            QueryBuilder<PlacementMentor> queryBuilder = queryBuilder();
            queryBuilder.where(Properties.Pm_mentorID.eq(pm_mentorID));
            mentor_PlacementsQuery = queryBuilder.build();
        } else {
            mentor_PlacementsQuery.setParameter(0, pm_mentorID);
        }
        return mentor_PlacementsQuery.list();
    }
/**
 * Produces "SELECT T.cols,T0.placement cols,T1.mentor cols FROM ..." with a trailing space so
 * WHERE can be appended directly; with LEFT JOIN a link row still comes back when its placement or
 * mentor row is missing, with those columns NULL.
 */
protected String getSelectDeep() {
    if (selectDeep == null) {
        StringBuilder builder = new StringBuilder("SELECT ");
        SqlUtils.appendColumns(builder, "T", getAllColumns());
        builder.append(',');
        SqlUtils.appendColumns(builder, "T0", daoSession.getPlacementDao().getAllColumns());
        builder.append(',');
        SqlUtils.appendColumns(builder, "T1", daoSession.getMentorDao().getAllColumns());
        builder.append(" FROM PLACEMENT_MENTOR T");
        builder.append(" LEFT JOIN PLACEMENT T0 ON T.'PM_PLACEMENT_ID'=T0.'_id'");
        builder.append(" LEFT JOIN MENTOR T1 ON T.'PM_MENTOR_ID'=T1.'_id'");
        builder.append(' ');
        selectDeep = builder.toString();
    }
    return selectDeep;
}
    
protected PlacementMentor loadCurrentDeep(Cursor cursor, boolean lock) {
    // Columns arrive in the order link, placement, mentor. With 3 link columns, placement columns
    // start at index 3, and if placement has P columns, mentor columns start at 3+P.
    PlacementMentor entity = loadCurrent(cursor, 0, lock);
    int offset = getAllColumns().length;

    Placement placement = loadCurrentOther(daoSession.getPlacementDao(), cursor, offset);
     // Null when the left join found no placement row; the link's placement relation is then left
     // unchanged.
     if(placement != null) {
        entity.setPlacement(placement);
    }
    offset += daoSession.getPlacementDao().getAllColumns().length;

    Mentor mentor = loadCurrentOther(daoSession.getMentorDao(), cursor, offset);
     if(mentor != null) {
        entity.setMentor(mentor);
    }

    return entity;    
}
public PlacementMentor loadDeep(Long key) {
    assertSinglePk();
    if (key == null) {
        return null;
    }

    StringBuilder builder = new StringBuilder(getSelectDeep());
    builder.append("WHERE ");
    // Appends the primary-key equality with a ? placeholder, which the key bound as a string
    // fills.
    SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
    String sql = builder.toString();
    
    String[] keyArray = new String[] { key.toString() };
    Cursor cursor = db.rawQuery(sql, keyArray);
    
    try {
        // No row gives null; more than one row throws, because a primary-key lookup must match at
        // most one row.
        boolean available = cursor.moveToFirst();
        if (!available) {
            return null;
        } else if (!cursor.isLast()) {
            throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
        }
        // Passes true because no identity-scope lock is held here, whereas loadAllDeepFromCursor
        // locks once for the whole batch and passes false.
        return loadCurrentDeep(cursor, true);
    } finally {
        cursor.close();
    }
}
    
/** Reads all available rows from the given cursor and returns a list of new PlacementMentor objects. */
public List<PlacementMentor> loadAllDeepFromCursor(Cursor cursor) {
    int count = cursor.getCount();
    List<PlacementMentor> list = new ArrayList<PlacementMentor>(count);
    
    if (cursor.moveToFirst()) {
        // Locks the identity scope once for all rows and reserves room for count entries; the
        // finally block unlocks it even if reading a row throws.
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

/**
 * Closes the cursor whether reading succeeds or throws.
 */
protected List<PlacementMentor> loadDeepAllAndCloseCursor(Cursor cursor) {
    try {
        return loadAllDeepFromCursor(cursor);
    } finally {
        cursor.close();
    }
}
    

/** A raw-style query where you can pass any WHERE clause and arguments. */
public List<PlacementMentor> queryDeep(String where, String... selectionArg) {
    // The where text is appended as given after the prefix, which ends in a space, so it must
    // begin with WHERE and refer to link columns through alias T; selectionArg fills its ?
    // placeholders in order.
    Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
    return loadDeepAllAndCloseCursor(cursor);
}
 
}
