package com.brirotor.blog.model.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brirotor.blog.model.base.DaoMaster;

/**
 * Open helper that routes schema upgrades through BlogMigrationHelper one version at a time.
 */
public class BlogUpdateHelper extends DaoMaster.OpenHelper {
    
    public BlogUpdateHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int fromVersion, int toVersion) {
        // Steps one version at a time; going from 1 to 3 calls the migration with 1, then 2. An
        // exception is rethrown, so the upgrade is rolled back and the database stays at
        // fromVersion.
        try {
            // upgrade from schema 'fromVersion' to schema 'fromVersion++', etc. 
            // until eventually reach toVersion
            for (int upgradeToVersion = fromVersion; upgradeToVersion < toVersion; upgradeToVersion++) {
                new BlogMigrationHelper().onUpgrade(db, upgradeToVersion);
            }
        } catch (Exception e) {
            Log.e("", "Could not migrate from schema from schema: " + fromVersion + " to " + toVersion );
            throw new RuntimeException(e);
        }
    }
}
