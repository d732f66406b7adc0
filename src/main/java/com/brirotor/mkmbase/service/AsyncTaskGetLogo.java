/*
 * Downloads the branding logo for the model's logoID as a Bitmap in the background and gives the
 * status and image to a listener. On an OK status, a per-user preference keyed by TAG is set to
 * "YES" to record that the fetch has succeeded.
 */
package com.brirotor.mkmbase.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Pair;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.service.listener.IAsyncTaskGetLogoListener;
import com.brirotor.mkmbase.utils.Utils;

import java.net.URL;

public class AsyncTaskGetLogo extends AsyncTask<String, Void, Bitmap> {
	final static String TAG = "AsyncTaskGetLogo";

	IAsyncTaskGetLogoListener mCallbackISyncTaskGetLogoListener = null;
	Context context;
	int responseCode;

	public AsyncTaskGetLogo(Context context, IAsyncTaskGetLogoListener cb) {
		super();

		this.context = context;
		mCallbackISyncTaskGetLogoListener = cb;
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
	protected Bitmap doInBackground(String... arg0) {
		Delegate delegate = Delegate.inst();
		delegate.getModel().getUser().getUserID();
		// The logo ID from the shared model is appended as the last path segment.
		String urlString = delegate.serviceRoot() + "/api/Brandings/GetLogo/" + delegate.getModel().logoID;
		try {
			URL url = new URL(urlString);

			// The pair holds the decoded bitmap first and the HTTP status second.
			Pair<Bitmap, Integer> result = WebServiceUtils.UrlConnectionToBitmapWithLog("GET", url);
			responseCode = result.second;
			return result.first;
		} catch (Exception e) {
			AppEvent.log("Exception", TAG, null, true, AppEvent.APP, e);
			return null;
		}
	}


	@Override
	protected void onPostExecute(Bitmap result) {
		if (responseCode != WebServiceUtils.RESPONSE_OK) {
			AppEvent.log("Error", "Logo", null, true, AppEvent.SERVICE, responseCode + "");
		} else {
			String userID = Delegate.inst().getModel().getUser().getUserID();
			String success = Utils.retrieveUserPreference(TAG, userID);
			// The flag is written only when it is not already "YES", so repeated successes do not
			// rewrite it.
			if (! "YES".equals(success)) {
				Utils.saveUserPreference(TAG, "YES", userID);
			}
		}
		// The bitmap may be null after an error or an exception.
		mCallbackISyncTaskGetLogoListener.asyncTaskGetLogoResult(responseCode, result);
	}
}
