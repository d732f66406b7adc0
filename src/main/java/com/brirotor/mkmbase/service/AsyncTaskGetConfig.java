/*
 * Retrieves the app settings from the Config/GetSettings endpoint on a background thread. It gives
 * the HTTP code and raw JSON body to the listener on the main thread. doInBackground stores the
 * code in a field for onPostExecute. On success that method marks a per-user "YES" preference
 * keyed by this class's tag; otherwise it logs a service error labelled "Config".
 */
package com.brirotor.mkmbase.service;

import android.content.Context;
import android.os.AsyncTask;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.service.listener.IAsyncTaskGetConfigListener;
import com.brirotor.mkmbase.utils.Utils;

public class AsyncTaskGetConfig extends AsyncTask<String, Void, String> {
    static final String TAG = "AsyncTaskGetConfig";

    IAsyncTaskGetConfigListener mCallbackISyncTaskGetConfigListener;
    Context context;
    int responseCode;

    public AsyncTaskGetConfig(Context context, IAsyncTaskGetConfigListener mCallbackISyncTaskGetConfigListener) {
        this.context = context;
        this.mCallbackISyncTaskGetConfigListener = mCallbackISyncTaskGetConfigListener;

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
        String requestURL = delegate.serviceRoot() + "/api/Config/GetSettings";
        WebServiceUtils.RequestJsonResults result = WebServiceUtils.getRequestJson(
                WebServiceUtils.buildNewRequest(requestURL, "GET"));
        // Kept in a field because the task's return value carries only the body. AsyncTask runs
        // onPostExecute after doInBackground, so the value is set by the time it is read.
        responseCode = result.responseCode;
        return result.requestJson;
    }

    protected void onPostExecute(String result) {
        if (responseCode == WebServiceUtils.RESPONSE_OK) {
            String currentUserId = Delegate.inst().getModel().getUser().getUserID();
            // Saved only when the preference does not yet read "YES", so it is written at most
            // once per user.
            if (!"YES".equals(Utils.retrieveUserPreference(TAG, currentUserId)))
                Utils.saveUserPreference(TAG, "YES", currentUserId);
        } else {
            AppEvent.log("Error", "Config", null, true, AppEvent.SERVICE, responseCode + "", result);
        }
        // Reached on both paths. The listener decides what a non-OK code means, and it receives
        // whatever body came back.
        this.mCallbackISyncTaskGetConfigListener.asyncTaskGetConfigResult(responseCode, result);
    }

}
