/*
 * Posts an empty placeholder resource for one content id of a mailbox item on a background thread,
 * then reports the outcome to the listener. doInBackground builds the resource URL from the
 * Delegate service root and the mailbox, item and content ids, and posts a small JSON record with
 * an empty file name and empty data. On status 200 it returns the body. On any other status it
 * returns the status line instead, and on a failed call it returns null. onPostExecute logs a
 * non-OK status against the item's type and id, then passes the item, code and result to the
 * listener.
 */
package com.brirotor.mkmbase.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.service.listener.IAsyncTaskPostItemContentEmptyListener;
import com.brirotor.mkmbase.sync.SyncDelegate;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

/**
 * <b> This class makes a HttpPost request to send neccesary information.
 */

public class AsyncTaskPostItemContentEmpty extends AsyncTask<String, Void, String> {
    // used for logging
    static final String TAG = "AsyncTaskPostItemContentEmpty";

    Context context;
    /**
     * Set from the HTTP status in doInBackground; stays 0 if the request threw, and onPostExecute
     * treats that as a non-OK result.
     */
    int responseCode;
    IAsyncTaskPostItemContentEmptyListener mCallbackISyncTaskPostItemContentEmptyListener;
    /**
     * Only used to tag error logs and handed back to the listener; it is not part of the request.
     */
    ItemSummary item;
    String msg;
    String mailboxId;
    String itemId;
    String contentId;
    SyncDelegate delegate;

    /**
     * Constructor
     */
    public AsyncTaskPostItemContentEmpty(Context _context,
                                         IAsyncTaskPostItemContentEmptyListener _asyncTaskPostItemContentEmptyListener,
                                         ItemSummary _item, String _mailboxId, String _itemId, String _contentId, SyncDelegate _delegate,
                                         String _msg) {

        this.context = _context;
        this.mCallbackISyncTaskPostItemContentEmptyListener = _asyncTaskPostItemContentEmptyListener;
        this.item = _item;
        this.mailboxId = _mailboxId;
        this.itemId = _itemId;
        this.contentId = _contentId;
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
     * Posts an empty resource record for the mailbox item.
     *
     * @param params - unused
     * @return - response body from webservice, or the status line on HTTP error
     */
    @Override
    protected String doInBackground(String... params) {
        String service;
        HttpResponse response = null;
        String loginResult = null;

        // Build the item resource endpoint
        service = Delegate.inst().serviceRoot();
        // The ids go into the path without URL encoding; for example mailbox "m", item "i" and
        // content "c" give "<root>/api/Mailboxes/m/Items/i/Resources/c".
        service = String.format(service + "/api/Mailboxes/%1$s/Items/%2$s/Resources/%3$s",
                mailboxId, itemId, contentId);
        // The body is {"ResponseId": contentId, "FileName": "", "Data": ""}, so the content id
        // appears both in the path and in the record.
        Map mapObj = new HashMap();
        mapObj.put("ResponseId", contentId);
        mapObj.put("FileName", "");
        mapObj.put("Data", "");
        JSONObject jsonContent = new JSONObject(mapObj);
        // Send JSON to the service
        HttpClient client = getClient();
        HttpPost request = (HttpPost) WebServiceUtils.buildRequest(service, "POST", jsonContent);
        try {
            // Exceptions are logged, and response stays null.
            response = client.execute(request);
        } catch (Exception e) {
            AppEvent.log("Exception", TAG, null, true, AppEvent.APP, e);
        }

        // With no response the listener receives null and code 0.
        if (response == null) {
            return null;
        }

        responseCode = response.getStatusLine().getStatusCode();
        // On a non-200 status the body is not read; the result is the status line, for example
        // "HTTP/1.1 500 Internal Server Error".
        if (responseCode != WebServiceUtils.RESPONSE_OK) {
            // HTTP error
            loginResult = response.getStatusLine().toString();
            return loginResult;
        }

        InputStream is = null;
        try {
            is = response.getEntity().getContent();

            // Lines are decoded as UTF-8 and rejoined with "\n".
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
            // The finally block closes the stream even when reading threw; a close failure is only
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

        // For an HTTP error, the logged result is the status line returned by doInBackground.
        if (responseCode != WebServiceUtils.RESPONSE_OK) {
            AppEvent.log("Error", item.itemType(), item.itemID(), true, AppEvent.SERVICE, "" + responseCode, result);
        }

        // Called for every outcome, so the caller always learns the status of this content id.
        mCallbackISyncTaskPostItemContentEmptyListener.asyncTaskPostItemContentEmptyResult(item, responseCode, result);
    }

    /**
     * The client comes only from here, so overriding this method swaps the transport.
     */
    protected HttpClient getClient() {
        return WebServiceUtils.buildClient();
    }

}
