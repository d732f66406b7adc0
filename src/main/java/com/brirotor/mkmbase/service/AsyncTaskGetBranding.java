/*
 * Fetches the branding data as a JSON string from the GetBranding endpoint on a background thread.
 * It hands the status code and body to the listener on the main thread. A successful response sets
 * a per-user "YES" preference under this class's tag. Any other code is logged as a service event
 * together with the body.
 */
package com.brirotor.mkmbase.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.service.listener.IAsyncTaskGetBrandingListener;
import com.brirotor.mkmbase.utils.Utils;

public class AsyncTaskGetBranding extends AsyncTask<String, Void, String> {
    static final String TAG = "AsyncTaskGetBranding";

    IAsyncTaskGetBrandingListener mCallbackISyncTaskGetBrandingListener;
    Context context;
    int responseCode;

    public AsyncTaskGetBranding(Context context, IAsyncTaskGetBrandingListener mCallbackISyncTaskGetBrandingListener) {
        this.context = context;
        this.mCallbackISyncTaskGetBrandingListener = mCallbackISyncTaskGetBrandingListener;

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
        // serviceRoot supplies the base URL, and the request is a plain GET with no query
        // parameters.
        String requestURL = delegate.serviceRoot() + "/api/Brandings/GetBranding";
        WebServiceUtils.RequestJsonResults result = WebServiceUtils.getRequestJson(
                WebServiceUtils.buildNewRequest(requestURL, "GET"));
        // Kept in a field because doInBackground can return only the body. onPostExecute reads it
        // afterwards on the main thread.
        responseCode = result.responseCode;
        return result.requestJson;
    }

    protected void onPostExecute(String result) {
        Log.i(TAG, "onPostExecute: Starting: result = " + result);
        // Only an exact match with RESPONSE_OK counts as success. Every other code is logged along
        // with the returned body.
        if (responseCode == WebServiceUtils.RESPONSE_OK) {
            String currentUserId = Delegate.inst().getModel().getUser().getUserID();
            // The check avoids rewriting a preference that already holds "YES".
            if (!"YES".equals(Utils.retrieveUserPreference(TAG, currentUserId)))
                Utils.saveUserPreference(TAG, "YES", currentUserId);
        } else {
            AppEvent.log("Error", "Branding", null, true, AppEvent.SERVICE, responseCode + "", result);
        }
        // Called for success and failure alike, so the listener has to inspect the code itself. It
        // is not null-checked.
        this.mCallbackISyncTaskGetBrandingListener.asyncTaskGetBrandingResult(responseCode, result);
    }

}
