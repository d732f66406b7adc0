/*
 * Holds one placement row and connects it to its user placement, activities, locations, mentors
 * and timesheet entries through a greenDAO session. Related objects are loaded lazily through that
 * session and cached in fields, and each to-many list stays cached until its reset method is
 * called. mapInOrCreate turns a JSON object into a stored placement: it finds or inserts the row
 * by the JSON "id", copies the unique id and dates, inserts any missing location and mentor link
 * rows, then writes the placement back with update. The list helpers unwrap the link rows into
 * sorted target lists for display.
 */
package com.brirotor.timesheet.model.base;

import com.brirotor.mkmbase.model.base.MkmVO;
import com.brirotor.mkmbase.utils.Utils;

import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.DaoException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity mapped to table "PLACEMENT".
 */
public class Placement extends MkmVO {

    /**
     * Local primary key that the database assigns on insert; link rows and to-many queries use
     * this value, not placementID.
     */
    private Long id;
    private java.util.Date dateFrom;
    private java.util.Date dateTo;
    /**
     * External key taken from the JSON "id" field; selectById matches on it and itemID returns it.
     */
    private String placementID;
    private String uniqueID;
    /**
     * Foreign key to UserPlacement; getUserPlacement reloads whenever it differs from
     * userPlacement__resolvedKey.
     */
    private Long upp_userPlacementId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient PlacementDao myDao;

    private UserPlacement userPlacement;
    /**
     * Key that userPlacement was last loaded for; null means nothing has been resolved yet.
     */
    private Long userPlacement__resolvedKey;

    /**
     * Lazily loaded to-many caches; null means the next getter queries the database, and each
     * reset method sets its field back to null.
     */
    private List<PlacementActivity> activities;
    private List<PlacementLocation> locations;
    private List<PlacementMentor> mentors;
    private List<TimesheetEntry> timesheetEntries;
    public Placement() {
    }

    public Placement(Long id) {
        this.id = id;
    }

    public Placement(Long id, java.util.Date dateFrom, java.util.Date dateTo, String placementID, String uniqueID, Long upp_userPlacementId) {
        this.id = id;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.placementID = placementID;
        this.uniqueID = uniqueID;
        this.upp_userPlacementId = upp_userPlacementId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Passing null also clears myDao, so delete, update, refresh and the relation getters then
        // throw DaoException.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getPlacementDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public java.util.Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(java.util.Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    public java.util.Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(java.util.Date dateTo) {
        this.dateTo = dateTo;
    }

    public String getPlacementID() {
        return placementID;
    }

    public void setPlacementID(String placementID) {
        this.placementID = placementID;
    }

    public String getUniqueID() {
        return uniqueID;
    }

    public void setUniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
    }

    public Long getUpp_userPlacementId() {
        return upp_userPlacementId;
    }

    public void setUpp_userPlacementId(Long upp_userPlacementId) {
        this.upp_userPlacementId = upp_userPlacementId;
    }

    /** To-one relationship, resolved on first access. */
    public UserPlacement getUserPlacement() {
        Long __key = this.upp_userPlacementId;
        // Reloads when nothing has been resolved yet or when the foreign key changed since the
        // last load, e.g. setUpp_userPlacementId(7) after a load for 5 triggers a new query.
        if (userPlacement__resolvedKey == null || !userPlacement__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            UserPlacementDao targetDao = daoSession.getUserPlacementDao();
            UserPlacement userPlacementNew = targetDao.load(__key);
            userPlacement = userPlacementNew;
            userPlacement__resolvedKey = __key;
        }
        return userPlacement;
    }

    public void setUserPlacement(UserPlacement userPlacement) {
        this.userPlacement = userPlacement;
        // Keeps the foreign key and the resolved key in step, so the next getUserPlacement returns
        // this object without a query; the key is the target's id, so the target must already have
        // one.
        upp_userPlacementId = userPlacement == null ? null : userPlacement.getId();
        userPlacement__resolvedKey = upp_userPlacementId;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public synchronized List<PlacementActivity> getActivities() {
        if (activities == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PlacementActivityDao targetDao = daoSession.getPlacementActivityDao();
            // Queries link rows whose placement column equals this entity's id; id must be
            // non-null because the query takes a primitive long and unboxing null throws.
            List<PlacementActivity> activitiesNew = targetDao._queryPlacement_Activities(id);
            synchronized (this) {
                if(activities == null) {
                    activities = activitiesNew;
                }
            }
        }
        // The same list instance is returned until resetActivities is called; adding to it or
        // removing from it does not change the database.
        return activities;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetActivities() {
        // Only drops the cache; no rows are deleted.
        activities = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public synchronized List<PlacementLocation> getLocations() {
        if (locations == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PlacementLocationDao targetDao = daoSession.getPlacementLocationDao();
            // Same pattern as getActivities: the rows are queried by this entity's id and cached
            // until resetLocations.
            List<PlacementLocation> locationsNew = targetDao._queryPlacement_Locations(id);
            synchronized (this) {
                if(locations == null) {
                    locations = locationsNew;
                }
            }
        }
        return locations;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetLocations() {
        locations = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public synchronized List<PlacementMentor> getMentors() {
        if (mentors == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PlacementMentorDao targetDao = daoSession.getPlacementMentorDao();
            // Queried by this entity's id and cached until resetMentors.
            List<PlacementMentor> mentorsNew = targetDao._queryPlacement_Mentors(id);
            synchronized (this) {
                if(mentors == null) {
                    mentors = mentorsNew;
                }
            }
        }
        return mentors;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetMentors() {
        mentors = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public synchronized List<TimesheetEntry> getTimesheetEntries() {
        if (timesheetEntries == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TimesheetEntryDao targetDao = daoSession.getTimesheetEntryDao();
            // Queried by this entity's id and cached until resetTimesheetEntries.
            List<TimesheetEntry> timesheetEntriesNew = targetDao._queryPlacement_TimesheetEntries(id);
            synchronized (this) {
                if(timesheetEntries == null) {
                    timesheetEntries = timesheetEntriesNew;
                }
            }
        }
        return timesheetEntries;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetTimesheetEntries() {
        timesheetEntries = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Active-entity operations need a DAO that __setDaoSession has set from a non-null
        // session.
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




    /**************************************************************************/
    /************************** DEVELOPER METHODS *****************************/
    /**************************************************************************/


    public static MkmVO newInst(AbstractDaoSession daoSession){
        // Inserting right away gives the new row its database id, which mapInOrCreate needs before
        // it can create link rows that point at it.
        Placement newObj = new Placement();
        ((DaoSession)daoSession).getPlacementDao().insert(newObj);
        return newObj;
    }

    public static MkmVO mapInOrCreate(AbstractDaoSession daoSession, JSONObject entityJson){
        // The JSON "id" is an external key matched against placementID, not against the local row
        // id.
        String entityKey = Utils.stringForKey("id", entityJson);
        Placement newObj = (Placement) Placement.selectById(daoSession, entityKey);
        if(newObj == null){
            newObj = (Placement) Placement.newInst(daoSession);
            newObj.setPlacementID(entityKey);
        }
        // Copied on every call, so an existing row's uniqueID is overwritten with whatever
        // stringForKey returns.
        newObj.setUniqueID(Utils.stringForKey("uniqueId", entityJson));

        String dateFrom = Utils.stringForKey("dateFrom", entityJson);
        // A date is parsed only for a non-empty string; a ParseException is swallowed and leaves
        // the previous value in place, so a re-import with an unparsable date keeps the old date.
        if(dateFrom.length() > 0){
            try {
                newObj.dateFrom = Utils.apiFormatter().parse(dateFrom);
            } catch (ParseException e) { }
        }

        String dateTo = Utils.stringForKey("dateTo", entityJson);
        if(dateTo.length() > 0){
            try {
                newObj.dateTo = Utils.apiFormatter().parse(dateTo);
            } catch (ParseException e) { }
        }

        // Link rows are only added here: a location dropped from the JSON keeps its existing
        // PlacementLocation row.
        JSONArray locations = Utils.arrayForKey("locations", entityJson);
        if(locations != null){
            //Link each listed location to this placement
            for(int i = 0; i < locations.length(); i++){
                try {
                    Location location_i = (Location) Location.selectById(daoSession, locations.getString(i));
                    // Location ids with no local Location are skipped, so a location has to be
                    // stored before a placement can be linked to it.
                    if(location_i == null){
                        continue;
                    }
                    // Looks up an existing link by the two local ids, so repeating an import does
                    // not insert a duplicate row.
                    PlacementLocation pl_i = PlacementLocation.selectForPlacementAndLocation(daoSession, newObj.getId(), location_i.getId());
                    if(pl_i == null){
                        //This is a new placement location
                        pl_i = new PlacementLocation();
                        pl_i.setPlacement(newObj);
                        pl_i.setLocation(location_i);
                        ((DaoSession)daoSession).getPlacementLocationDao().insert(pl_i);
                    }
                } catch (JSONException e) {
                    // A JSONException from reading one entry is printed and only that entry is
                    // skipped.
                    e.printStackTrace();
                }
            }
        }

        JSONArray mentors = Utils.arrayForKey("mentors", entityJson);
        if(mentors != null){
            //Link each listed mentor to this placement
            for(int i = 0; i < mentors.length(); i++){
                try {
                    Mentor mentor_i = (Mentor) Mentor.selectById(daoSession, mentors.getString(i));
                    // Any exception raised for one entry, including a mentor id with no local
                    // Mentor, is printed and that entry is skipped; the remaining entries are
                    // still processed.
                    PlacementMentor pm_i = PlacementMentor.selectForPlacementAndMentor(daoSession, newObj.getId(), mentor_i.getId());
                    if(pm_i == null){
                        //This is a new placement mentor
                        pm_i = new PlacementMentor();
                        pm_i.setPlacement(newObj);
                        pm_i.setMentor(mentor_i);
                        ((DaoSession)daoSession).getPlacementMentorDao().insert(pm_i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Persists the uniqueID and date changes; the link rows were already inserted through
        // their own DAOs.
        newObj.update();
        return newObj;
    }

    public static MkmVO selectById(AbstractDaoSession daoSession, String entityKey){
        // Compares the PlacementID column with the string key; if several rows share it, the first
        // one returned is used, and no match gives null.
        List<Placement> results = ((DaoSession)daoSession)
                .getPlacementDao().queryBuilder()
                .where(PlacementDao.Properties.PlacementID.eq(entityKey))
                .list();
        return results.size()>0 ? results.get(0) : null;
    }

    public String itemID(){
        return this.placementID;
    }
    public String itemType(){
        return null;
    }
    public String itemLabel(){
        return null;
    }
    public List<MkmVO> navChildren(){
        return null;
    }
    public List<MkmVO> itemChildren(){
        return null;
    }


    /**
     * Each call builds a new list from the cached link rows, resolving each link's Activity.
     */
    public List<Activity> activitiesList(){
        List<Activity> result = new ArrayList<Activity>();
        for(PlacementActivity pa : this.getActivities()){
            result.add(pa.getActivity());
        }
        // Sort them
        Collections.sort(result,  new Comparator<Activity>(){
            @Override
            public int compare(Activity a, Activity b) {
                Integer aInt = (a.getDisplayIndex()==null) ? 0 : a.getDisplayIndex();
                Integer bInt = (b.getDisplayIndex()==null) ? 0 : b.getDisplayIndex();
                return aInt.compareTo(bInt);
            }
        });
        return result;
    }

    public List<Location> locationsList(){
        List<Location> result = new ArrayList<Location>();
        for(PlacementLocation pl : this.getLocations()){
            result.add(pl.getLocation());
        }

        // Sort them
        if(1 < result.size()){
            Collections.sort(result,  new Comparator<Location>(){
                @Override
                public int compare(Location a, Location b) {
                    Integer aInt = (a.getDisplayIndex()==null) ? 0 : a.getDisplayIndex();
                    Integer bInt = (b.getDisplayIndex()==null) ? 0 : b.getDisplayIndex();
                    return aInt.compareTo(bInt);
                }
            });
        }

        return result;
    }

    public List<Mentor> mentorsList(){
        List<Mentor> result = new ArrayList<Mentor>();
        for(PlacementMentor pm : this.getMentors()){
            result.add(pm.getMentor());
        }
        // Sort them
        Collections.sort(result,  new Comparator<Mentor>(){
            @Override
            public int compare(Mentor a, Mentor b) {
                return a.getName().compareTo(b.getName());
            }
        });
        return result;
    }

    /**
     * Returns "start - end" when both dates are set, "From: start" or "To: end" when only one is
     * set, and an empty string when neither is; every date goes through Utils.dateFormatter.
     */
    public String dateRangeString(){
        String result = "";

        if(dateFrom != null && dateTo != null){
            result = Utils.dateFormatter().format(dateFrom) + " - " + Utils.dateFormatter().format(dateTo);
        } else {
            if(dateFrom != null){
                result = "From: " + Utils.dateFormatter().format(dateFrom);
            } else if(dateTo != null){
                result = "To: " + Utils.dateFormatter().format(dateTo);
            }
        }
        return result;
    }

}
