/*
 * Fetches one user group from the server in the background and returns the raw response text and
 * HTTP status to a listener, together with the group. doInBackground formats the group ID into the
 * usergroups path under the service root and stores the status in responseCode. onPostExecute logs
 * a non-OK status and then always passes the result on. The arguments passed to execute are
 * ignored.
 */
package com.brirotor.assessment.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.brirotor.assessment.model.base.GroupVO;
import com.brirotor.assessment.service.listener.IAsyncTaskGetGroupListener;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.service.WebServiceUtils;

import java.net.URL;

/**
 * Class used to make web services call to fetch a user group.
 */
public class AsyncTaskGetGroup extends AsyncTask<String, Void, String> {

    static final String TAG ="AsyncTaskGetGroup";
    /**
     * Set by doInBackground and read in onPostExecute; it stays 0 when the request throws.
     */
    int responseCode;
    GroupVO group;
    IAsyncTaskGetGroupListener mCallbackISyncTaskGetGroupListener;
    Context context;

    public AsyncTaskGetGroup(Context context, IAsyncTaskGetGroupListener callback, GroupVO group){
        this.context = context;
        mCallbackISyncTaskGetGroupListener = callback;
        this.group = group;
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
    protected String doInBackground(String... arg0) { 
    	
    	String fetchUrl = Delegate.inst().serviceRoot()+String.format(AssessmentWebServiceUtils.PATH_FETCH_GROUP,group.getGroupID());
        String jsonString = null;

        try {
            URL url = new URL(fetchUrl);

            Pair<String, Integer> t = WebServiceUtils.GetUrlConnectionToString(url);
            jsonString = t.first;
            responseCode = t.second;
            
        } catch(Exception e){
            AppEvent.log("Exception", "AsyncTaskGetGroup", null, true, AppEvent.APP, e);
        }
        return jsonString;
    }

    @Override
    protected void onPostExecute(String result) {

        // Errors are logged against the group ID with the status and body, and the listener is
        // called in every case.
        if (responseCode != WebServiceUtils.RESPONSE_OK)
            AppEvent.log( "Error", "Group", group.getGroupID(), true, AppEvent.SERVICE, responseCode+"", result);

        mCallbackISyncTaskGetGroupListener.asyncTaskGetGroupResult(group, responseCode, result);

    }

}
