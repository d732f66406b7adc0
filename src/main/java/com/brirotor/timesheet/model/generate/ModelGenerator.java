/*
 * Builds a greenDAO schema and generates the entity, DAO and DaoMaster sources from it when main
 * runs. main first creates six entity types, each extending MkmVO with a long id. It then links
 * them: placements to activities, locations and mentors through generated join entities; a user
 * placement to activities, locations, mentors and placements through a foreign key on the child;
 * and timesheet entries to their placement, activity, location and mentor. The relationship
 * helpers take the Entity objects returned by the creators, so every entity must exist before any
 * link is added.
 */
package com.brirotor.timesheet.model.generate;

import de.greenrobot.daogenerator.DaoGenerator;
import de.greenrobot.daogenerator.Entity;
import de.greenrobot.daogenerator.Property;
import de.greenrobot.daogenerator.Schema;
import de.greenrobot.daogenerator.ToMany;
import de.greenrobot.daogenerator.ToOne;

import java.io.File;
import java.io.IOException;

/**
 * Run this code via the IDE to generate your DAOs
 */
public class ModelGenerator {

    // vanilla constants
    static int SCHEMA_VERSION = 3;
    /**
     * Package that DaoGenerator writes the generated classes into; TimesheetUpdateHelper imports
     * DaoMaster from this package.
     */
    static String PKG_BASE = "com.brirotor.timesheet.model.base";

    /**
     * Nothing here catches what the generator throws, so any failure ends the run with a stack
     * trace.
     */
    public static void main(String[] args) throws IOException, Exception {

        // Increase schema version for migrations
        Schema schema = new Schema(SCHEMA_VERSION, PKG_BASE);
        // Keep sections let hand-written code between the KEEP markers in generated entity files
        // survive regeneration, so custom entity methods are not lost when this is rerun.
        schema.enableKeepSectionsByDefault();

        // The returned Entity objects are the handles that the relationship helpers below add
        // foreign key columns and relations to.
        Entity mkmActivity = addActivity(schema);
        Entity mkmLocation = addLocation(schema);
        Entity mkmMentor = addMentor(schema);

        Entity mkmPlacement = addPlacement(schema);
        Entity mkmTimesheet = addTimesheetEntry(schema);

        // These are for the logged in user
        Entity mkmUserPlacement = addUserPlacement(schema);

        // Relationships
        addPlacementActivities(schema, mkmPlacement, mkmActivity);
        addPlacementLocations(schema, mkmPlacement, mkmLocation);
        addPlacementMentors(schema, mkmPlacement, mkmMentor);
        // Unlike the three links above, entries get a plain foreign key column on TimesheetEntry,
        // so each entry belongs to at most one placement.
        addPlacementEntries(schema, mkmPlacement, mkmTimesheet);

        // Each of these puts a nullable foreign key to UserPlacement on the child entity, so an
        // activity, location, mentor or placement row can belong to at most one user placement.
        addUserPlacementActivities(schema, mkmUserPlacement, mkmActivity);
        addUserPlacementLocations(schema, mkmUserPlacement, mkmLocation);
        addUserPlacementMentors(schema, mkmUserPlacement, mkmMentor);
        addUserPlacementPlacements(schema, mkmUserPlacement, mkmPlacement);

        // LookUp information
        addActivityEntries(schema, mkmActivity, mkmTimesheet);
        addLocationEntries(schema, mkmLocation, mkmTimesheet);
        addMentorEntries(schema, mkmMentor, mkmTimesheet);

        // Generated sources are written to "src" relative to the working directory.
        System.out.print(new File(".").getAbsolutePath());
        // The working directory printed above shows where this relative "src" path resolves.
        new DaoGenerator().generateAll(schema, "src");
    }

    /**
     * Adds me_mentorId to TimesheetEntry and wires both directions over that one column: a to-one
     * named mentor on the entry and a to-many named timesheetEntries on Mentor. The Mentor passed
     * in is returned.
     */
    private static Entity addMentorEntries(Schema _schema, Entity _mkmMentor, Entity _mkmTimesheet) {

        Entity _entity = _mkmMentor;
        // Each column name carries a short prefix, which keeps the four foreign keys added to
        // TimesheetEntry (pte_, ae_, le_, me_) distinct.
        Property _toProperty = _mkmTimesheet.addLongProperty("me_mentorId").getProperty();

        ToOne _toJoinFrom = _mkmTimesheet.addToOne(_entity, _toProperty);
        _toJoinFrom.setName("mentor");
        ToMany _toJoinEntries = _entity.addToMany(_mkmTimesheet, _toProperty);
        _toJoinEntries.setName("timesheetEntries");
        return _entity;
    }

    /**
     * Same shape as addMentorEntries: le_locationId gives the entry's location to-one and
     * Location's timesheetEntries to-many.
     */
    private static Entity addLocationEntries(Schema _schema, Entity _mkmLocation, Entity _mkmTimesheet) {

        Entity _entity = _mkmLocation;
        Property _toProperty = _mkmTimesheet.addLongProperty("le_locationId").getProperty();

        ToOne _toJoinFrom = _mkmTimesheet.addToOne(_entity, _toProperty);
        _toJoinFrom.setName("location");
        ToMany _toJoinEntries = _entity.addToMany(_mkmTimesheet, _toProperty);
        _toJoinEntries.setName("timesheetEntries");
        return _entity;
    }

    /**
     * Same shape again: ae_activityId gives the entry's activity to-one and Activity's
     * timesheetEntries to-many.
     */
    private static Entity addActivityEntries(Schema _schema, Entity _mkmActivity, Entity _mkmTimesheet) {

        Entity _entity = _mkmActivity;
        Property _toProperty = _mkmTimesheet.addLongProperty("ae_activityId").getProperty();

        ToOne _toJoinFrom = _mkmTimesheet.addToOne(_entity, _toProperty);
        _toJoinFrom.setName("activity");
        ToMany _toJoinEntries = _entity.addToMany(_mkmTimesheet, _toProperty);
        _toJoinEntries.setName("timesheetEntries");
        return _entity;
    }

    /**
     * Gives Placement an upp_userPlacementId column, plus relations named userPlacement on
     * Placement and placements on UserPlacement. The three helpers below repeat this for mentors,
     * locations and activities with their own column prefixes.
     */
    private static Entity addUserPlacementPlacements(Schema _schema, Entity _entity, Entity _toEntity) {

        Property _toProperty = _toEntity.addLongProperty("upp_userPlacementId").getProperty();

        ToOne _toJoinFrom = _toEntity.addToOne(_entity, _toProperty);
        _toJoinFrom.setName("userPlacement");
        ToMany _toJoinTo = _entity.addToMany(_toEntity, _toProperty);
        _toJoinTo.setName("placements");
        return _entity;
    }

    private static Entity addUserPlacementMentors(Schema _schema, Entity _entity, Entity _toEntity) {

        Property _toProperty = _toEntity.addLongProperty("upm_userPlacementId").getProperty();

        ToOne _toJoinFrom = _toEntity.addToOne(_entity, _toProperty);
        _toJoinFrom.setName("userPlacement");
        ToMany _toJoinTo = _entity.addToMany(_toEntity, _toProperty);
        _toJoinTo.setName("mentors");
        return _entity;
    }

    private static Entity addUserPlacementLocations(Schema _schema, Entity _entity, Entity _toEntity) {

        Property _toProperty = _toEntity.addLongProperty("upl_userPlacementId").getProperty();
        ToOne _toJoinFrom = _toEntity.addToOne(_entity, _toProperty);
        _toJoinFrom.setName("userPlacement");
        ToMany _toJoinTo = _entity.addToMany(_toEntity, _toProperty);
        _toJoinTo.setName("locations");
        return _entity;
    }

    private static Entity addUserPlacementActivities(Schema _schema, Entity _entity, Entity _toEntity) {

        Property _toProperty = _toEntity.addLongProperty("upa_userPlacementId").getProperty();
        ToOne _toJoinFrom = _toEntity.addToOne(_entity, _toProperty);
        _toJoinFrom.setName("userPlacement");
        ToMany _toJoinTo = _entity.addToMany(_toEntity, _toProperty);
        _toJoinTo.setName("activities");
        return _entity;
    }

    /**
     * pte_placementId on TimesheetEntry yields the entry's placement to-one and Placement's
     * timesheetEntries to-many.
     */
    private static Entity addPlacementEntries(Schema _schema, Entity _entity, Entity _toEntity) {

        Property _toProperty = _toEntity.addLongProperty("pte_placementId").getProperty();
        ToOne _toJoinFrom = _toEntity.addToOne(_entity, _toProperty);
        _toJoinFrom.setName("placement");
        ToMany _toJoinTo = _entity.addToMany(_toEntity, _toProperty);
        _toJoinTo.setName("timesheetEntries");
        return _entity;
    }

    /**
     * Many-to-many through a PlacementMentor join entity that holds one non-null foreign key per
     * side. Placement.mentors and Mentor.placements are lists of join rows, not of the far entity,
     * so reaching a Mentor from a Placement means following each join row's to-one. The join
     * entity is returned.
     */
    private static Entity addPlacementMentors(Schema _schema, Entity _entity, Entity _toEntity) {
        Entity _join = _schema.addEntity("PlacementMentor");
        _join.setSuperclass("MkmVO");
        _join.addIdProperty();
        // notNull makes the column a primitive long that must be set, so a join row always has
        // both ends.
        Property _joinProperty = _join.addLongProperty("pm_placementID").notNull().getProperty();
        ToMany _toJoinFrom = _entity.addToMany(_join, _joinProperty);
        _join.addToOne(_entity, _joinProperty);
        _toJoinFrom.setName("mentors");
        Property _joinProperty2 = _join.addLongProperty("pm_mentorID").notNull().getProperty();
        ToMany _toJoinTo = _toEntity.addToMany(_join, _joinProperty2);
        _join.addToOne(_toEntity, _joinProperty2);
        _toJoinTo.setName("placements");
        return _join;
    }

    /**
     * Same join pattern as addPlacementMentors: PlacementLocation carries pl_placementID and
     * pl_locationID.
     */
    private static Entity addPlacementLocations(Schema _schema, Entity _entity, Entity _toEntity) {
        Entity _join = _schema.addEntity("PlacementLocation");
        _join.setSuperclass("MkmVO");
        _join.addIdProperty();
        Property _joinProperty = _join.addLongProperty("pl_placementID").notNull().getProperty();
        ToMany _toJoinFrom = _entity.addToMany(_join, _joinProperty);
        _join.addToOne(_entity, _joinProperty);
        _toJoinFrom.setName("locations");
        Property _joinProperty2 = _join.addLongProperty("pl_locationID").notNull().getProperty();
        ToMany _toJoinTo = _toEntity.addToMany(_join, _joinProperty2);
        _join.addToOne(_toEntity, _joinProperty2);
        _toJoinTo.setName("placements");
        return _join;
    }

    /**
     * Same join pattern again: PlacementActivity carries pa_placementID and pa_activityID.
     */
    private static Entity addPlacementActivities(Schema _schema, Entity _entity, Entity _toEntity) {
        Entity _join = _schema.addEntity("PlacementActivity");
        _join.setSuperclass("MkmVO");
        _join.addIdProperty();
        Property _joinProperty = _join.addLongProperty("pa_placementID").notNull().getProperty();
        ToMany _toJoinFrom = _entity.addToMany(_join, _joinProperty);
        _join.addToOne(_entity, _joinProperty);
        _toJoinFrom.setName("activities");
        Property _joinProperty2 = _join.addLongProperty("pa_activityID").notNull().getProperty();
        ToMany _toJoinTo = _toEntity.addToMany(_join, _joinProperty2);
        _join.addToOne(_toEntity, _joinProperty2);
        _toJoinTo.setName("placements");

        return _join;
    }

    /**
     * The string identifiers userID and userPlacementID are separate from the long id that the
     * user-placement foreign keys point to.
     */
    private static Entity addUserPlacement(Schema _schema) {
        Entity _entity = _schema.addEntity("UserPlacement");
        _entity.setSuperclass("MkmVO");
        _entity.addIdProperty();
        _entity.addStringProperty("userID");
        _entity.addStringProperty("userPlacementID");
        return _entity;
    }

    private static Entity addTimesheetEntry(Schema _schema) {
        Entity _entity = _schema.addEntity("TimesheetEntry");
        _entity.setSuperclass("MkmVO");
        _entity.addIdProperty();
        _entity.addBooleanProperty("approved");
        _entity.addDateProperty("dateOccurred");
        // The length is held in a date's hour and minute; AsyncTaskSubmitTimesheetEntry converts
        // it to minutes as hour times 60 plus minute.
        _entity.addDateProperty("duration");
        _entity.addStringProperty("timesheetEntryID");
        _entity.addStringProperty("userID");
        return _entity;
    }

    /**
     * placementID, not the long id, is what the submit request sends as its first path segment.
     */
    private static Entity addPlacement(Schema _schema) {
        Entity _entity = _schema.addEntity("Placement");
        _entity.setSuperclass("MkmVO");
        _entity.addIdProperty();
        _entity.addDateProperty("dateFrom");
        _entity.addDateProperty("dateTo");
        _entity.addStringProperty("placementID");
        _entity.addStringProperty("uniqueID");
        return _entity;
    }

    // Structural Defaults Data Sets

    private static Entity addMentor(Schema _schema) {
        Entity _entity = _schema.addEntity("Mentor");

        _entity.setSuperclass("MkmVO");
        _entity.addIdProperty();
        _entity.addStringProperty("email");
        _entity.addStringProperty("mentorID");
        _entity.addStringProperty("name");
        return _entity;
    }

    private static Entity addLocation(Schema _schema) {
        Entity _entity = _schema.addEntity("Location");

        _entity.setSuperclass("MkmVO");
        _entity.addIdProperty();
        _entity.addStringProperty("desc");
        _entity.addIntProperty("displayIndex");
        _entity.addStringProperty("locationID");
        _entity.addStringProperty("name");
        return _entity;
    }

    private static Entity addActivity(Schema _schema) {
        Entity _entity = _schema.addEntity("Activity");

        _entity.setSuperclass("MkmVO");
        _entity.addIdProperty();
        _entity.addStringProperty("activityID");
        _entity.addIntProperty("displayIndex");
        _entity.addStringProperty("name");
        _entity.addStringProperty("option");
        // The submit request sends optionID, not activityID, as its activity segment.
        _entity.addStringProperty("optionID");
        _entity.addBooleanProperty("usesDuration");
        return _entity;
    }

}
