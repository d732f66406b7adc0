/*
 * Holds the string keys shared by the timesheet module: a preference key, context keys, date and
 * duration format patterns, user-string label keys and item type names.
 */
package com.brirotor.timesheet.constants;

public class TimesheetConstants {

    /**
     * Preference key read by TimesheetDelegate.isFunction, where the stored value is parsed as a
     * boolean.
     */
    public static final String kTIMESHEETS_ENABLED = "timeSheetEnabled";

    /**
     * When its value equals YES, TimesheetDelegate.xibClass shows the approval fragment.
     */
    public static final String kCONTEXT_APPROVAL = "approval";
    public static final String kCONTEXT_APPROVAL_ENTRIES = "approvalEntries";

    /**
     * When YES and a Location child is selected, TimesheetDelegate.actionMenu offers the timesheet
     * menu.
     */
    public static final String kCONTEXT_APPROVAL_MENTOR = "approvalMentor";

    public static final String kENTRY_DATE_STR = "dd MMMM yyyy";

    /**
     * The quoted letters print as literal suffixes, giving for example 07h30m.
     */
    public static final String kENTRY_DURATION_STR = "HH'h'mm'm'";

    public static final String CSPLACEMENTS = "csPlacements";
    public static final String CSPLACEMENTS_V = "csPlacements_v";
    public static final String CSPLACEMENT = "csPlacement";
    public static final String CSPLACEMENT_V = "csPlacement_v";

    /**
     * The _V keys are read as user strings that supply the timesheet labels used in names and
     * progress messages.
     */
    public static final String CSTIMESHEETS = "csTimesheets";
    public static final String CSTIMESHEETS_V = "csTimesheets_v";
    public static final String CSTIMESHEET = "csTimesheet";
    public static final String CSTIMESHEET_V = "csTimesheet_v";

    public static final String CSACTIVITY_TYPE = "csActivityType";
    public static final String CSACTIVITY_TYPE_V = "csActivityType_v";

    public static final String CSMENTOR = "csMentor";
    public static final String CSMENTOR_V = "csMentor_v";


    /**
     * TimesheetDelegate.name compares against TIMESHEET to decide whether to substitute the
     * new-entry title.
     */
    public static final String TIMESHEET = "Timesheet";
    public static final String TIMESHEETS = "Timesheets";
    public static final String PLACEMENT = "Placement";

}
