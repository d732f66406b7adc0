package com.brirotor.timesheet.model.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brirotor.timesheet.model.base.DaoMaster;

/**
 * Open helper that steps the schema through each migration on upgrade.
 */
public class TimesheetUpdateHelper extends DaoMaster.OpenHelper {

    public TimesheetUpdateHelper(Context _context, String _name, SQLiteDatabase.CursorFactory _factory) {
        super(_context, _name, _factory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {

        // Steps run from oldVersion up to newVersion - 1, e.g. 1 to 3 runs steps 1 and 2. An
        // exception stops the remaining steps and is rethrown, so the upgrade is rolled back.
        try {

            // Step upgrades
            for (int i = oldVersion; i < newVersion; i++) {
                new TimesheetMigrationHelper().onUpgrade(_db, i);
            }

        } catch (Exception e) {
            Log.e("", "Could not migrate from schema from schema: " + oldVersion + " to " + newVersion);
            throw new RuntimeException(e);
        }
    }

}
