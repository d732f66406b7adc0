package com.brirotor.timesheet.model.base;

import com.brirotor.mkmbase.model.base.MkmVO;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "PLACEMENT_ACTIVITY".
 */
public class PlacementActivity extends MkmVO {

    /**
     * Join row linking one placement to one activity.
     */
    private Long id;
    /**
     * Primitive, not-null columns. They stay 0 until set, so set both before insert.
     */
    private long pa_placementID;
    private long pa_activityID;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient PlacementActivityDao myDao;

    /**
     * Cached placement. It is only valid while placement__resolvedKey equals pa_placementID.
     */
    private Placement placement;
    private Long placement__resolvedKey;

    private Activity activity;
    private Long activity__resolvedKey;

    public PlacementActivity() {
    }

    public PlacementActivity(Long id) {
        this.id = id;
    }

    public PlacementActivity(Long id, long pa_placementID, long pa_activityID) {
        this.id = id;
        this.pa_placementID = pa_placementID;
        this.pa_activityID = pa_activityID;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getPlacementActivityDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** Not-null value. */
    public long getPa_placementID() {
        return pa_placementID;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setPa_placementID(long pa_placementID) {
        this.pa_placementID = pa_placementID;
    }

    /** Not-null value. */
    public long getPa_activityID() {
        return pa_activityID;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setPa_activityID(long pa_activityID) {
        this.pa_activityID = pa_activityID;
    }

    /** To-one relationship, resolved on first access. */
    public Placement getPlacement() {
        long __key = this.pa_placementID;
        // The primitive key is boxed for equals. The placement is reloaded whenever pa_placementID
        // has changed since the last resolve.
        if (placement__resolvedKey == null || !placement__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PlacementDao targetDao = daoSession.getPlacementDao();
            Placement placementNew = targetDao.load(__key);
            placement = placementNew;
            placement__resolvedKey = __key;
        }
        return placement;
    }

    public void setPlacement(Placement placement) {
        // Null is refused because PA_PLACEMENT_ID is NOT NULL.
        if (placement == null) {
            throw new DaoException("To-one property 'pa_placementID' has not-null constraint; cannot set to-one to null");
        }
        this.placement = placement;
        // placement.getId() is unboxed, so the placement must already have a row id.
        pa_placementID = placement.getId();
        placement__resolvedKey = pa_placementID;
    }

    /** To-one relationship, resolved on first access. */
    public Activity getActivity() {
        long __key = this.pa_activityID;
        if (activity__resolvedKey == null || !activity__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ActivityDao targetDao = daoSession.getActivityDao();
            Activity activityNew = targetDao.load(__key);
            activity = activityNew;
            activity__resolvedKey = __key;
        }
        return activity;
    }

    public void setActivity(Activity activity) {
        // Null is refused because PA_ACTIVITY_ID is NOT NULL.
        if (activity == null) {
            throw new DaoException("To-one property 'pa_activityID' has not-null constraint; cannot set to-one to null");
        }
        this.activity = activity;
        // activity.getId() is unboxed, so the activity must already have a row id.
        pa_activityID = activity.getId();
        activity__resolvedKey = pa_activityID;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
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

}
