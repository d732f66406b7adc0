/*
 * Opens the dashboard database through the generated DaoMaster and upgrades it one version at a
 * time through DashboardMigrationHelper, leaving downgrades to the base helper.
 */
package com.brirotor.dashboard.model.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brirotor.dashboard.model.base.DaoMaster;

public class DashboardUpdateHelper extends DaoMaster.OpenHelper {

    public DashboardUpdateHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
        	// Steps from oldVersion up to newVersion minus one, e.g. going from 1 to 3 calls the
        	// migration with 1 then 2; equal versions make no calls.
        	for (int v = oldVersion; v < newVersion; v++) {
        		new DashboardMigrationHelper().onUpgrade(db, v);
        	}
        } 
        catch (Exception e) {
        	// The exception is logged and rethrown, so the upgrade is rolled back and the
        	// database stays at oldVersion.
        	Log.e("", "Could not migrate from schema from schema: " + oldVersion + " to " + newVersion);
        	// Wrapping in a RuntimeException lets checked exceptions leave onUpgrade, whose
        	// signature declares none.
        	throw new RuntimeException(e);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onDowngrade(db, oldVersion, newVersion);
    }
}
