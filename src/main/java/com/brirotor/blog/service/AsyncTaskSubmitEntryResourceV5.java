/*
 * Sends an attachment held in memory to the v5 streaming endpoint on a background thread.
 * doInBackground fills the path with the encoded filename and item id, guesses a MIME type from
 * the extension, posts the bytes and stores the HTTP status in responseCode. onPostExecute logs
 * any non-OK status and passes the item, code and text to the listener.
 */
package com.brirotor.blog.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.brirotor.blog.service.listener.IAsyncTaskSubmitEntryResourceListener;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.service.WebServiceUtils;
import com.brirotor.mkmbase.sync.SyncDelegate;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;

/*  Uploads an entry attachment to the v5 web service as a chunked stream
 */
public class AsyncTaskSubmitEntryResourceV5 extends AsyncTask<String, Void, String>
{
    IAsyncTaskSubmitEntryResourceListener mCallbackISyncTaskSubmitEntryResourceListener;
    String filename;
    String itemId;
    /**
     * Holds the whole file in memory; a null value makes doInBackground stop early with code -1.
     */
    byte[] fileData = null;
    ItemSummary item;
    int responseCode;
    static final String TAG = "AsyncTaskSubmitEntryRV5";
    Context context;
    SyncDelegate delegate;
    String msg;

    public AsyncTaskSubmitEntryResourceV5(Context context, IAsyncTaskSubmitEntryResourceListener mCallbackISyncTaskSubmitEntryResourceListener, ItemSummary item, String itemId, String filename, byte[] bytes, SyncDelegate delegate, String msg)
    {
        this.context = context;
        this.mCallbackISyncTaskSubmitEntryResourceListener = mCallbackISyncTaskSubmitEntryResourceListener;
        this.item = item;
        this.itemId = itemId;
        this.filename = filename;
        this.fileData = bytes;
        this.delegate = delegate;
        this.msg = msg;
    }//AsyncTaskSubmitEntryResourceV5 Constructor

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
        Log.v(TAG, "doInBackground: sending " + filename);
        // Returns before any network use; the listener then gets -1 and the text 'filedata is
        // null'.
        if (fileData == null) {
            responseCode = -1;
            return "filedata is null";
        }
        String targetURL;

        targetURL = Delegate.inst().serviceRoot() + BlogWebServiceUtils.PATH_SUBMIT_ENTRY_RESOURCE_V5;  // WebApi 5

        String filenameEncoded;
        try {
            filenameEncoded = URLEncoder.encode(filename, "utf-8").replace("+", "%20");
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
            return null;
        }
        // The argument order differs from the older upload path: here %1$s is the encoded filename
        // and %2$s the item id, e.g. FileUpload/my%20file.jpg/42.
        targetURL = String.format(targetURL, filenameEncoded, itemId);

        // The extension is taken from the encoded name; if no MIME type is found, mimeType stays
        // null and the entity carries no content type.
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(filenameEncoded);
        String mimeType = null;
        if (fileExtension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
        }

        HttpClient httpClient = WebServiceUtils.buildClient(240);
        HttpResponse httpResponse = null;

        HttpPost request = (HttpPost) WebServiceUtils.buildRequest(targetURL, "POST");  // just create a POST, then set the setEntity
        // A length of -1 together with chunked transfer lets the body be streamed without a
        // Content-Length header.
        InputStreamEntity reqEntity = new InputStreamEntity(new ByteArrayInputStream(fileData), -1);  // we don't know the length
        reqEntity.setContentType(mimeType);
        reqEntity.setChunked(true);

        request.setEntity(reqEntity);

        try {
            httpResponse = httpClient.execute(request);
        } catch (Exception e) {
            AppEvent.log("Exception", TAG, null, true, AppEvent.APP, e);
        }

        Log.i(TAG, "response : " + httpResponse);
        if (httpResponse == null) {
            response = null;
        } else {
            // responseCode is only set here; if execute throws, it stays 0 and response stays
            // null.
            responseCode = httpResponse.getStatusLine().getStatusCode();
            System.out.println("SubmitEntryResource service : " + targetURL);
            System.out.println("response submit entry resource : " + httpResponse.getStatusLine().getStatusCode());

            // On a non-OK status the body is not read, and the status line text, such as 'HTTP/1.1
            // 500 Internal Server Error', becomes the result.
            if (responseCode != WebServiceUtils.RESPONSE_OK) {
                response = httpResponse.getStatusLine().toString();  // may be better status
            } else {
                InputStream is = null;
                try {
                    is = httpResponse.getEntity().getContent(); //Get InputStream
                    // Reads the body as UTF-8 line by line and appends a newline after each line,
                    // so a non-empty result ends with a newline.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF8"));
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null)
                    {
                        sb.append(line).append("\n");
                    }
                    // The finally block closes the stream again to cover the exception path,
                    // ignoring any error from that second close.
                    is.close(); //Close stream
                    response = sb.toString();
                } catch (Exception e) {
                    AppEvent.log("Exception", TAG, null, true, AppEvent.APP, e);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception ignored) {
                        }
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

        // Also taken for the -1 null-data case and for the 0 left by a failed request.
        if (responseCode != WebServiceUtils.RESPONSE_OK) {
            AppEvent.log("Error", item.getItemType(), item.getItemID(), true, AppEvent.SERVICE, responseCode + "", result);
        }//if (responseCode != WebServiceUtils.RESPONSE_OK)

        mCallbackISyncTaskSubmitEntryResourceListener.asyncTaskSubmitEntryResourceResult(item, responseCode, result);

    }//onPostExecute
}//SubmitEntryR Task
