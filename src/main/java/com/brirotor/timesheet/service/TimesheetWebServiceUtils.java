/*
 * Relative paths appended to the service root; the submit path takes five positional format
 * arguments in order.
 */
package com.brirotor.timesheet.service;

import com.brirotor.mkmbase.service.WebServiceUtils;

public class TimesheetWebServiceUtils extends WebServiceUtils {

    public static final String PATH_GET_PLACEMENTS = "/api/GetActivityTypes";
    public static final String PATH_SUBMIT_TIMESHEET_ENTRY = "/api/SubmitTimeSheet/%1$s/%2$s/%3$s/%4$s/%5$s";
}
