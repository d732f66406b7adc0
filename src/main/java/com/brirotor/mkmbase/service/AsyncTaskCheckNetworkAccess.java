/*
 * Runs the network-access check for the stored location on a background thread. It reports the
 * string result, with the flag saying whether a user action started it, to the listener on the
 * main thread. No follow-up request is made and no response code is reported.
 */
package com.brirotor.mkmbase.service;

import android.os.AsyncTask;
import android.util.Log;

import com.brirotor.mkmbase.service.listener.IAsyncTaskCheckNetworkAccessListener;

public class AsyncTaskCheckNetworkAccess extends AsyncTask<Void, Void, String> {
    static final String TAG = "AsyncTaskCheckNA";

    private IAsyncTaskCheckNetworkAccessListener asyncTaskCheckNetworkAccessListener;
    private String location;
    private boolean fromUserInteraction;

    public AsyncTaskCheckNetworkAccess(IAsyncTaskCheckNetworkAccessListener asyncTaskCheckNetworkAccessListener, 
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
    protected String doInBackground(Void... arg0) {
        // Whatever checkNetworkAccess returns, null included, goes unchanged to onPostExecute.
        return WebServiceUtils.checkNetworkAccess(this.location);
    }

    protected void onPostExecute(String result) {
        Log.i(TAG, "onPostExecute: Starting: result = " + result);
        // Called on the main thread. The listener is invoked without a null check, so it has to be
        // non-null.
        this.asyncTaskCheckNetworkAccessListener.asyncTaskCheckNetworkAccessResult(result, fromUserInteraction);
    }

}
