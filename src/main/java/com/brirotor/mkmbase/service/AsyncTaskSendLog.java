/*
 * Uploads log JSON to the MyProgressError mailbox's items endpoint on a background thread,
 * appending a caller-supplied query string. doInBackground posts through
 * WebServiceUtils.UrlConnectionToString, which returns the body and status as a pair.
 * onPostExecute writes only a verbose log line for a non-OK status, then always passes the code
 * and body to the listener.
 */
package com.brirotor.mkmbase.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.service.listener.IAsyncTaskSendLogListener;
import com.brirotor.mkmbase.sync.SyncDelegate;

import java.net.URL;

import org.json.JSONObject;

/**
 * <b> This class uses a Post service call to transfer up the passed log data.
 */
public class AsyncTaskSendLog extends AsyncTask<String, Void, String> {
    // used for logging
    static final String TAG = "AsyncTaskSendLog";

    Context context;
    int responseCode;
    IAsyncTaskSendLogListener mCallbackISyncTaskSendLogListener;
    JSONObject data;
    String urlParams;
    SyncDelegate delegate;

    /**
     * Constructor
     */
    public AsyncTaskSendLog(Context _context, IAsyncTaskSendLogListener _asyncTaskSendLogListener, SyncDelegate _delegate, JSONObject _data, String _urlParams) {
        this.context = _context;
        this.mCallbackISyncTaskSendLogListener = _asyncTaskSendLogListener;
        this.data = _data;
        this.urlParams = _urlParams;
        this.delegate = _delegate;
    }

    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Posts the log data to the error mailbox.
     *
     * @params params - list of optional parameters.
     * @return - response body from webservice
     */
    @Override
    protected String doInBackground(String... params) {
        // urlParams is appended verbatim, so it must already be encoded; for example "a=1&b=2"
        // gives "<root>/api/Mailboxes/MyProgressError/Items/?a=1&b=2".
        String urlStr = Delegate.inst().serviceRoot() + "/api/Mailboxes/MyProgressError/Items/?" + urlParams;
        Log.i(TAG, urlStr);

        Pair<String, Integer> pair = null;
        String loginResult = null;

        // Any exception, including a malformed URL, leaves the result null and responseCode at 0,
        // and nothing is logged here.
        try {
            URL url = new URL(urlStr);
            // pair.first is the response body and pair.second is the HTTP status.
            pair = WebServiceUtils.UrlConnectionToString("POST", url, data);
            loginResult = pair.first;
            responseCode = pair.second;
        } catch (Exception e) {
        }
        return loginResult;
    }

    @Override
    protected void onPostExecute(String result) {

        Log.i(TAG, "onPostExecute: Starting: result = " + result);

        // A failed upload is only written at verbose level, not recorded as an AppEvent.
        if (responseCode != WebServiceUtils.RESPONSE_OK) {
            Log.v(TAG, "" + result);
        }

        // Reached for every outcome, including a null result with code 0.
        mCallbackISyncTaskSendLogListener.asyncTaskSendLogResult(responseCode, result);

    }

}
