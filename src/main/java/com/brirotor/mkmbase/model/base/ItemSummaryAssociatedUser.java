/*
 * Entity for one row that links an item summary id to a user id. Two to-one relations lazily load
 * the linked ItemSummary and User through the attached DaoSession. Each relation caches the object
 * together with the key it was loaded for, so changing the id forces a reload on next access. The
 * lazy getters and delete, update and refresh need a session set by __setDaoSession. The static
 * helpers instead query through Delegate.inst().dbSession() to find, list or bulk-delete links for
 * an item.
 */
package com.brirotor.mkmbase.model.base;

import com.brirotor.mkmbase.delegate.Delegate;

import de.greenrobot.dao.DaoException;

import java.util.List;

/** 
 * Entity linking an item summary to an associated user.
 */
public class ItemSummaryAssociatedUser extends MkmVO {

    private Long id;
    /**
     * A primitive long, so neither foreign key can be null; an unset value is 0.
     */
    private long itemSummaryID;
    private long userID;
    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ItemSummaryAssociatedUserDao myDao;

    private ItemSummary itemSummary;
    /**
     * The key itemSummary was loaded for; null means it has not been loaded yet.
     */
    private Long itemSummary__resolvedKey;

    private User user;
    private Long user__resolvedKey;


    public ItemSummaryAssociatedUser() {
    }

    public ItemSummaryAssociatedUser(Long id) {
        this.id = id;
    }

    public ItemSummaryAssociatedUser(Long id, long itemSummaryID, long userID) {
        this.id = id;
        this.itemSummaryID = itemSummaryID;
        this.userID = userID;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // myDao becomes null along with the session, so the active operations below then throw.
        myDao = daoSession != null ? daoSession.getItemSummaryAssociatedUserDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getItemSummaryID() {
        return itemSummaryID;
    }

    public void setItemSummaryID(long itemSummaryID) {
        this.itemSummaryID = itemSummaryID;
    }

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    /** To-one relationship, resolved on first access. */
    public ItemSummary getItemSummary() {
        // Reloads when nothing is cached yet or when itemSummaryID has changed; for example, after
        // loading for 5 and then calling setItemSummaryID(7), the next call loads 7.
        if (itemSummary__resolvedKey == null || !itemSummary__resolvedKey.equals(itemSummaryID)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // load can return null when no row has that key, and that null is cached for this key.
            itemSummary = daoSession.getItemSummaryDao().load(itemSummaryID);
            itemSummary__resolvedKey = itemSummaryID;
        }
        return itemSummary;
    }

    public void setItemSummary(ItemSummary itemSummary) {
        if (itemSummary == null) {
            throw new DaoException("To-one property 'itemSummaryID' has not-null constraint; cannot set to-one to null");
        }
        this.itemSummary = itemSummary;
        // getId() returns a Long that is unboxed here, so a target whose id is still null throws
        // NullPointerException; insert the target first.
        itemSummaryID = itemSummary.getId();
        // Marking the key as resolved lets the next getItemSummary() return this object without a
        // query.
        itemSummary__resolvedKey = itemSummaryID;
    }

    /** To-one relationship, resolved on first access. */
    public User getUser() {
        // Same reload rule as getItemSummary: a missing cache or a changed userID triggers a fresh
        // load.
        if (user__resolvedKey == null || !user__resolvedKey.equals(userID)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            user = daoSession.getUserDao().load(userID);
            user__resolvedKey = userID;
        }
        return user;
    }

    public void setUser(User user) {
        if (user == null) {
            throw new DaoException("To-one property 'userID' has not-null constraint; cannot set to-one to null");
        }
        this.user = user;
        // As with setItemSummary, a user whose id is null fails on unboxing.
        userID = user.getId();
        user__resolvedKey = userID;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Only an entity attached through __setDaoSession can be deleted this way.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }
    
    /**
     * The two conditions are combined with AND; the query has no ordering, so if several rows
     * match, which one comes first is left to the database; null means no match.
     */
    public static ItemSummaryAssociatedUser selectForItemAndUser(Long itemSummaryId, Long userID) {
    	
    	List<ItemSummaryAssociatedUser> records = Delegate.inst().dbSession().getItemSummaryAssociatedUserDao().queryBuilder()
	        .where(ItemSummaryAssociatedUserDao.Properties.UserID.eq(userID),
	        		  		     ItemSummaryAssociatedUserDao.Properties.ItemSummaryID.eq(itemSummaryId)).list();
	    if (records.size() > 0)
	    	return records.get(0);

	    return null;
    }
    
    public static List<ItemSummaryAssociatedUser> selectAllForItem(Long itemSummaryId) {
    	
    	// Returns an empty list when the item has no linked users.
    	List<ItemSummaryAssociatedUser> records = Delegate.inst().dbSession().getItemSummaryAssociatedUserDao().queryBuilder()
	        .where(ItemSummaryAssociatedUserDao.Properties.ItemSummaryID.eq(itemSummaryId)).list();
	   
	    return records;
    }
    
    public static void deleteAllForItem(Long itemSummaryId) {
    	
    	// Runs a single SQL DELETE without loading the rows; entities already loaded stay in the
    	// identity scope, so cached copies can still be returned after this call.
    	Delegate.inst().dbSession().getItemSummaryAssociatedUserDao().queryBuilder()
	        .where(ItemSummaryAssociatedUserDao.Properties.ItemSummaryID.eq(itemSummaryId)).buildDelete().executeDeleteWithoutDetachingEntities();
    }

}
