/*
 * Runs a network-access check off the main thread. When the check yields a string, it also sends a
 * GET request to that string as a URL to capture the HTTP response code. doInBackground stores the
 * code in a field. onPostExecute then passes that code, the check's result and the
 * user-interaction flag to the listener on the main thread.
 */
package com.brirotor.mkmbase.service;

import android.os.AsyncTask;
import android.util.Log;

import com.brirotor.mkmbase.service.listener.IAsyncTaskCheckDetailedNetworkAccessListener;

public class AsyncTaskCheckDetailedNetworkAccess extends AsyncTask<Void, Void, String> {
    static final String TAG = "AsyncTaskCheckDNA";

    private IAsyncTaskCheckDetailedNetworkAccessListener asyncTaskCheckNetworkAccessListener;
    private String location;
    private boolean fromUserInteraction;
    /**
     * Stays 0 when the check returns null, because no follow-up request is made in that case.
     */
    int responseCode;

    public AsyncTaskCheckDetailedNetworkAccess(IAsyncTaskCheckDetailedNetworkAccessListener asyncTaskCheckNetworkAccessListener,
            String location, boolean fromUserInteraction) {
        this.asyncTaskCheckNetworkAccessListener = asyncTaskCheckNetworkAccessListener;
        this.location = location;
        this.fromUserInteraction = fromUserInteraction;
    }

    public String getLocation() {
        return this.location;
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
    protected String doInBackground(Void... params) {
        // The returned string becomes the URL of the follow-up request below. A null result skips
        // that request, and the listener then receives 0 and null.
        String result = WebServiceUtils.checkNetworkAccess(location);
        if (result != null) {
            WebServiceUtils.RequestJsonResults results = WebServiceUtils.getRequestJson(
                WebServiceUtils.buildNewRequest(result, "GET"));
            // Only the status code of the follow-up GET is kept; its body is dropped, and the
            // check's own string is what gets returned.
            responseCode = results.responseCode;
        }
        return result;
    }

    protected void onPostExecute(String result) {
        Log.i(TAG, "onPostExecute: Starting: result = " + result);
        // Runs on the main thread after doInBackground. The listener is called without a null
        // check, so it must be supplied at construction.
        this.asyncTaskCheckNetworkAccessListener.asyncTaskCheckDetailedNetworkAccessResult(responseCode, result, fromUserInteraction);
    }

}
