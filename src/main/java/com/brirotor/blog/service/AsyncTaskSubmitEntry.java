/*
 * Posts a JSON array of blog entries to the service on a background thread and reports the outcome
 * to a listener on the main thread. doInBackground builds the URL from the service root and the
 * add path, sends the array, and stores the HTTP status in responseCode. onPostExecute reads that
 * field, logs an error event for any non-OK status, then hands the item, code and body to the
 * listener.
 */
package com.brirotor.blog.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.brirotor.blog.service.listener.IAsyncTaskSubmitEntryListener;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.service.WebServiceUtils;
import com.brirotor.mkmbase.sync.SyncDelegate;

import java.net.URL;

import org.json.JSONArray;

public class AsyncTaskSubmitEntry extends AsyncTask<String, Void, String>
{
    static final String TAG = "AsyncTaskSubmitEntry";
    IAsyncTaskSubmitEntryListener mCallbackISyncTaskSubmitEntryListener;
    ItemSummary item;
    JSONArray jsonArray;
    /**
     * Written by doInBackground and read by onPostExecute; it stays 0 if the request throws, so a
     * failed connection is reported with code 0.
     */
    int responseCode;
    Context context;
    SyncDelegate delegate;
    String msg;

    public AsyncTaskSubmitEntry(Context context, IAsyncTaskSubmitEntryListener mCallbackISyncTaskSubmitEntryListener, ItemSummary item, JSONArray jsonArray, SyncDelegate delegate, String msg)
    {
        this.context = context;
        this.mCallbackISyncTaskSubmitEntryListener = mCallbackISyncTaskSubmitEntryListener;
        this.item = item;
        this.jsonArray = jsonArray;
        this.delegate = delegate;
        this.msg = msg;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Void... values)
    {
        super.onProgressUpdate(values);
    }

    @Override
    protected String doInBackground(String... params)
    {
        String targetURL;
        String response = null;
        Pair<String, Integer> pair = null;

        targetURL = Delegate.inst().serviceRoot() + BlogWebServiceUtils.PATH_SUBMIT_ENTRY;

        try {
            URL url = new URL(targetURL);
            // Returns the response body paired with the status code; an exception here leaves
            // response null.
            pair = WebServiceUtils.UrlConnectionToString("POST", url, jsonArray);

            response = (String) pair.first;
            responseCode = (Integer) pair.second;
            Log.i(TAG, "response : " + response);
            System.out.println("SubmitEntry service : " + targetURL);
            System.out.println("response submit entry : " + responseCode);

        } catch (Exception e) {
            AppEvent.log("Exception", TAG, null, true, AppEvent.APP, e);
        }
        // Null when the request failed; the listener still receives it.
        return response;
    }//doInBackground

    //OnPostExecute Method
    @Override
    protected void onPostExecute(String result)
    {//onPostExecute
        Log.i(TAG, "onPostExecute: Starting: result = " + result);

        if (responseCode != WebServiceUtils.RESPONSE_OK) {
            AppEvent.log("Error", item.getItemType(), item.getItemID(), true, AppEvent.SERVICE, responseCode + "", result);
        }//if (responseCode != WebServiceUtils.RESPONSE_OK)

        // Called for every outcome, success or failure, so the listener must handle a null result.
        mCallbackISyncTaskSubmitEntryListener.asyncTaskSubmitEntryResult(item, responseCode, result);

    }//onPostExecute
}
