package com.brirotor.timesheet.model.migration;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.brirotor.mkmbase.model.migration.AbstractMigratorHelper;

/**
 * Migrate the schema one version at a time.
 */
public class TimesheetMigrationHelper extends AbstractMigratorHelper {

    /**
     * Called once per step with the version that step starts from. It only logs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase _db, int schemaVersion) {
        Log.v(getClass().getSimpleName(), "migrating database from version " + schemaVersion);
    }

    /**
     * A "duplicate column" error is let through so that re-adding an existing column does not
     * abort the upgrade. Any other SQLite error is rethrown.
     */
    private void execSQL(SQLiteDatabase _db, String _statements) {
        try {
            _db.execSQL(_statements);

        } catch (android.database.sqlite.SQLiteException e) {

            Log.e("", e.getLocalizedMessage());

            // duplicate column names are okay, but other db errors should still fail the update
            if (!e.getLocalizedMessage().toLowerCase().contains("duplicate column")) {
                throw e;
            }
        }
    }

}
