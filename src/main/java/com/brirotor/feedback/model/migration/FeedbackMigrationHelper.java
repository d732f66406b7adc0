/*
 * Runs one upgrade step per old schema version through onUpgrade, which at present only logs the
 * version it starts from. The private execSQL helper runs a single statement and tolerates only
 * SQLite errors whose message mentions a duplicate column, rethrowing every other error to the
 * caller.
 */
package com.brirotor.feedback.model.migration;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.brirotor.mkmbase.model.migration.AbstractMigratorHelper;

public class FeedbackMigrationHelper extends AbstractMigratorHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion) {
        Log.v(this.getClass().getSimpleName(), "migrating database from version " + oldVersion);
    }

    private void execSQL(SQLiteDatabase db, String sqlStatement) {
        try {
            db.execSQL(sqlStatement);
        } catch (SQLiteException e) {
            // Every SQLite error is logged, including the tolerated duplicate-column case, before
            // deciding whether to rethrow.
            Log.e("", e.getLocalizedMessage());
            // A column that already exists is not an error
            if (!e.getLocalizedMessage().toLowerCase().contains("duplicate column")) {
                throw e;
            }
        }
    }

}
