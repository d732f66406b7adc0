/*
 * Defines one schema upgrade step for a given starting version.
 */
package com.brirotor.mkmbase.model.migration;

import android.database.sqlite.SQLiteDatabase;

public abstract class AbstractMigratorHelper {

    public abstract void onUpgrade(SQLiteDatabase db, int migrateVsntoVsn);

}
