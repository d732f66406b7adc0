/*
 * Uploads one file attached to a response item to that item's streamed-resources endpoint in the
 * background, then reports the status and the server reply to a listener. Before Android N the
 * path is opened directly as a file. From N on, the path is treated as a URI, or turned into a
 * file URI, and its content is copied into the app cache under filename; that copy is what gets
 * uploaded. A missing file yields FILE_NOT_FOUND instead of a request, and after an OK status
 * onPostExecute deletes the uploaded file.
 */
package com.brirotor.assessment.service;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.brirotor.assessment.service.listener.IAsyncTaskSubmitResponseResourceListener;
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

public class  AsyncTaskSubmitResponseResource extends AsyncTask<String, Void, String> {

    private static final String TAG = "AsyncTaskSubmitRR";
    /**
     * Returned by doInBackground when the file to upload does not exist, so the listener receives
     * this marker instead of a server reply.
     */
    public static final String FILE_NOT_FOUND = "fileNotFound";

    private IAsyncTaskSubmitResponseResourceListener mCallbackISyncTaskSubmitResponseResourceListener;
    private String mailboxType;
    private ItemSummary item;
    private String itemId;
    private String contentId;
    private String filename;
    private String filePath;
    private Context context;
    private int responseCode;
    /**
     * The file actually uploaded; it is set before the existence check so onPostExecute can delete
     * it after an OK status.
     */
    private File file;

    public AsyncTaskSubmitResponseResource(Context context, IAsyncTaskSubmitResponseResourceListener callback, ItemSummary item, String itemId, String contentId, String filename, String filePath, byte[] fileData, SyncDelegate delegate, String msg, String mailboxType) {
        this.context = context;
        mCallbackISyncTaskSubmitResponseResourceListener = callback;
        this.item = item;
        this.itemId = itemId;
        this.contentId = contentId;
        this.filename = filename;
        this.filePath = filePath;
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

    	Log.v(TAG, "doInBackground: sending "+filename);



    	File sourceFile = null;
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
			sourceFile = new File(filePath);
		} else
		try {
			// copy the content into the cache directory so it can be uploaded as a file
			Uri uri = Uri.parse(filePath);
			// A string without an authority, such as a plain absolute path, is wrapped as a file
			// URI so the content resolver can open it.
			if (uri.getAuthority()==null) uri = Uri.fromFile(new File(filePath));
			InputStream is = context.getContentResolver().openInputStream(uri);
			// The copy takes the name in filename inside the cache directory, so a later upload
			// with the same name overwrites it.
			sourceFile = new File(context.getCacheDir()+File.separator+filename);
			FileOutputStream output;
			try {
				// If the output cannot be opened, the input is closed here, because the finally
				// below covers only the copy loop.
				output = new FileOutputStream(sourceFile);
			} catch (IOException e) {
				is.close();
				throw e;
			}
			try {
				byte[] buffer = new byte[4 * 1024];
				int read;
				while ((read = is.read(buffer)) != -1) {
					output.write(buffer, 0, read);
				}
				output.flush();
			} catch(IOException e){
				// A partial copy is removed before rethrowing to the outer handler.
				sourceFile.delete();
				throw e;
			} finally {
				output.close();
				is.close();
			}
		} catch (FileNotFoundException fnf) {
			// If the source cannot be opened, the raw path is used as a file instead, and the
			// existence check below decides whether anything is sent.
			fnf.printStackTrace();
			sourceFile = new File(filePath);
			AppEvent.log( "Exception", TAG, null, false, AppEvent.APP, fnf);
        } catch (IOException ioe) {
			ioe.printStackTrace();
			AppEvent.log( "Exception", TAG, null, true, AppEvent.APP, ioe);
			// the copy is incomplete, so nothing is uploaded
			return null;
        }

    	file = sourceFile;

    	if (!sourceFile.exists()) {
    		return FILE_NOT_FOUND;
    	}

    	String fetchUrl = Delegate.inst().serviceRoot() + AssessmentWebServiceUtils.PATH_SUBMIT_RESPONSE_RESOURCE; 
    	
    	try {
			// itemId fills both %2$s and %3$s, and the filename is URL-encoded with spaces as %20
			// rather than +. For example, contentId c1 with my file.jpg ends the URL with
			// fileName=c1,my%20file.jpg.
			fetchUrl = String.format(fetchUrl, mailboxType, itemId, itemId, contentId, URLEncoder.encode(filename, "utf-8").replace("+", "%20"));
		} catch (UnsupportedEncodingException ee) {
			ee.printStackTrace();
			return null;
		}

    	// check extension and mime type
        String extension = MimeTypeMap.getFileExtensionFromUrl(fetchUrl);

        if (extension == null || extension.equals("")) {
            // try to use file extension
            extension = filename.substring(filename.lastIndexOf(".") + 1);
        } 

        if (extension != null) {
    		MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    	}

    	String result = null;
		try {
			URL url = new URL(fetchUrl);
			
			// Any exception is logged and leaves result null and responseCode at its previous
			// value.
			Pair<String, Integer> t = WebServiceUtils.urlConnectionFileUploadReturnString("POST",url, filename, sourceFile, 240);
			result = t.first;
			responseCode = t.second;
			
			Log.i(TAG,"response : "+result); 
        	System.out.println("SubmitResponseResource service : " + fetchUrl);
        	System.out.println("response submit response resource : " + responseCode);
			
		} catch(Exception e){
			AppEvent.log("Exception", TAG, null, true, AppEvent.APP, e);
		}
    	
    	return result;
    }

    @Override
    protected void onPostExecute(String result) {
    	Log.i(TAG,"onPostExecute: Starting: result = "+ result);
    	
    	// Only an OK status deletes the file. From N on that is the cache copy; before N, or after
    	// the fallback, it is the file at filePath itself.
    	if (responseCode!=WebServiceUtils.RESPONSE_OK) {
    		Log.v(TAG, result+"");
    	}
        else {
            if (file != null) {
                file.delete();
            }
        }

    	mCallbackISyncTaskSubmitResponseResourceListener.asyncTaskSubmitResponseResourceResult(item, responseCode, result);
    }
}
