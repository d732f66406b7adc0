/*
 * Builds database files as an earlier schema version left them, by creating the current tables,
 * dropping the columns later versions added and stamping the old version number. It then opens
 * each file through its module's update helper. The helper's first getWritableDatabase sees the
 * lower stored version and runs its upgrade steps, and the test checks the version reached and
 * that old rows and re-added columns work.
 */
package com.brirotor.mkmbase.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brirotor.assessment.model.base.EmailInvite;
import com.brirotor.assessment.model.migration.AssessmentUpdateHelper;
import com.brirotor.blog.model.migration.BlogUpdateHelper;
import com.brirotor.dashboard.model.migration.DashboardUpdateHelper;
import com.brirotor.feedback.model.migration.FeedbackUpdateHelper;
import com.brirotor.mkmbase.model.base.DaoMaster;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.model.migration.BaseUpdateHelper;
import com.brirotor.timesheet.model.migration.TimesheetUpdateHelper;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Databases left by an older app version are brought up to the current schema, rows kept. */
@RunWith(RobolectricTestRunner.class)
public class ModelUpgradeTest {

    /**
     * Robolectric's application, so getDatabasePath here and the helpers resolve the same file
     * name to the same path.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Writes a database file at the given version, as an older app version left it. */
    private void oldDatabase(String name, int version, Consumer<SQLiteDatabase> tables) {
        // Opens the file without any SQLiteOpenHelper, so no onCreate or onUpgrade runs while the
        // old layout is written.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name), null);
        tables.accept(db);
        // Stored as SQLite's user_version, which the helper compares with its own version when it
        // first opens the file; a lower value sends it to onUpgrade.
        db.setVersion(version);
        db.close();
    }

    @Test
    public void baseUpdateHelperAddsTheColumnsOfVersions16And17() {
        // Version 15 with three ITEM_SUMMARY columns removed; the helper has to add them back to
        // reach SCHEMA_VERSION.
        oldDatabase("base.db", 15, db -> {
            DaoMaster.createAllTables(db, false);
            for (String column : new String[] {"ASSESSOR_ROLES", "TRANSLATION_TEXT", "LANGUAGES"})
                db.execSQL("ALTER TABLE ITEM_SUMMARY DROP COLUMN " + column);
            // A row from before the upgrade, setting only ITEM_ID so it fits the reduced table;
            // the final count expects it to survive.
            db.execSQL("INSERT INTO ITEM_SUMMARY (ITEM_ID) VALUES ('old')");
        });

        SQLiteDatabase db = new BaseUpdateHelper(context, "base.db", null).getWritableDatabase();
        assertEquals(DaoMaster.SCHEMA_VERSION, db.getVersion());
        // A DAO insert writes every column of the current entity, so it fails if the upgrade left
        // any of them out.
        com.brirotor.mkmbase.model.base.DaoSession session = new DaoMaster(db).newSession();
        ItemSummary summary = new ItemSummary();
        summary.setLanguages("[\"fr\"]");
        summary.setAssessorRoles("[]");
        session.getItemSummaryDao().insert(summary);

        // A second session, so the row is read from the table rather than the first session's
        // cache; the id is the one the insert set on summary.
        ItemSummary loaded = new DaoMaster(db).newSession().getItemSummaryDao().load(summary.getId());
        assertEquals("[\"fr\"]", loaded.getLanguages());
        assertEquals("[]", loaded.getAssessorRoles());
        // Two rows: the one written at version 15 plus the one just inserted.
        assertEquals(2, session.getItemSummaryDao().count());
    }

    @Test
    public void assessmentUpdateHelperAddsTheColumnsOfVersions27And28() {
        // Version 26 with TRANSLATION_TEXT dropped from ASSESSMENT and the four EI_ASSESSOR_ROLE_
        // columns dropped from EMAIL_INVITE.
        oldDatabase("assessment.db", 26, db -> {
            com.brirotor.assessment.model.base.DaoMaster.createAllTables(db, false);
            db.execSQL("ALTER TABLE ASSESSMENT DROP COLUMN TRANSLATION_TEXT");
            for (String column : new String[] {"ID1", "NAME1", "ID2", "NAME2"})
                db.execSQL("ALTER TABLE EMAIL_INVITE DROP COLUMN EI_ASSESSOR_ROLE_" + column);
        });

        SQLiteDatabase db = new AssessmentUpdateHelper(context, "assessment.db", null).getWritableDatabase();
        assertEquals(com.brirotor.assessment.model.base.DaoMaster.SCHEMA_VERSION, db.getVersion());
        EmailInvite invite = new EmailInvite();
        // Writing and reading back one restored field through separate sessions shows the
        // EMAIL_INVITE columns exist again.
        invite.setEi_assessorRoleName2("Mentor");
        new com.brirotor.assessment.model.base.DaoMaster(db).newSession().getEmailInviteDao().insert(invite);
        assertEquals("Mentor", new com.brirotor.assessment.model.base.DaoMaster(db).newSession().getEmailInviteDao()
                .load(invite.getId()).getEi_assessorRoleName2());
        // Preparing this query throws SQLiteException if TRANSLATION_TEXT was not added back; the
        // cursor is closed at once because only the prepare matters.
        db.rawQuery("SELECT TRANSLATION_TEXT FROM ASSESSMENT", null).close();
    }

    @Test
    public void moduleUpdateHelpersKeepTheRowsOfVersion1() {
        assertKept("feedback.db", "FEEDBACK", com.brirotor.feedback.model.base.DaoMaster.SCHEMA_VERSION,
                db -> com.brirotor.feedback.model.base.DaoMaster.createAllTables(db, false),
                new FeedbackUpdateHelper(context, "feedback.db", null));
        assertKept("blog.db", "BLOG", com.brirotor.blog.model.base.DaoMaster.SCHEMA_VERSION,
                db -> com.brirotor.blog.model.base.DaoMaster.createAllTables(db, false),
                new BlogUpdateHelper(context, "blog.db", null));
        assertKept("timesheet.db", "MENTOR", com.brirotor.timesheet.model.base.DaoMaster.SCHEMA_VERSION,
                db -> com.brirotor.timesheet.model.base.DaoMaster.createAllTables(db, false),
                new TimesheetUpdateHelper(context, "timesheet.db", null));
        // Dashboard's schema is still at its first version, so its helper sees no upgrade.
        assertKept("dashboard.db", "DASHBOARD", com.brirotor.dashboard.model.base.DaoMaster.SCHEMA_VERSION,
                db -> com.brirotor.dashboard.model.base.DaoMaster.createAllTables(db, false),
                new DashboardUpdateHelper(context, "dashboard.db", null));
    }

    private void assertKept(String name, String table, int schemaVersion, Consumer<SQLiteDatabase> tables, SQLiteOpenHelper helper) {
        oldDatabase(name, 1, db -> {
            tables.accept(db);
            // Only _id is set, so the insert needs every other column of the table to accept null
            // or have a default.
            db.execSQL("INSERT INTO " + table + " (_id) VALUES (1)");
        });
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(name, schemaVersion, db.getVersion());
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            cursor.moveToFirst();
            assertEquals(name, 1, cursor.getInt(0));
        }
        helper.close();
    }
}
