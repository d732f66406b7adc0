/*
 * Posts an item's JSON to a mailbox's items endpoint on a background thread and reports the
 * outcome to the listener given in the constructor. The constructor stores all inputs.
 * doInBackground builds the URL from the Delegate service root and mailboxId, posts jsonDict and
 * reads the body. onPostExecute logs a non-OK status against the item's type and id, then passes
 * the item, code and body to the listener so the caller can match the result to the item. The
 * client comes from getClient, which a subclass can override.
 */
package com.brirotor.mkmbase.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.service.listener.IAsyncTaskPostItemListener;
import com.brirotor.mkmbase.sync.SyncDelegate;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

/**
 * <b> This class makes a HttpPost request to post an item to a mailbox.
 */

public class AsyncTaskPostItem extends AsyncTask<String, Void, String> {
    // used for logging
    static final String TAG = "AsyncTaskPostItem";

    Context context;
    /**
     * Written in doInBackground and read in onPostExecute; remains 0 when no response was
     * received.
     */
    int responseCode;
    IAsyncTaskPostItemListener mCallbackISyncTaskPostItemListener;
    /**
     * Not sent to the service; only tags the error log and is handed back to the listener.
     */
    ItemSummary item;
    String msg;
    String mailboxId;
    /**
     * Sent unchanged as the POST body.
     */
    JSONObject jsonDict;
    SyncDelegate delegate;

    /**
     * Constructor
     */
    public AsyncTaskPostItem(Context _context,
                             IAsyncTaskPostItemListener _asyncTaskPostItemListener, ItemSummary _item, String _mailboxId,
                             JSONObject _jsonDict, SyncDelegate _delegate, String _msg) {

        this.context = _context;
        this.mCallbackISyncTaskPostItemListener = _asyncTaskPostItemListener;
        this.item = _item;
        this.mailboxId = _mailboxId;
        this.jsonDict = _jsonDict;
        this.delegate = _delegate;
        this.msg = _msg;
    }

    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Posts the item JSON to the mailbox items endpoint.
     *
     * @param params - unused
     * @return - response body from webservice
     */
    @Override
    protected String doInBackground(String... params) {
        String service;
        HttpResponse response = null;
        String loginResult = null;

        // Build the mailbox items endpoint
        service = Delegate.inst().serviceRoot();
        // mailboxId is inserted without URL encoding; for example mailbox "m" gives
        // "<root>/api/Mailboxes/m/Items".
        service = String.format(service + "/api/Mailboxes/%1$s/Items", mailboxId);

        // Send JSON to the service
        HttpClient client = getClient();
        // buildRequest attaches jsonDict as the request body.
        HttpPost request = (HttpPost) WebServiceUtils.buildRequest(service, "POST", jsonDict);
        try {
            // A network failure is logged and leaves response null.
            response = client.execute(request);
        } catch (Exception e) {
            AppEvent.log("Exception", TAG, null, true, AppEvent.APP, e);
        }

        // The listener then receives null with code 0, which onPostExecute logs as a service
        // error.
        if (response == null) {
            return null;
        }

        responseCode = response.getStatusLine().getStatusCode();

        InputStream is = null;
        try {
            is = response.getEntity().getContent();

            // Lines are decoded as UTF-8 and rejoined with "\n", so line endings are normalised.
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = rd.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            loginResult = sb.toString();
        } catch (Exception e) {
            AppEvent.log("Exception", TAG, null, true, AppEvent.APP, e);
        } finally {
            // The finally block closes the stream even if reading threw; a close failure is only
            // logged.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    AppEvent.log("Exception", TAG, null, true, AppEvent.APP, e);
                }
            }
        }
        return loginResult;
    }

    @Override
    protected void onPostExecute(String result) {

        Log.i(TAG, "onPostExecute: Starting: result = " + result);

        if (responseCode != WebServiceUtils.RESPONSE_OK) {
            // The error is tagged with the item's type and id, so a failed post can be traced to a
            // specific item.
            AppEvent.log("Error", item.itemType(), item.itemID(), true, AppEvent.SERVICE, "" + responseCode, result);
        }

        // Called on the UI thread for every outcome, success or failure.
        mCallbackISyncTaskPostItemListener.asyncTaskPostItemResult(item, responseCode, result);
    }

    /**
     * The single source of the HTTP client, so it can be replaced by overriding this method.
     */
    protected HttpClient getClient() {
        return WebServiceUtils.buildClient();
    }
}
