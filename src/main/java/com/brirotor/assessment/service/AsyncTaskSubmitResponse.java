/*
 * Posts one item's JSON response to a mailbox endpoint in the background and reports the status
 * and the trimmed response body to a listener. doInBackground chooses between the default mailbox
 * path under the service root and an endpoint the user has configured. With a configured endpoint,
 * a SHA-256 hash of the JSON is sent as a header and checked against the hash header the server
 * returns. onPostExecute logs non-OK statuses and then passes the item, status and result to the
 * listener.
 */
package com.brirotor.assessment.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.brirotor.assessment.service.listener.IAsyncTaskSubmitResponseListener;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.service.WebServiceUtils;
import com.brirotor.mkmbase.sync.SyncDelegate;
import com.brirotor.mkmbase.utils.Utils;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class AsyncTaskSubmitResponse extends AsyncTask<String, Void, String> {


    static final String TAG ="AsyncTaskSubmitResponse";
    IAsyncTaskSubmitResponseListener mCallbackISyncTaskSubmitResponseListener;
    int responseCode;
    ItemSummary item;
    JSONObject jsonDict;
    SyncDelegate delegate;
    String msg;
    String mailboxType;
    Context context;


    public AsyncTaskSubmitResponse(Context context, IAsyncTaskSubmitResponseListener callback, ItemSummary item, JSONObject jsonDict, SyncDelegate delegate, String msg, String mailboxType) {
        this.context = context;
        mCallbackISyncTaskSubmitResponseListener = callback;
        this.item = item;
        this.jsonDict = jsonDict;
        this.delegate = delegate;
        this.msg = msg;
        this.mailboxType = mailboxType;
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

        Log.v(TAG, "doInBackground: sending "+item.itemLabel());

        // Use the endpoint from the user settings if one is configured, otherwise the default endpoint.
        String suffix;
        String hash = null;
        // The MyProgressMsfAssessment mailbox always takes the default path, even when an endpoint
        // is configured, so no hash is sent for it.
        if ( "MyProgressMsfAssessment".equals(mailboxType) || !AssessmentWebServiceUtils.hasPreConfiguredResponseEndPoint(Delegate.inst().getModel().getUser().getUserID()))
        {
            suffix = AssessmentWebServiceUtils.PATH_SUBMIT_RESPONSE;
            suffix = Delegate.inst().serviceRoot()+suffix;
        }
        else {
        	// A configured endpoint is used as given, without the service root prefix. It still
        	// goes through String.format with the mailbox type, so a %1$s in it receives that
        	// value and a literal % must be escaped.
        	suffix = AssessmentWebServiceUtils.getResponseEndPoint(Delegate.inst().getModel().getUser().getUserID());

            try {
                hash = Utils.sha256Hash(jsonDict.toString());
            } catch (NoSuchAlgorithmException e) {
                // Without SHA-256 support, the exception message is sent in the hash header and
                // later compared with the server's hash.
                hash = e.getLocalizedMessage();
            }
        }

        // For the default path, a mailboxType of Assessment yields the service root followed by
        // /api/Mailboxes/Assessment/Items.
        String fetchUrl = String.format(suffix, mailboxType);
        Map<String, String> headerProperties = new HashMap<String, String>();
        // Every request carries the keychain location code and the item ID as remoteId; the hash
        // header is added only on the configured-endpoint path.
        headerProperties.put("locationCode", Utils.retrieveFromKeychain("key_location"));
        headerProperties.put("remoteId", item.getItemID());
        if (hash != null) {
            headerProperties.put("app-hash-value", hash);
            Log.v("hash---", hash);
        }
        HttpsURLConnection conn = WebServiceUtils.buildNewRequest(fetchUrl, "POST", jsonDict, headerProperties);


        // A connection that could not be built skips the request; responseCode is left unset and
        // the listener gets null.
        if (conn == null)
            return null;
        else {
            WebServiceUtils.RequestJsonResults resultJson = WebServiceUtils.getRequestJson( conn, false);
            responseCode = resultJson.responseCode;
            try{
                String serverHash = conn.getHeaderField("hash-value");
                Log.v("\t\thash---", String.valueOf(serverHash));
                // When a hash was sent, a missing or different server hash replaces the body with
                // the marker hashMismatch, while responseCode keeps the server's status.
                if (hash != null && !hash.equals(serverHash))
                    return "hashMismatch";

            } catch (Exception e) {
                //moving on, do nothing...
            }

            System.out.println("SubmitResponse service : " + fetchUrl);
            System.out.println("response submit response : " + responseCode);

            return resultJson.requestJson;
        }
    }

    @Override
    protected void onPostExecute(String result) {


        Log.i(TAG, "onPostExecute: Starting: result = "+ result);


        if (responseCode!= WebServiceUtils.RESPONSE_OK){

            AppEvent.log( "Error", item.getItemType(), item.getItemID(), true, AppEvent.SERVICE, responseCode+"", result);
        } 

        // Trimming happens after logging, so the log shows the untrimmed body while the listener
        // gets the trimmed one.
        if (result != null)
            result = result.trim();
        mCallbackISyncTaskSubmitResponseListener.asyncTaskSubmitResponseResult(item, responseCode, result);

    }

}
