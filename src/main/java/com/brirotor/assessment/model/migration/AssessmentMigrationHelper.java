/*
 * Applies a single step of the assessment database schema upgrade. Given the version being left,
 * it adds the columns or tables that the next version introduced. AssessmentUpdateHelper calls it
 * once for each version between the old and new schema, so the steps run in ascending order.
 * Versions with no case make no change. Column additions go through execSQL, so re-adding a column
 * that already exists is tolerated. Table creation goes through the generated DAO createTable
 * methods.
 */
package com.brirotor.assessment.model.migration;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.brirotor.assessment.model.base.DateTimeEntryDao;
import com.brirotor.assessment.model.base.EmailEntryDao;
import com.brirotor.assessment.model.base.EmailInviteDao;
import com.brirotor.assessment.model.base.GradeOptionDao;
import com.brirotor.assessment.model.base.GradeVODao;
import com.brirotor.assessment.model.base.GroupOptionDao;
import com.brirotor.assessment.model.base.GroupVODao;
import com.brirotor.assessment.model.base.PlacementItemDao;
import com.brirotor.mkmbase.model.migration.AbstractMigratorHelper;

public class AssessmentMigrationHelper extends AbstractMigratorHelper {

    /**
     * Runs only the step keyed by oldVersion. Migrating across several versions depends on the
     * caller invoking this once per intermediate version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion) {
        // Logs every step, including versions that fall through to default, so the log shows each
        // version the upgrade passed through.
        Log.v(getClass().getSimpleName(), "migrating database from version " + oldVersion);

        // Each case applies the change that leads out of that version. For example, oldVersion 4
        // adds DELAYED_RESPONSE on the way to version 5. The break after each case keeps a call to
        // one step.
        switch (oldVersion) {
            case 4:
                execSQL(db, "ALTER TABLE 'ASSESSMENT' ADD 'DELAYED_RESPONSE' BOOLEAN");
                break;
            case 6:
                execSQL(db, "ALTER TABLE 'ASSESSMENT_ITEM' ADD 'HIDDEN' BOOLEAN");
                break;
            case 8:
                execSQL(db, "ALTER TABLE 'TEXT_ENTRY' ADD 'RENDER_TYPE' VARCHAR(50)");
                break;
            case 10:
                execSQL(db, "ALTER TABLE 'INTERACTION_RESPONSE' ADD 'IR_GROUP_ID' LONG");
                execSQL(db, "ALTER TABLE 'INTERACTION_RESPONSE' ADD 'IR_PLACEMENT_ID' LONG");
                execSQL(db, "ALTER TABLE 'INTERACTION_RESPONSE' ADD 'IR_EMAIL_ENTRY_ID' LONG");
                execSQL(db, "ALTER TABLE 'INTERACTION_RESPONSE' ADD 'IR_DATE_TIME_ENTRY_ID' LONG");
                break;
            // These tables must exist before the later steps run: case 17 alters GROUP_VO,
            // PLACEMENT_ITEM, DATE_TIME_ENTRY and EMAIL_ENTRY, case 25 alters GROUP_OPTION and
            // case 27 alters EMAIL_INVITE. The caller's ascending loop guarantees that order. The
            // true flag asks for creation only if the table is absent, as in greenDAO-generated
            // createTable.
            case 14:
                // create the new tables that were added...
                GroupVODao.createTable(db, true);
                PlacementItemDao.createTable(db, true);
                EmailEntryDao.createTable(db, true);
                DateTimeEntryDao.createTable(db, true);
                GroupOptionDao.createTable(db, true);
                EmailInviteDao.createTable(db, true);
                break;
            // Adds the same SECONDARY_ID column to many interaction tables, including the ones
            // created by case 14.
            case 17:
                execSQL(db, "ALTER TABLE 'MULTI_CHOICE' ADD 'RENDER_TYPE' VARCHAR(50)");
                execSQL(db, "ALTER TABLE 'MULTI_CHOICE' ADD 'SECONDARY_ID' VARCHAR(50)");
                execSQL(db, "ALTER TABLE 'FILE_BLOCK' ADD 'SECONDARY_ID' VARCHAR(50)");
                execSQL(db, "ALTER TABLE 'FILE_UPLOAD' ADD 'SECONDARY_ID' VARCHAR(50)");
                execSQL(db, "ALTER TABLE 'GROUP_VO' ADD 'SECONDARY_ID' VARCHAR(50)");
                execSQL(db, "ALTER TABLE 'PLACEMENT_ITEM' ADD 'SECONDARY_ID' VARCHAR(50)");
                execSQL(db, "ALTER TABLE 'IMAGE' ADD 'SECONDARY_ID' VARCHAR(50)");
                execSQL(db, "ALTER TABLE 'LIKERT' ADD 'SECONDARY_ID' VARCHAR(50)");
                execSQL(db, "ALTER TABLE 'TEXT' ADD 'SECONDARY_ID' VARCHAR(50)");
                execSQL(db, "ALTER TABLE 'DATE_TIME_ENTRY' ADD 'SECONDARY_ID' VARCHAR(50)");
                execSQL(db, "ALTER TABLE 'EMAIL_ENTRY' ADD 'SECONDARY_ID' VARCHAR(50)");
                execSQL(db, "ALTER TABLE 'TEXT_ENTRY' ADD 'SECONDARY_ID' VARCHAR(50)");
                break;
            case 18:
                execSQL(db, "ALTER TABLE 'FILE_UPLOAD' ADD 'RENDER_TYPE' VARCHAR(50)");
                break;
            case 19:
                execSQL(db, "ALTER TABLE 'ASSESSMENT' ADD 'IS_EMAIL_INVITE' BOOLEAN");
                execSQL(db, "ALTER TABLE 'ASSESSMENT' ADD 'MIN_EMAIL_INVITES' INTEGER");
                break;
            case 20:
                execSQL(db, "ALTER TABLE 'ASSESSMENT' ADD 'PLACEMENT_NAME' VARCHAR");
                execSQL(db, "ALTER TABLE 'ASSESSMENT' ADD 'LOCATION_NAME' VARCHAR");
                break;
            // Creates the grade tables first. The same step then adds IR_GRADE_ID to
            // INTERACTION_RESPONSE.
            case 22:
                GradeVODao.createTable(db, true);
                GradeOptionDao.createTable(db, true);
                execSQL(db, "ALTER TABLE 'MULTI_CHOICE' ADD 'DEFAULT_IDENTIFIER' VARCHAR(50)");
                execSQL(db, "ALTER TABLE 'TEXT_ENTRY' ADD 'DEFAULT_VALUE' VARCHAR(50)");
                execSQL(db, "ALTER TABLE 'DATE_TIME_ENTRY' ADD 'ALLOWED_DATE_VALUE' VARCHAR(50)");
                execSQL(db, "ALTER TABLE 'FILE_UPLOAD' ADD 'USING_SIGN_OFF_DATE_TIME' BOOLEAN");
                execSQL(db, "ALTER TABLE 'FILE_UPLOAD' ADD 'FU_SIGN_OFF_DATE_TIME_ID' LONG");
                execSQL(db, "ALTER TABLE 'INTERACTION_RESPONSE' ADD 'IR_GRADE_ID' LONG");
                break;
            case 23:
                execSQL(db, "ALTER TABLE 'ASSESSMENT_ITEM' ADD 'MANDATORY' BOOLEAN");
                execSQL(db, "ALTER TABLE 'ASSESSMENT' ADD 'IS_EMAIL_FOR_LATER' BOOLEAN");
                break;
            case 24:
                execSQL(db, "ALTER TABLE 'EMAIL_ENTRY' ADD 'DEFAULT_VALUE' VARCHAR(100)");
                break;
            case 25:
                execSQL(db, "ALTER TABLE 'GROUP_OPTION' ADD 'START_DATE' DATE");
                execSQL(db, "ALTER TABLE 'GROUP_OPTION' ADD 'END_DATE' DATE");
                break;
            case 26:
                execSQL(db, "ALTER TABLE 'ASSESSMENT' ADD 'TRANSLATION_TEXT' TEXT");
                break;
            case 27:
                execSQL(db, "ALTER TABLE 'EMAIL_INVITE' ADD 'EI_ASSESSOR_ROLE_ID1' TEXT");
                execSQL(db, "ALTER TABLE 'EMAIL_INVITE' ADD 'EI_ASSESSOR_ROLE_NAME1' TEXT");
                execSQL(db, "ALTER TABLE 'EMAIL_INVITE' ADD 'EI_ASSESSOR_ROLE_ID2' TEXT");
                execSQL(db, "ALTER TABLE 'EMAIL_INVITE' ADD 'EI_ASSESSOR_ROLE_NAME2' TEXT");
                break;
            // Covers versions with no schema change, such as 5 or 21, so the caller's loop can
            // pass through them harmlessly.
            default:
                break;
        }
    }

    /**
     * Execute a query, ignoring duplicate column error
     */
    private void execSQL(SQLiteDatabase db, String query) {
        // Lets a repeated ALTER TABLE ADD succeed quietly when the column is already present,
        // which keeps a step rerunnable. Any other SQLite error still propagates to the caller.
        try {
            db.execSQL(query);
        } catch (SQLiteException se) {
            // Logs every failure, including the duplicate-column ones that are then ignored.
            Log.e("", se.getLocalizedMessage());
            // The match is on the lowercased message text, so only errors whose message contains
            // "duplicate column" are swallowed.
            if (!se.getLocalizedMessage().toLowerCase().contains("duplicate column"))
                throw se;
        }
    }
}
