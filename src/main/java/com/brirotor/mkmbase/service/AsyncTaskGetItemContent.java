/*
 * Downloads one mailbox item as JSON from the item endpoint on a background thread. It returns the
 * HTTP code, the body and the caller's tag object to the listener on the main thread. Non-OK codes
 * are logged as service events carrying the mailbox and item IDs. The public tag field is set by
 * the caller and passed back untouched with the result.
 */
package com.brirotor.mkmbase.service;

import android.content.Context;
import android.os.AsyncTask;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.service.listener.IAsyncTaskGetItemContentListener;
import com.brirotor.mkmbase.sync.SyncDelegate;

import org.apache.http.client.HttpClient;

public class AsyncTaskGetItemContent extends AsyncTask<String, Void, String> {
    static final String TAG = "AsyncTaskGetItemContent";

    IAsyncTaskGetItemContentListener mCallbackISyncTaskGetItemContentListener;
    /**
     * Opaque to this class; it is only handed to the listener in onPostExecute.
     */
    public Object tag;
    String mailboxId;
    String itemId;
    Context context;
    SyncDelegate delegate;
    String msg;
    int responseCode;

    public AsyncTaskGetItemContent(Context context, IAsyncTaskGetItemContentListener mCallbackISyncTaskGetItemContentListener,
            String itemId, String mailboxId, SyncDelegate delegate, String msg) {
        this.context = context;
        this.mCallbackISyncTaskGetItemContentListener = mCallbackISyncTaskGetItemContentListener;
        this.mailboxId = mailboxId;
        this.itemId = itemId;
        this.delegate = delegate;
        this.msg = msg;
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
        // Mailbox "m1" and item "42" give the URL <root>/api/Mailboxes/m1/Items/42.
        String requestURL = String.format(
                Delegate.inst().serviceRoot() + "/api/Mailboxes/%1$s/Items/%2$s", this.mailboxId, this.itemId);
        WebServiceUtils.RequestJsonResults result = WebServiceUtils.getRequestJson(
                WebServiceUtils.buildNewRequest(requestURL, "GET"));
        // The code is stored here so onPostExecute, which receives only the body, can tell success
        // from failure.
        responseCode = result.responseCode;
        return result.requestJson;
    }

    protected void onPostExecute(String result) {
        // Only failures produce an event; a successful response sets no preference here.
        if (responseCode != WebServiceUtils.RESPONSE_OK) {
            AppEvent.log("Error", mailboxId, itemId, true, AppEvent.SERVICE, responseCode + "", result);
        }
        // Called for success and failure alike, with the same tag the caller assigned.
        this.mCallbackISyncTaskGetItemContentListener.asyncTaskGetItemContentResult(responseCode, result, tag);
    }

    /**
     * Returns the client built by WebServiceUtils.buildClient. Because it is protected, a subclass
     * can override it.
     */
    protected HttpClient getClient() {
        return WebServiceUtils.buildClient();
    }

}
