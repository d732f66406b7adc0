/*
 * Holds one instance of each of the ten DAOs for a single session. The constructor clones each
 * DaoConfig from the master's map and gives the clone its own identity scope of the requested
 * type, so cached entities are not shared with other sessions. It then builds each DAO with its
 * config and this session, and registers each DAO by entity class so the base session's generic
 * operations can find it. clear() empties every scope, and the getters return the same DAO
 * instances for the session's life.
 */
package com.brirotor.mkmbase.model.base;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.identityscope.IdentityScopeType;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * The configs are kept as fields so clear() can reach each DAO's identity scope later.
     */
    private final DaoConfig userDaoConfig;
    private final DaoConfig roleDaoConfig;
    private final DaoConfig mailboxDaoConfig;
    private final DaoConfig itemSummaryDaoConfig;
    private final DaoConfig cohortMemberDaoConfig;
    private final DaoConfig appEventDaoConfig;
    private final DaoConfig userMailboxDaoConfig;
    private final DaoConfig userRoleDaoConfig;
    private final DaoConfig itemSummaryAssociatedUserDaoConfig;
    private final DaoConfig categoryItemSummaryDaoConfig;

    private final UserDao userDao;
    private final RoleDao roleDao;
    private final MailboxDao mailboxDao;
    private final ItemSummaryDao itemSummaryDao;
    private final CohortMemberDao cohortMemberDao;
    private final AppEventDao appEventDao;
    private final UserMailboxDao userMailboxDao;
    private final UserRoleDao userRoleDao;
    private final ItemSummaryAssociatedUserDao itemSummaryAssociatedUserDao;
    private final CategoryItemSummaryDao categoryItemSummaryDao;

    /**
     * daoConfigMap must hold an entry for every DAO class used below; a missing entry makes get
     * return null and the following clone throw NullPointerException.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning before initIdentityScope leaves the master's config untouched, so each session
        // gets its own cache.
        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        roleDaoConfig = daoConfigMap.get(RoleDao.class).clone();
        roleDaoConfig.initIdentityScope(type);

        mailboxDaoConfig = daoConfigMap.get(MailboxDao.class).clone();
        mailboxDaoConfig.initIdentityScope(type);

        itemSummaryDaoConfig = daoConfigMap.get(ItemSummaryDao.class).clone();
        itemSummaryDaoConfig.initIdentityScope(type);

        cohortMemberDaoConfig = daoConfigMap.get(CohortMemberDao.class).clone();
        cohortMemberDaoConfig.initIdentityScope(type);

        appEventDaoConfig = daoConfigMap.get(AppEventDao.class).clone();
        appEventDaoConfig.initIdentityScope(type);

        userMailboxDaoConfig = daoConfigMap.get(UserMailboxDao.class).clone();
        userMailboxDaoConfig.initIdentityScope(type);

        userRoleDaoConfig = daoConfigMap.get(UserRoleDao.class).clone();
        userRoleDaoConfig.initIdentityScope(type);

        itemSummaryAssociatedUserDaoConfig = daoConfigMap.get(ItemSummaryAssociatedUserDao.class).clone();
        itemSummaryAssociatedUserDaoConfig.initIdentityScope(type);

        categoryItemSummaryDaoConfig = daoConfigMap.get(CategoryItemSummaryDao.class).clone();
        categoryItemSummaryDaoConfig.initIdentityScope(type);

        // The DAOs are built only after every config has its scope; passing this gives each DAO
        // the session it hands to loaded entities for resolving relations.
        userDao = new UserDao(userDaoConfig, this);
        roleDao = new RoleDao(roleDaoConfig, this);
        mailboxDao = new MailboxDao(mailboxDaoConfig, this);
        itemSummaryDao = new ItemSummaryDao(itemSummaryDaoConfig, this);
        cohortMemberDao = new CohortMemberDao(cohortMemberDaoConfig, this);
        appEventDao = new AppEventDao(appEventDaoConfig, this);
        userMailboxDao = new UserMailboxDao(userMailboxDaoConfig, this);
        userRoleDao = new UserRoleDao(userRoleDaoConfig, this);
        itemSummaryAssociatedUserDao = new ItemSummaryAssociatedUserDao(itemSummaryAssociatedUserDaoConfig, this);
        categoryItemSummaryDao = new CategoryItemSummaryDao(categoryItemSummaryDaoConfig, this);

        // Maps each entity class to its DAO, which lets the base session route insert, load and
        // delete calls by the entity's class.
        registerDao(User.class, userDao);
        registerDao(Role.class, roleDao);
        registerDao(Mailbox.class, mailboxDao);
        registerDao(ItemSummary.class, itemSummaryDao);
        registerDao(CohortMember.class, cohortMemberDao);
        registerDao(AppEvent.class, appEventDao);
        registerDao(UserMailbox.class, userMailboxDao);
        registerDao(UserRole.class, userRoleDao);
        registerDao(ItemSummaryAssociatedUser.class, itemSummaryAssociatedUserDao);
        registerDao(CategoryItemSummary.class, categoryItemSummaryDao);
    }
    
    /**
     * Cached entities are dropped from every scope; objects already handed out stay valid, but
     * later loads read the database again and return new instances.
     */
    public void clear() {
        userDaoConfig.getIdentityScope().clear();
        roleDaoConfig.getIdentityScope().clear();
        mailboxDaoConfig.getIdentityScope().clear();
        itemSummaryDaoConfig.getIdentityScope().clear();
        cohortMemberDaoConfig.getIdentityScope().clear();
        appEventDaoConfig.getIdentityScope().clear();
        userMailboxDaoConfig.getIdentityScope().clear();
        userRoleDaoConfig.getIdentityScope().clear();
        itemSummaryAssociatedUserDaoConfig.getIdentityScope().clear();
        categoryItemSummaryDaoConfig.getIdentityScope().clear();
    }

    /**
     * Each getter returns the instance built in the constructor, so callers share it for the
     * session's life.
     */
    public UserDao getUserDao() {
        return userDao;
    }

    public RoleDao getRoleDao() {
        return roleDao;
    }

    public MailboxDao getMailboxDao() {
        return mailboxDao;
    }

    public ItemSummaryDao getItemSummaryDao() {
        return itemSummaryDao;
    }

    public CohortMemberDao getCohortMemberDao() {
        return cohortMemberDao;
    }

    public AppEventDao getAppEventDao() {
        return appEventDao;
    }

    public UserMailboxDao getUserMailboxDao() {
        return userMailboxDao;
    }

    public UserRoleDao getUserRoleDao() {
        return userRoleDao;
    }

    public ItemSummaryAssociatedUserDao getItemSummaryAssociatedUserDao() {
        return itemSummaryAssociatedUserDao;
    }

    public CategoryItemSummaryDao getCategoryItemSummaryDao() {
        return categoryItemSummaryDao;
    }

}
