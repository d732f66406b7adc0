/*
 * Adds the dashboard request path, a format string filled with the item id and then the user id.
 */
package com.brirotor.dashboard.service;

import com.brirotor.mkmbase.service.WebServiceUtils;

public class DashboardWebServiceUtils extends WebServiceUtils{
	
    public static final String PATH_GET_DASHBOARD          		  = "/api/studentDashboard/getJson/%1$s/%2$s";
    
}
