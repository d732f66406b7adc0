/*
 * Fetches data from the server in the background with a GET on the service root plus
 * PATH_GET_PLACEMENTS. It hands the HTTP status and body to the listener on the main thread.
 * doInBackground stores the status in responseCode, which onPostExecute reads afterwards. A failed
 * request is only logged, leaving responseCode at 0 and the body null, and those values still
 * reach the listener.
 */
package com.brirotor.timesheet.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.service.WebServiceUtils;
import com.brirotor.mkmbase.sync.SyncDelegate;
import com.brirotor.timesheet.service.listener.IAsyncTaskGetPlacementsListener;

import java.net.URL;

public class AsyncTaskGetPlacements extends AsyncTask<String, Void, String> {

    int responseCode;
    static final String TAG = "AsyncTaskGetPlacements";
    Context context;
    IAsyncTaskGetPlacementsListener mCallbackISyncTaskGetPlacementsListener;
    SyncDelegate delegate;
    String msg;

    public AsyncTaskGetPlacements(Context context, IAsyncTaskGetPlacementsListener _mCallbackISyncTaskGetPlacementsListener,
                                   SyncDelegate _delegate, String _msg) {
        super();
        this.context = context;
        mCallbackISyncTaskGetPlacementsListener = _mCallbackISyncTaskGetPlacementsListener;
        delegate = _delegate;
        msg = _msg;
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
        String link = Delegate.inst().serviceRoot() + TimesheetWebServiceUtils.PATH_GET_PLACEMENTS;
        String stringResponse = null;

        try {
            Pair<String, Integer> responsePair = WebServiceUtils.UrlConnectionToString("GET" ,new URL(link));
            stringResponse = responsePair.first;
            responseCode = responsePair.second;
            System.out.println("GetPlacements service : "+link);

        } catch (Exception _e) {
            AppEvent.log("Exception", TAG, null, true, AppEvent.APP, _e);
        }

        return stringResponse;
    }

    @Override
    protected void onPostExecute(String _result) {
        // Any status other than RESPONSE_OK is logged as a service error; the listener is called
        // either way.
        if(responseCode != WebServiceUtils.RESPONSE_OK)
            AppEvent.log("Error", "Placements", null, true, AppEvent.SERVICE, responseCode+"", _result);

        // Update listener to handle outcome
        mCallbackISyncTaskGetPlacementsListener.asyncTaskGetPlacementsResult(responseCode,_result);
    }
}
