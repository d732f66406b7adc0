/*
 * Upgrades the database by running BaseMigrationHelper once for each version from the old one up
 * to, but not including, the new one, in ascending order.
 */
package com.brirotor.mkmbase.model.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brirotor.mkmbase.model.base.DaoMaster;

public class BaseUpdateHelper extends DaoMaster.OpenHelper {

    public BaseUpdateHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVsn, int newVsn) {
		// From 14 to 17 this runs steps 14, 15 and 16 in that order, so each step can rely on the
		// columns added before it.
		for (int i=oldVsn; i<newVsn; i++) {
			try {
				BaseMigrationHelper h = new BaseMigrationHelper();
				h.onUpgrade(db, i);
			} catch (Exception e) {
				Log.e("", "Could not migrate from schema from schema: " + oldVsn + " to " + newVsn);
				// Wraps any failure with the step that failed, stopping later steps.
				throw new RuntimeException("Could not migrate schema at step " + i, e);
			}
		}
	}
	
	
}
