/*
 * Shared string keys for the dashboard module: names of local dictionary models, their "_v"
 * counterparts, database names, and context and setting keys.
 */
package com.brirotor.dashboard.constants;

public class DashboardConstants {
    //local dictionary models
    public static final String CSDASHBOARDS = "csDashboards";
    public static final String CSRESPONSES = "csResponses";
    public static final String CSDASHBOARD = "csDashboard";
    public static final String CSRESPONSE = "csResponse";

    /**
     * DashboardDelegate reads CSDASHBOARDS_V through the user's str() as the label for its
     * received sync count.
     */
    public static final String CSDASHBOARDS_V = "csDashboards_v";
    public static final String CSRESPONSES_V = "csResponses_v";
    public static final String CSDASHBOARD_V = "csDashboard_v";
    public static final String CSRESPONSE_V = "csResponse_v";
    public static final String CSASSESSMENT_V = "csAssessment_v";

    //db
    public static final String DASHBOARDS = "Dashboards";
    public static final String DASHBOARD = "Dashboard";

    public static final String kCONTEXT_SELECT_TUTORS = "selectTutors";
    public static final String kCONTEXT_TUTORS_SELECTED = "tutorsSelected";
    public static final String kCONTEXT_BACK = "back";
    public static final String kDASHBOARD_ENABLED = "dashboardEnabled";
}
