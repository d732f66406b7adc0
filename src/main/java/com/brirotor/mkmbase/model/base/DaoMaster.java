/*
 * Ties the ten DAOs of this model to one SQLite database at schema version 17. createAllTables and
 * dropAllTables call each DAO's static table method in turn. OpenHelper creates every table when a
 * database is first created, and DevOpenHelper handles any version change by dropping and
 * recreating all tables, so stored rows are lost. The constructor registers each DAO class so the
 * base class builds a config map, and newSession hands that map to a DaoSession.
 */
package com.brirotor.mkmbase.model.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 17): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper, so raising it makes an existing database with a lower version go
     * through onUpgrade on next open.
     */
    public static final int SCHEMA_VERSION = 17;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // Each call runs its own CREATE TABLE; with ifNotExists false, a table that already exists
        // makes that statement fail.
        UserDao.createTable(db, ifNotExists);
        RoleDao.createTable(db, ifNotExists);
        MailboxDao.createTable(db, ifNotExists);
        ItemSummaryDao.createTable(db, ifNotExists);
        CohortMemberDao.createTable(db, ifNotExists);
        AppEventDao.createTable(db, ifNotExists);
        UserMailboxDao.createTable(db, ifNotExists);
        UserRoleDao.createTable(db, ifNotExists);
        ItemSummaryAssociatedUserDao.createTable(db, ifNotExists);
        CategoryItemSummaryDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        UserDao.dropTable(db, ifExists);
        RoleDao.dropTable(db, ifExists);
        MailboxDao.dropTable(db, ifExists);
        ItemSummaryDao.dropTable(db, ifExists);
        CohortMemberDao.dropTable(db, ifExists);
        AppEventDao.dropTable(db, ifExists);
        UserMailboxDao.dropTable(db, ifExists);
        UserRoleDao.dropTable(db, ifExists);
        ItemSummaryAssociatedUserDao.dropTable(db, ifExists);
        CategoryItemSummaryDao.dropTable(db, ifExists);
    }
    
    /**
     * Left abstract because the upgrade policy in onUpgrade is for subclasses to supply.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false is used because onCreate runs only for a database that has no tables yet.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // ifExists is true so a table absent from the older schema does not make the drop
            // fail; onCreate then rebuilds every table at the current schema, empty.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Each registered class gets an entry in daoConfigMap; a DAO left out here has no config
        // for DaoSession to look up.
        registerDaoClass(UserDao.class);
        registerDaoClass(RoleDao.class);
        registerDaoClass(MailboxDao.class);
        registerDaoClass(ItemSummaryDao.class);
        registerDaoClass(CohortMemberDao.class);
        registerDaoClass(AppEventDao.class);
        registerDaoClass(UserMailboxDao.class);
        registerDaoClass(UserRoleDao.class);
        registerDaoClass(ItemSummaryAssociatedUserDao.class);
        registerDaoClass(CategoryItemSummaryDao.class);
    }
    
    public DaoSession newSession() {
        // Session scope caches loaded entities by key, so within one session the same key yields
        // the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
