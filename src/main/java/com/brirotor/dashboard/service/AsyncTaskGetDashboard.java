/*
 * Fetches a dashboard's JSON for one item and user off the main thread and hands the body and HTTP
 * status back to a listener on the UI thread. doInBackground builds the request URL, stores the
 * status in a field and returns the body. onPostExecute reads that field, logs a service event for
 * any non-OK status, then calls the listener.
 */
package com.brirotor.dashboard.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.brirotor.dashboard.service.listener.IAsyncTaskGetDashboardListener;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.service.WebServiceUtils;

import java.net.URL;

@SuppressWarnings("unchecked")
public class AsyncTaskGetDashboard extends AsyncTask<String, Void, String> {
	
	static final String TAG = "AsyncTaskGetDashboard";
	
	Context context;
	ItemSummary item;
	String userID;
	IAsyncTaskGetDashboardListener mCallbackISyncTaskGetDashboardListener;
	
	/**
	 * Stays 0 if the request throws before a status is read, so the listener then receives 0 with
	 * a null body.
	 */
	int responseCode;
	
    public AsyncTaskGetDashboard(Context context, IAsyncTaskGetDashboardListener callback, ItemSummary item, String userID)
	  {
	    this.context                               = context;
	    this.mCallbackISyncTaskGetDashboardListener = callback;
	    this.item                                  = item;
	    this.userID                                = userID;
	  }
	
	@Override
	protected void onPreExecute() {
        super.onPreExecute();

	}
	
	@Override
	protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);

	}

	@Override
	protected String doInBackground(String... strings) {
		
		// PATH_GET_DASHBOARD takes the item id and then the user id, so item "42" and user "u7"
		// give the service root plus "/api/studentDashboard/getJson/42/u7".
		String url = Delegate.inst().serviceRoot() + String.format(DashboardWebServiceUtils.PATH_GET_DASHBOARD, item.itemID(), userID);
	
		String s = null;
		
	    try { 
	    	Pair<String, Integer> result = WebServiceUtils.GetUrlConnectionToString(new URL(url));
	    	s              = result.first;
	    	responseCode   = result.second;
	    	
	    } catch (Exception e) {
	    	// Failures are logged and not rethrown, so s stays null.
	    	AppEvent.log("Exception", TAG, null, true, AppEvent.APP, e);
	    }
	    
	    return s;  
	}
	
	@Override
	protected void onPostExecute(String result) {

		if (responseCode != WebServiceUtils.RESPONSE_OK)
			AppEvent.log("Error", item.getItemType(), item.getItemID(),
					true, AppEvent.SERVICE, responseCode + "", result);
		
	    // Called on every outcome, errors included, so the listener must cope with a null result
	    // string.
	    mCallbackISyncTaskGetDashboardListener.asyncTaskGetDashboardResult(item, responseCode, result);
	    
    }

}
