/*
 * Applies a single upgrade step to an existing SQLite database, where step n moves the tables from
 * version n to n+1. Each step adds the columns or creates the tables that the generated model
 * expects. Column additions go through execSQL, which tolerates a column that already exists. As a
 * result, repeating a step leaves the schema as it was instead of failing.
 */
package com.brirotor.mkmbase.model.migration;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.brirotor.mkmbase.model.base.AppEventDao;
import com.brirotor.mkmbase.model.base.CategoryItemSummaryDao;
import com.brirotor.mkmbase.utils.Utils;

public class BaseMigrationHelper extends AbstractMigratorHelper {

    /**
     * Keychain key that records that the step-14 backfill has already run.
     */
    private static final String DEFAULTS_BOOL_1 = "defaultsBool1";

    @Override
	public void onUpgrade(SQLiteDatabase db, int migrateVsntoVsn) {
        Log.v(getClass().getSimpleName(), "migrating database from version " + migrateVsntoVsn);
        // There is no default branch, so step numbers without a case, such as 0 or 17, change
        // nothing.
        switch (migrateVsntoVsn) {
            // Steps 1–4 share one block. Starting from version 1 it runs four times, and the
            // repeats end harmlessly through duplicate-column handling and createTable's
            // if-not-exists flag.
            case 1:
            case 2:
            case 3:
            case 4:
                execSQL(db, "ALTER TABLE 'ITEM_SUMMARY' ADD 'HIDDEN' BOOLEAN");
                execSQL(db, "ALTER TABLE 'MAILBOX' ADD 'CATEGORY_PARENT_ID' INTEGER");
                // Passing true makes greenDAO issue CREATE TABLE IF NOT EXISTS.
                CategoryItemSummaryDao.createTable(db, true);
            break;
            case 5:
                execSQL(db, "ALTER TABLE 'ITEM_SUMMARY' ADD 'DEADLINE' DATE");
            break;
            case 6:
            case 7:
            break;
            case 8:
                AppEventDao.createTable(db, true);
            break;
            case 9:
                execSQL(db, "ALTER TABLE 'ITEM_SUMMARY' ADD 'MARKED_FOR_DELETION' BOOLEAN");
            break;
            case 10:
                execSQL(db, "ALTER TABLE 'APP_EVENT' ADD 'IS_ERROR' BOOLEAN");
                execSQL(db, "ALTER TABLE 'APP_EVENT' ADD 'ORIGIN' INTEGER");
            break;
            case 11:
                execSQL(db, "ALTER TABLE 'ITEM_SUMMARY' ADD 'ORDINAL' INTEGER");
                execSQL(db, "ALTER TABLE 'ITEM_SUMMARY' ADD 'DEADLINE_ACTION' VARCHAR(50)");
                execSQL(db, "ALTER TABLE 'ITEM_SUMMARY' ADD 'RESENT_AT' DATE");
            break;
            case 12:
                execSQL(db, "ALTER TABLE 'USER' ADD 'ADMIN_UNIQUE_ID' VARCHAR(100)");
                execSQL(db, "ALTER TABLE 'USER' ADD 'SORT_NAME' VARCHAR(100)");
            break;
            case 13:
                // DEFAULT 1 gives rows that already exist a true value when the column is added.
                execSQL(db, "ALTER TABLE 'ITEM_SUMMARY' ADD 'ALLOW_DRAFT' BOOLEAN DEFAULT 1");
                execSQL(db, "ALTER TABLE 'ITEM_SUMMARY' ADD 'EMAIL_FOR_LATER' BOOLEAN DEFAULT 1");
                execSQL(db, "ALTER TABLE 'ITEM_SUMMARY' ADD 'COMPLETE' BOOLEAN DEFAULT 1");
                execSQL(db, "ALTER TABLE 'ITEM_SUMMARY' ADD 'ABANDON' BOOLEAN DEFAULT 1");
            break;
            case 14:
                // The flag stops this full-table UPDATE from running again on later upgrades. It
                // is saved only when execSQL returns true; failures other than duplicate columns
                // throw before reaching it.
                if (!"YES".equals(Utils.retrieveFromKeychain(DEFAULTS_BOOL_1))) {
                    if (execSQL(db, "UPDATE 'ITEM_SUMMARY' SET ALLOW_DRAFT=1, EMAIL_FOR_LATER=1, COMPLETE=1, ABANDON=1")) {
                        Utils.saveToKeychain(DEFAULTS_BOOL_1, "YES");
                    }
                }
            break;
            case 15:
                execSQL(db, "ALTER TABLE 'ITEM_SUMMARY' ADD 'LANGUAGES' TEXT");
                execSQL(db, "ALTER TABLE 'ITEM_SUMMARY' ADD 'TRANSLATION_TEXT' TEXT");
            break;
            case 16:
                execSQL(db, "ALTER TABLE 'ITEM_SUMMARY' ADD 'ASSESSOR_ROLES' TEXT");
            break;
        }
    }

    /**
     * Returns true when the statement ran and false when SQLite reports a duplicate column. Any
     * other SQLiteException is rethrown, so BaseUpdateHelper stops the upgrade.
     */
    private boolean execSQL(SQLiteDatabase db, String statement) {
        try {
            db.execSQL(statement);
            return true;
        } catch (SQLiteException ex) {
            Log.e("", ex.getLocalizedMessage());
            if (ex.getLocalizedMessage().toLowerCase().contains("duplicate column")) {
                // column already exists, nothing to do
                return false;
            } else {
                throw ex;
            }
        }
    }
}
