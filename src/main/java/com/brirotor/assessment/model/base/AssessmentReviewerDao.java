/*
 * Maps AssessmentReviewer rows to objects for the greenDAO base class, linking an assessment and a
 * reviewer through two non-null id columns. The base class drives it: bindValues fills insert and
 * update statements, readKey and both readEntity forms read a cursor row from a column offset, and
 * updateKeyAfterInsert copies the SQLite row id back into the entity. Each synchronized query
 * method builds its query once and afterwards only rebinds the first parameter. Deep loading uses
 * one cached SELECT that left-joins ASSESSMENT and REVIEWER and splits each joined row into three
 * entities by column counts; it needs the DaoSession passed to the two-argument constructor.
 */
package com.brirotor.assessment.model.base;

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
 * DAO for table "ASSESSMENT_REVIEWER".
*/
public class AssessmentReviewerDao extends AbstractDao<AssessmentReviewer, Long> {

    public static final String TABLENAME = "ASSESSMENT_REVIEWER";

    /**
     * Properties of entity AssessmentReviewer.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 matches cursor offset 0 and bind index 1; the primary-key flag marks _id as
         * the key, and its Long type lets it be null so SQLite can assign the row id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AssessmentId = new Property(1, long.class, "assessmentId", false, "ASSESSMENT_ID");
        public final static Property ReviewerId = new Property(2, long.class, "reviewerId", false, "REVIEWER_ID");
    }

    /**
     * Built on the first call of its query method and reused after that; the synchronized methods
     * keep two threads from building or rebinding it at once.
     */
    private Query<AssessmentReviewer> assessment_ReviewersQuery;
    private Query<AssessmentReviewer> reviewer_AssessmentsQuery;
    /**
     * Deep SELECT text, built once by getSelectDeep and reused for every deep query.
     */
    private String selectDeep;

    /**
     * Stays null with the one-argument constructor, and attachEntity, getSelectDeep and
     * loadCurrentDeep all read it.
     */
    private DaoSession daoSession;

    public AssessmentReviewerDao(DaoConfig config) {
        super(config);
    }
    
    public AssessmentReviewerDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement begins "CREATE TABLE IF NOT EXISTS
        // 'ASSESSMENT_REVIEWER'".
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'ASSESSMENT_REVIEWER' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'ASSESSMENT_ID' INTEGER NOT NULL ," + // 1: assessmentId
                "'REVIEWER_ID' INTEGER NOT NULL );"); // 2: reviewerId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ASSESSMENT_REVIEWER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, AssessmentReviewer entity) {
        // The statement is reused, so old values are cleared first; with a null id index 1 stays
        // unbound (SQL NULL) and the INTEGER PRIMARY KEY column gets a new row id.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bind indexes are one-based, one more than the Property ordinals.
        stmt.bindLong(2, entity.getAssessmentId());
        stmt.bindLong(3, entity.getReviewerId());
    }

    /** @inheritdoc */
    @Override
    protected void attachEntity(AssessmentReviewer entity) {
        super.attachEntity(entity);
        // Gives the entity its session so its lazy relation getters and its update, delete and
        // refresh shortcuts work.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column at the given offset; deep loading passes offset 0 for this
        // table's own columns.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public AssessmentReviewer readEntity(Cursor cursor, int offset) {
        AssessmentReviewer entity = new AssessmentReviewer( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // assessmentId
            cursor.getLong(offset + 2) // reviewerId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AssessmentReviewer entity, int offset) {
        // Refills an existing entity in place, unlike the form above that builds a new one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAssessmentId(cursor.getLong(offset + 1));
        entity.setReviewerId(cursor.getLong(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(AssessmentReviewer entity, long rowId) {
        // The insert's row id becomes the entity id, so an entity inserted with a null id then
        // carries the generated key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(AssessmentReviewer entity) {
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
        return true;
    }
    
    /** Internal query to resolve the "assessment_Reviewers" to-many relationship of Assessment. */
    public synchronized List<AssessmentReviewer> _queryAssessment_Reviewers(long assessmentId) {
        // The first call embeds assessmentId as parameter 0; later calls only rebind it, e.g. a
        // call with 5 then one with 7 run the same query with 7.
        if (assessment_ReviewersQuery == null) {
            QueryBuilder<AssessmentReviewer> queryBuilder = queryBuilder();
            queryBuilder.where(Properties.AssessmentId.eq(assessmentId));
            assessment_ReviewersQuery = queryBuilder.build();
        } else {
            assessment_ReviewersQuery.setParameter(0, assessmentId);
        }
        return assessment_ReviewersQuery.list();
    }

    /** Internal query to resolve the "reviewer_Assessments" to-many relationship of Reviewer. */
    public synchronized List<AssessmentReviewer> _queryReviewer_Assessments(long reviewerId) {
        // Same build-once, rebind-later pattern, keyed on the reviewer id.
        if (reviewer_AssessmentsQuery == null) {
            QueryBuilder<AssessmentReviewer> queryBuilder = queryBuilder();
            queryBuilder.where(Properties.ReviewerId.eq(reviewerId));
            reviewer_AssessmentsQuery = queryBuilder.build();
        } else {
            reviewer_AssessmentsQuery.setParameter(0, reviewerId);
        }
        return reviewer_AssessmentsQuery.list();
    }

    /** Properties for "deep" loading and usage in queries. Makes most sense with {@link #queryDeep(String, String[])}.*/
    protected String getSelectDeep() {
        // Columns come in the order T, then T0, then T1, which loadCurrentDeep's offsets depend
        // on; LEFT JOIN keeps link rows whose assessment or reviewer is missing, and the trailing
        // space lets callers append a clause directly.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getAssessmentDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getReviewerDao().getAllColumns());
            builder.append(" FROM ASSESSMENT_REVIEWER T");
            builder.append(" LEFT JOIN ASSESSMENT T0 ON T.'ASSESSMENT_ID'=T0.'_id'");
            builder.append(" LEFT JOIN REVIEWER T1 ON T.'REVIEWER_ID'=T1.'_id'");
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    /** Internal use only. */
    protected AssessmentReviewer loadCurrentDeep(Cursor cursor, boolean lock) {
        // Offsets follow the SELECT order: with three own columns the assessment columns start at
        // 3, and the reviewer columns at 3 plus the assessment column count.
        AssessmentReviewer entity = loadCurrent(cursor, 0, lock);
        int offset = getAllColumns().length;

        Assessment assessment = loadCurrentOther(daoSession.getAssessmentDao(), cursor, offset);
         // A relation is set only when a joined object was read; a null result leaves it as it
         // was.
         if(assessment != null) {
            entity.setAssessment(assessment);
        }
        offset += daoSession.getAssessmentDao().getAllColumns().length;

        Reviewer reviewer = loadCurrentOther(daoSession.getReviewerDao(), cursor, offset);
         if(reviewer != null) {
            entity.setReviewer(reviewer);
        }

        return entity;    
    }

    public AssessmentReviewer loadDeep(Long key) {
        // assertSinglePk rejects entities without exactly one key column; the key is bound as a
        // string to the WHERE placeholder.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null, more than one row throws with the count, and exactly one row is
            // loaded with lock true.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed on every path, including the exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new AssessmentReviewer objects. */ 
    public List<AssessmentReviewer> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<AssessmentReviewer> list = new ArrayList<AssessmentReviewer>(count);
        
        // An empty cursor returns an empty list without touching the identity scope.
        if (cursor.moveToFirst()) {
            // The scope is locked once for the whole batch and sized for count entries, so rows
            // load with lock false; the finally unlocks even if a row fails.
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
     * Closes the cursor even when loading throws.
     */
    protected List<AssessmentReviewer> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<AssessmentReviewer> queryDeep(String where, String... selectionArg) {
        // where is appended verbatim after the deep SELECT, so it must start with its own keyword
        // such as WHERE and name columns through T, T0 or T1; selectionArg fills its ?
        // placeholders.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
