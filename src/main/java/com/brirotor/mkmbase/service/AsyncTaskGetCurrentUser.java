/*
 * Requests the current user's record from the Users/Current endpoint on a background thread. It
 * returns the JSON body, with the HTTP code, to the listener on the main thread. The code travels
 * from doInBackground to onPostExecute through a field. onPostExecute logs the result, marks a
 * per-user "YES" preference under this class's tag on success, and logs a "User" service error
 * otherwise.
 */
package com.brirotor.mkmbase.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.service.listener.IAsyncTaskGetCurrentUserListener;
import com.brirotor.mkmbase.utils.Utils;

public class AsyncTaskGetCurrentUser extends AsyncTask<String, Void, String> {
    static final String TAG = "AsyncTaskGetCurrentUser";

    IAsyncTaskGetCurrentUserListener mCallbackISyncTaskGetCurrentUserListener;
    Context context;
    int responseCode;

    public AsyncTaskGetCurrentUser(Context context, IAsyncTaskGetCurrentUserListener mCallbackISyncTaskGetCurrentUserListener) {
        this.context = context;
        this.mCallbackISyncTaskGetCurrentUserListener = mCallbackISyncTaskGetCurrentUserListener;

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
        Delegate delegate = Delegate.inst();
        String currentUserId = delegate.getModel().getUser().getUserID();
        String requestURL = delegate.serviceRoot() + "/api/Users/Current";
        WebServiceUtils.RequestJsonResults result = WebServiceUtils.getRequestJson(
                WebServiceUtils.buildNewRequest(requestURL, "GET"));
        // The status is stored before returning, so onPostExecute can branch on it even when the
        // body is an error payload.
        responseCode = result.responseCode;
        return result.requestJson;
    }

    protected void onPostExecute(String result) {
        Log.i(TAG, "onPostExecute: Starting: result = " + result);
        if (responseCode == WebServiceUtils.RESPONSE_OK) {
            // The user ID is read from the model again on the main thread, so the preference is
            // keyed to whoever is current when the response arrives.
            String currentUserId = Delegate.inst().getModel().getUser().getUserID();
            if (!"YES".equals(Utils.retrieveUserPreference(TAG, currentUserId)))
                Utils.saveUserPreference(TAG, "YES", currentUserId);
        } else {
            // The error event carries the code as text together with the response body.
            AppEvent.log("Error", "User", null, true, AppEvent.SERVICE, responseCode + "", result);
        }
        // Called on every path without a null check, so the listener given to the constructor must
        // not be null.
        this.mCallbackISyncTaskGetCurrentUserListener.asyncTaskGetCurrentUserResult(responseCode, result);
    }

}
