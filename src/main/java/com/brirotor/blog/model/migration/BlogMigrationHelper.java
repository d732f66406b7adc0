/*
 * Runs per-version schema migrations for the blog database. onUpgrade is called once for each step
 * up from an old version and currently only logs that version, while execSQL runs a statement and
 * ignores only failures whose message mentions a duplicate column.
 */
package com.brirotor.blog.model.migration;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.brirotor.mkmbase.model.migration.AbstractMigratorHelper;

public class BlogMigrationHelper extends AbstractMigratorHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion) {
        Log.v(this.getClass().getSimpleName(), "migrating database from version " + oldVersion);
    }

    private void execSQL(SQLiteDatabase db, String sql) {
        try {   
            db.execSQL(sql);
        } catch (SQLiteException sqliExceptione) {
            // Every failure is logged first, including the duplicate-column ones that are then
            // ignored.
            Log.e("", sqliExceptione.getLocalizedMessage());

            // if exception is due to a duplicate column, ignore it since the column may already exist
            if (!sqliExceptione.getLocalizedMessage().toLowerCase().contains("duplicate column")) {
                throw sqliExceptione;
            }
        }
    }
}
