/*
 * Runs the dashboard database's per-version migration step, called once for each version being
 * upgraded from; at present it only logs that starting version.
 */
package com.brirotor.dashboard.model.migration;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.brirotor.mkmbase.model.migration.AbstractMigratorHelper;

public class DashboardMigrationHelper extends AbstractMigratorHelper {

	
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion) {
    	
    	Log.v(getClass().getSimpleName(), "migrating database from version " + oldVersion);
    }

	/**
	 * Runs one statement and swallows a SQLiteException whose message contains "duplicate column",
	 * so re-adding an existing column passes; any other SQLite error is rethrown to the caller.
	 */
	private void execSQL(SQLiteDatabase db, String sql) {
		try {
            db.execSQL(sql);
        } catch (SQLiteException e) {
            Log.e("", e.getLocalizedMessage());
            // a column that already exists is not an error
            if (e.getLocalizedMessage().toLowerCase().contains("duplicate column")) {

            }
            else
            	throw e;
        }
	}
}
