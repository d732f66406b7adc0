/*
 * Holds one timesheet entry: an approval flag, the date it happened, a duration, a string id, a
 * user id and four nullable foreign keys. Placement, activity, location and mentor are loaded
 * lazily through the DaoSession that __setDaoSession stores. Each relation caches the loaded
 * object along with the key it was loaded for, and reloads once the foreign-key field no longer
 * matches that key. Setting a relation object rewrites its key, so the key and the cache stay in
 * step. Static helpers find or create entries by string id, list them by user, or filter
 * mentor-less entries by location, and the MkmVO overrides supply an id, a type and a display
 * label.
 */
package com.brirotor.timesheet.model.base;

import com.brirotor.mkmbase.model.base.MkmVO;
import com.brirotor.mkmbase.utils.Utils;

import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.DaoException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TimesheetEntry extends MkmVO {

    /**
     * Local database key; timesheetEntryID is a separate string id that mapInOrCreate matches
     * against the JSON "id".
     */
    private Long id;
    private Boolean approved;
    private java.util.Date dateOccurred;
    /**
     * Held as a Date; itemLabel shows only its hours and minutes.
     */
    private java.util.Date duration;
    private String timesheetEntryID;
    private String userID;
    private Long pte_placementId;
    private Long ae_activityId;
    private Long le_locationId;
    private Long me_mentorId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient TimesheetEntryDao myDao;

    private Placement placement;
    /**
     * Key the cached placement was loaded for. It stays null after a load for a null key, so each
     * getPlacement call then loads again.
     */
    private Long placement__resolvedKey;

    private Activity activity;
    private Long activity__resolvedKey;

    private Location location;
    private Long location__resolvedKey;

    private Mentor mentor;
    private Long mentor__resolvedKey;

    public TimesheetEntry() {
    }

    public TimesheetEntry(Long id) {
        this.id = id;
    }

    public TimesheetEntry(Long id, Boolean approved, java.util.Date dateOccurred, java.util.Date duration, String timesheetEntryID, String userID, Long pte_placementId, Long ae_activityId, Long le_locationId, Long me_mentorId) {
        this.id = id;
        this.approved = approved;
        this.dateOccurred = dateOccurred;
        this.duration = duration;
        this.timesheetEntryID = timesheetEntryID;
        this.userID = userID;
        this.pte_placementId = pte_placementId;
        this.ae_activityId = ae_activityId;
        this.le_locationId = le_locationId;
        this.me_mentorId = me_mentorId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Passing null detaches the entity: delete, update and refresh then throw, and so does any
        // relation getter that needs a load.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getTimesheetEntryDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getApproved() {
        return approved;
    }

    public void setApproved(Boolean approved) {
        this.approved = approved;
    }

    public java.util.Date getDateOccurred() {
        return dateOccurred;
    }

    public void setDateOccurred(java.util.Date dateOccurred) {
        this.dateOccurred = dateOccurred;
    }

    public java.util.Date getDuration() {
        return duration;
    }

    public void setDuration(java.util.Date duration) {
        this.duration = duration;
    }

    public String getTimesheetEntryID() {
        return timesheetEntryID;
    }

    public void setTimesheetEntryID(String timesheetEntryID) {
        this.timesheetEntryID = timesheetEntryID;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public Long getPte_placementId() {
        return pte_placementId;
    }

    public void setPte_placementId(Long pte_placementId) {
        this.pte_placementId = pte_placementId;
    }

    public Long getAe_activityId() {
        return ae_activityId;
    }

    public void setAe_activityId(Long ae_activityId) {
        this.ae_activityId = ae_activityId;
    }

    public Long getLe_locationId() {
        return le_locationId;
    }

    public void setLe_locationId(Long le_locationId) {
        this.le_locationId = le_locationId;
    }

    public Long getMe_mentorId() {
        return me_mentorId;
    }

    public void setMe_mentorId(Long me_mentorId) {
        this.me_mentorId = me_mentorId;
    }

    /** To-one relationship, resolved on first access. */
    public Placement getPlacement() {
        // Loads when the relation was never resolved or the key changed since. For example, if it
        // was resolved for 4 and pte_placementId is now 9, this loads placement 9.
        if (placement__resolvedKey == null || !placement__resolvedKey.equals(pte_placementId)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Placement placementNew = daoSession.getPlacementDao().load(pte_placementId);
            placement = placementNew;
            placement__resolvedKey = pte_placementId;
        }
        return placement;
    }

    public void setPlacement(Placement placement) {
        this.placement = placement;
        // Keeps the foreign key equal to the cached object's id so the next getPlacement does not
        // reload; passing null clears the key too.
        pte_placementId = placement == null ? null : placement.getId();
        placement__resolvedKey = pte_placementId;
    }

    /** To-one relationship, resolved on first access. */
    public Activity getActivity() {
        if (activity__resolvedKey == null || !activity__resolvedKey.equals(ae_activityId)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Activity activityNew = daoSession.getActivityDao().load(ae_activityId);
            activity = activityNew;
            activity__resolvedKey = ae_activityId;
        }
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        ae_activityId = activity == null ? null : activity.getId();
        activity__resolvedKey = ae_activityId;
    }

    /** To-one relationship, resolved on first access. */
    public Location getLocation() {
        if (location__resolvedKey == null || !location__resolvedKey.equals(le_locationId)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Location locationNew = daoSession.getLocationDao().load(le_locationId);
            location = locationNew;
            location__resolvedKey = le_locationId;
        }
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
        le_locationId = location == null ? null : location.getId();
        location__resolvedKey = le_locationId;
    }

    /** To-one relationship, resolved on first access. */
    public Mentor getMentor() {
        if (mentor__resolvedKey == null || !mentor__resolvedKey.equals(me_mentorId)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Mentor mentorNew = daoSession.getMentorDao().load(me_mentorId);
            mentor = mentorNew;
            mentor__resolvedKey = me_mentorId;
        }
        return mentor;
    }

    public void setMentor(Mentor mentor) {
        this.mentor = mentor;
        me_mentorId = mentor == null ? null : mentor.getId();
        mentor__resolvedKey = me_mentorId;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Non-null only after __setDaoSession has received a non-null session.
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

    // KEEP METHODS - put your custom methods here
    
    public static MkmVO newInst(AbstractDaoSession daoSession) {
        TimesheetEntry entry = new TimesheetEntry();
        // The entry is inserted at once with approved set to false, so it has a database row when
        // returned.
        entry.setApproved(false);
        ((DaoSession)daoSession).getTimesheetEntryDao().insert(entry);
        return entry;
    }
    
    public static MkmVO mapInOrCreate(AbstractDaoSession daoSession, JSONObject jso) {
        // The JSON "id" value becomes the entry's string id. A missing entry is inserted first,
        // and then updated with the string id, since the insert ran before that id was set.
        String timesheetEntryID = Utils.stringForKey("id", jso);
        TimesheetEntry entry = (TimesheetEntry)selectById(daoSession,timesheetEntryID);
        if(entry==null) {
            entry = (TimesheetEntry)newInst(daoSession);
            entry.setTimesheetEntryID(timesheetEntryID);
            ((DaoSession)daoSession).getTimesheetEntryDao().update(entry);
        }
        return entry;
    }
    
    public static MkmVO selectById(AbstractDaoSession daoSession, String objectId) {
        List<TimesheetEntry> rsEntries = ((DaoSession)daoSession).getTimesheetEntryDao()
                .queryBuilder().where(TimesheetEntryDao.Properties.TimesheetEntryID.eq(objectId)).list();
        // Returns only the first match when several share the id, and null when none match.
        return rsEntries.size() > 0 ? rsEntries.get(0) : null;
    }
    
    public static List<TimesheetEntry> selectAll(AbstractDaoSession daoSession, String userObjectID) {
        return ((DaoSession)daoSession).getTimesheetEntryDao()
                .queryBuilder().where(TimesheetEntryDao.Properties.UserID.eq(userObjectID))
                .list();
    }
    
    public static List<TimesheetEntry> selectAllUnApproved(AbstractDaoSession daoSession, String userObjectID, String locationObjectID) {
        // User and null-mentor conditions run in SQL, while the location check runs in memory,
        // with getLocation loading each entry's location.
        List<TimesheetEntry> rsTSEs = ((DaoSession)daoSession).getTimesheetEntryDao()
                .queryBuilder().where(TimesheetEntryDao.Properties.UserID.eq(userObjectID)
                        ,TimesheetEntryDao.Properties.Me_mentorId.isNull()).list();
        List<TimesheetEntry> tses = new ArrayList<TimesheetEntry>();
        for (TimesheetEntry tse : rsTSEs) {
            // Compares against the location's string id (getLocationID), not its local key, so
            // callers pass that string.
            if(tse.getLocation().getLocationID().equals(locationObjectID)) {
                tses.add(tse);
            }
        }
        return tses;
    }
    
    @Override
    public String itemID() {
        return timesheetEntryID;
    }
    
    @Override
    public String itemType() {
        return "Timesheet";
    }
    
    @Override
    public String itemLabel() {
        // Gives day, full month name and year, then " - "; when duration is set it appends hours
        // and minutes such as "01h30m", a space and the activity name, which requires a session
        // and an activity.
        String itemLabel = Utils.formatterWithFormat("dd MMMM yyyy").format(dateOccurred)+" - ";
        String dur = duration==null ? "" : Utils.formatterWithFormat("HH'h'mm'm'").format(duration)+" "+getActivity().getName();
        itemLabel += dur;
        return itemLabel;
    }
    
    @Override
    public List<MkmVO> itemChildren() {
        return null;
    }
    
    @Override
    public List<MkmVO> navChildren() {
        return null;
    }
    
    public Mentor mentor() {
        Mentor mentor = getMentor();
        // When the relation resolves to null, this falls back to Mentor.selectByObjectId with the
        // same numeric key.
        return (mentor!=null) ? mentor : (Mentor) Mentor.selectByObjectId(daoSession, me_mentorId);
    }
    
    public boolean isApproved() {
        // A null flag counts as not approved.
        return (approved==null || !approved) ? false : true;
    }
    // KEEP METHODS END

}
