/*
 * Uploads one file attached to a blog entry to the service on a background thread and reports the
 * status and body to a listener. Before Android N the file path is opened directly. From N on, the
 * path is read through the content resolver and copied into the app's cache dir under the given
 * filename, and that copy is uploaded. The filename is URL-encoded into the upload path together
 * with the item id, and onPostExecute logs any non-OK status before calling the listener.
 */
package com.brirotor.blog.service;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.brirotor.blog.service.listener.IAsyncTaskSubmitEntryResourceListener;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.service.WebServiceUtils;
import com.brirotor.mkmbase.sync.SyncDelegate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

public class AsyncTaskSubmitEntryResource extends AsyncTask<String, Void, String>
{
    private IAsyncTaskSubmitEntryResourceListener mCallbackISyncTaskSubmitEntryResourceListener;
    private String filename;
    private String filePath = null;
    private ItemSummary item;
    private String itemId;
    private int responseCode;
    private static final String TAG = "AsyncTaskSubmitEntryR";
    Context context;

    public AsyncTaskSubmitEntryResource(Context context, IAsyncTaskSubmitEntryResourceListener mCallbackISyncTaskSubmitEntryResourceListener, ItemSummary item, String itemId, String filename, String filePath, byte[] bytes, SyncDelegate delegate, String msg)
    {
        this.context = context;
        this.mCallbackISyncTaskSubmitEntryResourceListener = mCallbackISyncTaskSubmitEntryResourceListener;
        this.item = item;
        this.itemId = itemId;
        this.filename = filename;
        this.filePath = filePath;
    }//AsyncTaskSubmitEntryResource Constructor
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
        int sdkVersion = Build.VERSION.SDK_INT;
        File file = null;
        if (sdkVersion < Build.VERSION_CODES.N) {
            file = new File(filePath);
        } else {
            // From Android N on, open the path as a Uri and copy its content to a file in the cache dir
            try {
                Uri fileUri = Uri.parse(filePath);
                // A plain path such as /sdcard/x.jpg parses with no authority, so it is turned
                // into a file Uri; a content Uri keeps its authority and is opened as is.
                if (fileUri.getAuthority() == null) {
                    fileUri = Uri.fromFile(new File(filePath));
                }
                InputStream in = context.getContentResolver().openInputStream(fileUri);
                // The cache copy is named after filename, so two uploads with the same name write
                // to the same cache file.
                file = new File(context.getCacheDir() + File.separator + filename);
                FileOutputStream out;
                try {
                    out = new FileOutputStream(file);
                } catch (IOException e) {
                    in.close();
                    throw e;
                }
                try {
                    final int BUF_SIZE = 4096;
                    byte[] buffer = new byte[BUF_SIZE];
                    int bytesRead = -1;
                    while ((bytesRead = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                    }
                    out.flush();
                } catch (IOException e) {
                    // copy failed; the cache file is incomplete, so nothing is uploaded
                    e.printStackTrace();
                    AppEvent.log("Exception", TAG, null, true, AppEvent.APP, e);
                    return null;
                } finally {
                    out.close();
                    in.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // couldn't get file using content prefix so try old way
                file = new File(filePath);
                AppEvent.log("Exception", TAG, null, true, AppEvent.APP, e);

            } catch (IOException e) {
                e.printStackTrace();
                AppEvent.log("Exception", TAG, null, true, AppEvent.APP, e);
            }
        }

        String targetURL = null;

        String filenameEncoded;
        try {
            // URLEncoder encodes a space as + for forms, so it is swapped for %20 to suit a path:
            // 'my file.jpg' becomes my%20file.jpg.
            filenameEncoded = URLEncoder.encode(filename, "utf-8").replace("+", "%20");
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
            return null;
        }
        // Fills %1$s with the item id and %2$s with the encoded name, e.g.
        // /api/blog/42/uploadFile?fileName=my%20file.jpg.
        targetURL = 	String.format(
                Delegate.inst().serviceRoot() + BlogWebServiceUtils.PATH_SUBMIT_ENTRY_RESOURCE, itemId, filenameEncoded
        );

        Pair<String, Integer> pair = null;

        try {
            URL url = new URL(targetURL);

            // method returning String, response code pair
            pair = WebServiceUtils.urlConnectionFileUploadReturnString("POST", url, filename, file, 240);

            response = (String) pair.first;
            // responseCode is left at 0 if the upload throws, and onPostExecute reports that
            // value.
            responseCode = (Integer) pair.second;
            Log.i(TAG, "response : " + response);
            System.out.println("SubmitEntryResource service : " + targetURL);
            System.out.println("response submit entry resource : " + responseCode);

        } catch (Exception e) {
            AppEvent.log("Exception", TAG, null, true, AppEvent.APP, e);
        }

        return response;

    }//doInBackground

    //OnPostExecute Method
    @Override
    protected void onPostExecute(String result)
    {//onPostExecute
        Log.i(TAG, "onPostExecute: Starting: result = " + result);

        // item is dereferenced here, so it must be non-null whenever the status is not OK.
        if (responseCode != WebServiceUtils.RESPONSE_OK) {
            AppEvent.log("Error", item.getItemType(), item.getItemID(), true, AppEvent.SERVICE, responseCode + "", result);
        }//if (responseCode != WebServiceUtils.RESPONSE_OK)

        // The listener is called on every path, including when doInBackground returned null.
        mCallbackISyncTaskSubmitEntryResourceListener.asyncTaskSubmitEntryResourceResult(item, responseCode, result);

    }//onPostExecute

}//SubmitEntryR Task
