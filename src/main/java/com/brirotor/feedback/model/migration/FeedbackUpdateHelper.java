package com.brirotor.feedback.model.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brirotor.feedback.model.base.DaoMaster;
import com.brirotor.mkmbase.model.migration.AbstractMigratorHelper;

public class FeedbackUpdateHelper extends DaoMaster.OpenHelper {

    public FeedbackUpdateHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // One migration step per version. Going from 1 to 3 calls onUpgrade with 1, then with 2.
        for (int i = oldVersion; i < newVersion; i++) {
            try {
                AbstractMigratorHelper migrationHelper = new FeedbackMigrationHelper();
                migrationHelper.onUpgrade(db, i);
            } catch (Exception e) {
                // The first failing step skips all later steps. The exception is rethrown, so
                // the upgrade transaction is rolled back and the database stays at oldVersion.
                Log.e("", "Could not migrate from schema from schema: " + oldVersion + " to " + newVersion);
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onDowngrade(db, oldVersion, newVersion);
    }

}
