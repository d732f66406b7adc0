/*
 * Streams one resource of a mailbox item as raw bytes from the StreamedResources endpoint on a
 * background thread. It passes the caller's value object, the HTTP code and the bytes to the
 * listener on the main thread. doInBackground opens a connection configured by WebServiceUtils and
 * copies the body into memory only on an OK code. It disconnects whenever a connection was
 * created. The code reaches onPostExecute through a field, and any non-OK code, including 0 after
 * an exception, is logged as a service event for the mailbox and item.
 */
package com.brirotor.mkmbase.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.MkmVO;
import com.brirotor.mkmbase.service.listener.IAsyncTaskGetItemResourceListener;
import com.brirotor.mkmbase.sync.SyncDelegate;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;

public class AsyncTaskGetItemResource extends AsyncTask<String, Void, byte[]> {
    static final String TAG = "AsyncTaskGetItemResource";

    IAsyncTaskGetItemResourceListener mCallbackISyncTaskGetItemResourceListener;
    /**
     * Caller-supplied object returned unchanged to the listener alongside the result.
     */
    MkmVO tag;
    String mailboxId;
    String itemId;
    String resourceId;
    Context context;
    SyncDelegate delegate;
    String msg;
    int responseCode;

    public AsyncTaskGetItemResource(Context context, IAsyncTaskGetItemResourceListener mCallbackISyncTaskGetItemResourceListener,
            MkmVO tag, String mailboxId, String itemId, String resourceId, SyncDelegate delegate, String msg) {
        this.context = context;
        this.mCallbackISyncTaskGetItemResourceListener = mCallbackISyncTaskGetItemResourceListener;
        this.tag = tag;
        this.mailboxId = mailboxId;
        this.itemId = itemId;
        this.resourceId = resourceId;
        this.delegate = delegate;
        this.msg= msg;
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
    protected byte[] doInBackground(String... arg0) {
        // Mailbox "m1", item "42" and resource "r7" give the URL
        // <root>/api/Mailboxes/m1/Items/42/StreamedResources/r7.
        String requestURL = String.format(
                Delegate.inst().serviceRoot() + "/api/Mailboxes/%1$s/Items/%2$s/StreamedResources/%3$s", 
                this.mailboxId, this.itemId, this.resourceId);
        HttpsURLConnection urlConnection = null;
        try {
            URL url = new URL(requestURL);
            urlConnection = WebServiceUtils.configureURLConnection("GET", url, null, true, 60);
            urlConnection.connect();
            // getResponseCode blocks until the status line arrives, so the code is known before
            // any body is read.
            responseCode = urlConnection.getResponseCode(); 
            // A non-OK response falls through to return null without reading the body, so the
            // listener gets the code and null.
            if (responseCode == WebServiceUtils.RESPONSE_OK) {
                // The whole body is collected in memory first, so the listener receives one
                // complete array.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = urlConnection.getInputStream();
                try {
                    IOUtils.copy(in, bytes);
                } finally {
                    // Closes the stream even if the copy fails. The failure then reaches the outer
                    // catch, and null is returned.
                    IOUtils.closeQuietly(in);
                }
                return bytes.toByteArray();
            }
        } catch (Exception e) {
            // Any URL or I/O error is logged as an app event. responseCode stays 0 if the server
            // never answered.
            AppEvent.log("Exception", TAG, null, true, AppEvent.APP, e);
        } finally {
            if (urlConnection != null) {
                // Runs on every path once a connection object exists, including after the
                // successful return.
                urlConnection.disconnect();
            }
        }
        return null;
    }

    protected void onPostExecute(byte[] result) {
        Log.i(TAG, "onPostExecute: Starting: result = " + result);
        if (responseCode != WebServiceUtils.RESPONSE_OK) {
            AppEvent.log("Error", mailboxId, itemId, true, AppEvent.SERVICE, responseCode + "");
        }
        // Called whatever the outcome. result is null whenever the code is not OK or an exception
        // occurred.
        this.mCallbackISyncTaskGetItemResourceListener.asyncTaskGetItemResourceResult(tag, responseCode, result);
    }

}
