/*
 * Submits one blog entry, given as a JSON object, to the v5 service on a background thread.
 * doInBackground wraps the entry in a one-element Entries array inside a request object that also
 * carries the phone token, username and password read from the keychain, then posts it and stores
 * the status in responseCode. onPostExecute logs a non-OK status and passes the item, code and
 * body to the listener.
 */
package com.brirotor.blog.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.brirotor.blog.service.listener.IAsyncTaskSubmitEntryListener;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.service.WebServiceUtils;
import com.brirotor.mkmbase.sync.SyncDelegate;
import com.brirotor.mkmbase.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Submits a blog entry to the v5 web service
public class AsyncTaskSubmitEntryV5 extends AsyncTask<String, Void, String>
{
    static final String TAG = "AsyncTaskSubmitEntry";
    IAsyncTaskSubmitEntryListener mCallbackISyncTaskSubmitEntryListener;
    /**
     * Used only in onPostExecute, where its type and id label a logged error.
     */
    ItemSummary item;
    JSONObject jsonDict;
    int responseCode;
    Context context;
    SyncDelegate delegate;
    String msg;

    public AsyncTaskSubmitEntryV5(Context context, IAsyncTaskSubmitEntryListener mCallbackISyncTaskSubmitEntryListener, ItemSummary item, JSONObject jsonDict, SyncDelegate delegate, String msg)
    {
        this.context = context;
        this.mCallbackISyncTaskSubmitEntryListener = mCallbackISyncTaskSubmitEntryListener;
        this.item = item;
        this.jsonDict = jsonDict;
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
        String response = null;
        int status = 0;

        // setup the jsonentry to be inserted into jsondata and use in the v5 service (Entries variable)
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(jsonDict);

        JSONObject jsonObj = new JSONObject();

        // json contains the phone token, the credentials and the entries
        try {
            // Each value is read from its stored keychain entry on every submit.
            jsonObj.put("Token", Utils.retrieveFromKeychain("key_phoneID"));
            jsonObj.put("Username", Utils.retrieveFromKeychain("key_username"));
            jsonObj.put("Password", Utils.retrieveFromKeychain("key_password"));
            jsonObj.put("Entries", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String targetURL;
        targetURL = Delegate.inst().serviceRoot() + BlogWebServiceUtils.PATH_SUBMIT_ENTRY_V5;

        //  Use a POST
        HttpClient httpClient = WebServiceUtils.buildClient();
        HttpResponse httpResponse = null;
        // Unlike the attachment upload, the client here uses the default buildClient settings with
        // no explicit 240 argument.
        HttpPost request = (HttpPost) WebServiceUtils.buildRequest(targetURL, "POST", jsonObj);
        try {
            httpResponse = httpClient.execute(request);
        } catch (Exception e) {
            AppEvent.log("Exception", TAG, null, true, AppEvent.APP, e);
        }

        Log.i(TAG, "response : " + httpResponse);
        if (httpResponse == null) {
            response = null;
        } else {
            // Set only when a response arrives; a failed execute leaves it 0 and the result null.
            responseCode = httpResponse.getStatusLine().getStatusCode();
            System.out.println("SubmitEntry service : " + targetURL);
            System.out.println("response submit entry : " + httpResponse.getStatusLine().getStatusCode());
            status = responseCode;

            // Unlike the V5 upload, the body is read for every status, so an error response's text
            // reaches the listener.
            InputStream is = null;
            try {
                is = httpResponse.getEntity().getContent(); //Get InputStream
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF8"));
                StringBuilder sb = new StringBuilder();
                String line = null;

                while ((line = reader.readLine()) != null)
                {
                    // Each line gets a trailing newline, so a body 'ok' comes back as 'ok\n'.
                    sb.append(line).append("\n");
                }
                response = sb.toString();
            } catch (Exception e) {
                AppEvent.log("Exception", TAG, null, true, AppEvent.APP, e);
            } finally {
                if (is != null) {
                    try {
                        is.close(); //Close stream
                    } catch (Exception e) {
                        AppEvent.log("Exception", TAG, null, true, AppEvent.APP, e);
                    }
                }
            }
        }
        return response;

    }//doInBackground

    //OnPostExecute Method
    @Override
    protected void onPostExecute(String result)
    {//onPostExecute
        Log.i(TAG, "onPostExecute: Starting: result = " + result);

        // A status of 0 from a failed request also lands here.
        if (responseCode != WebServiceUtils.RESPONSE_OK) {
            AppEvent.log("Error", item.getItemType(), item.getItemID(), true, AppEvent.SERVICE, responseCode + "", result);
        }//if (responseCode != WebServiceUtils.RESPONSE_OK)

        // Called on every path, so the listener must accept a null result.
        mCallbackISyncTaskSubmitEntryListener.asyncTaskSubmitEntryResult(item, responseCode, result);

    }//onPostExecute

}//SubmitEntry Task
