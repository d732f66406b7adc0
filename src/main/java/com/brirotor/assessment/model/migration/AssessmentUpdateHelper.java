/*
 * Upgrades the database schema one version at a time by handing each intermediate version to
 * AssessmentMigrationHelper. For example, going from 20 to 23 runs steps 20, 21 and 22.
 */
package com.brirotor.assessment.model.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brirotor.assessment.model.base.DaoMaster;

/**
 * Convenience OpenHelper that ensures that we are up to date.
 */
public class AssessmentUpdateHelper extends DaoMaster.OpenHelper {

    public AssessmentUpdateHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Stops at newVersion minus one because each step migrates from version i to i plus one.
        for (int i = oldVersion; i < newVersion; i++) {
            try {
                new AssessmentMigrationHelper().onUpgrade(db, i);
            } catch (Exception e) {
                // Wraps any failure in a RuntimeException so the upgrade aborts instead of leaving
                // a partly migrated schema unnoticed. The log names the overall range, not the
                // failing step.
                Log.e("", "Could not migrate from schema from schema: " + oldVersion + " to " + newVersion);
                throw new RuntimeException(e);
            }
        }
    }

}
