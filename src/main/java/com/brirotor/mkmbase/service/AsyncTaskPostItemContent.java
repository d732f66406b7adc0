package com.brirotor.mkmbase.service;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.service.listener.IAsyncTaskPostItemContentListener;
import com.brirotor.mkmbase.sync.SyncDelegate;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

/**
 * <b> This class makes a HttpPost request to send neccesary information.
 */

public class AsyncTaskPostItemContent extends AsyncTask<String, Void, String> {
    // used for logging
    static final String TAG = "AsyncTaskPostItemContent";

    Context context;
    int responseCode;
    IAsyncTaskPostItemContentListener mCallbackISyncTaskPostItemContentListener;
    ItemSummary item;
    String msg;
    String mailboxId;
    String itemId;
    String contentId;
    String filename;
    byte[] fileData;
    SyncDelegate delegate;

    /**
     * Constructor
     */
    public AsyncTaskPostItemContent(Context _context,
                                    IAsyncTaskPostItemContentListener _asyncTaskPostItemContentListener, ItemSummary _item,
                                    String _mailboxId, String _itemId, String _contentId, String _filename, byte[] _fileData,
                                    SyncDelegate _delegate, String _msg) {

        this.context = _context;
        this.mCallbackISyncTaskPostItemContentListener = _asyncTaskPostItemContentListener;
        this.item = _item;
        this.mailboxId = _mailboxId;
        this.itemId = _itemId;
        this.contentId = _contentId;
        this.filename = _filename;
        this.fileData = _fileData;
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
     * Posts the file data as a resource of the mailbox item.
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
        // The ids are inserted without URL encoding; the filename is encoded. For example, mailbox "m", item
        // "i", content "c" and file "a.jpg" give
        // "<root>/api/Mailboxes/m/Items/i/Resources/c/?fileName=a.jpg".
        service = String.format(service + "/api/Mailboxes/%1$s/Items/%2$s/Resources/%3$s/?fileName=%4$s",
                mailboxId, itemId, contentId, Uri.encode(filename));
        // Send the file data to the service
        HttpClient client = getClient();
        // No JSON body is passed here; the raw bytes set below are the entity.
        HttpPost request = (HttpPost) WebServiceUtils.buildRequest(service, "POST");
        // The whole array becomes the body, so the full file is held in memory for the request.
        request.setEntity(new ByteArrayEntity(fileData));
        try {
            response = client.execute(request);
        } catch (Exception e) {
            AppEvent.log("Exception", TAG, null, true, AppEvent.APP, e);
        }

        if (response == null) {
            return null;
        }

        responseCode = response.getStatusLine().getStatusCode();
        // On a non-200 status, the status line (e.g. "HTTP/1.1 404 Not Found") is returned instead
        // of the body, and the body is discarded.
        if (responseCode != WebServiceUtils.RESPONSE_OK) {
            // HTTP error
            loginResult = response.getStatusLine().toString();
            if (response.getEntity() != null) {
                try {
                    response.getEntity().consumeContent();
                } catch (Exception e) {
                    AppEvent.log("Exception", TAG, null, true, AppEvent.APP, e);
                }
            }
            return loginResult;
        }

        InputStream is = null;
        try {
            is = response.getEntity().getContent();

            BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = rd.readLine()) != null) {
                sb.append(line + "\n");
            }
            loginResult = sb.toString();
        } catch (Exception e) {
            AppEvent.log("Exception", TAG, null, true, AppEvent.APP, e);
        } finally {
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

        // responseCode is 0 when no response arrived, so that case is logged too.
        if (responseCode != WebServiceUtils.RESPONSE_OK) {
            AppEvent.log("Error", item.itemType(), item.itemID(), true, AppEvent.SERVICE, "" + responseCode, result);
        }

        // The listener gets the item back along with the code, and either the body, the status
        // line or null.
        mCallbackISyncTaskPostItemContentListener.asyncTaskPostItemContentResult(item, responseCode, result);
    }

    /**
     * Overridable so a subclass can supply its own client.
     */
    protected HttpClient getClient() {
        return WebServiceUtils.buildClient();
    }

}
