/*
 * Downloads terminology data from the service root in the background and passes the status and raw
 * JSON to a listener. A failed status is logged with the response body. A successful one sets a
 * per-user "YES" preference keyed by TAG the first time it happens, and later successes leave it
 * unchanged.
 */
package com.brirotor.mkmbase.service;

import android.content.Context;
import android.os.AsyncTask;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.service.listener.IAsyncTaskGetTerminologyListener;
import com.brirotor.mkmbase.utils.Utils;

public class AsyncTaskGetTerminology extends AsyncTask<String, Void, String> {
	final static String TAG = "AsyncTaskGetTerminology";

	IAsyncTaskGetTerminologyListener mCallbackISyncTaskGetTerminologyListener = null;
	Context context;
	int responseCode;

	public AsyncTaskGetTerminology(Context context, IAsyncTaskGetTerminologyListener cb) {
		super();
		this.context = context;
		mCallbackISyncTaskGetTerminologyListener = cb;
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
		Delegate.inst().getModel().getUser().getUserID();
		// Service root plus a fixed path, with no user or query values in the URL.
		String urlString = Delegate.inst().serviceRoot() + "/api/Terminology";

		WebServiceUtils.RequestJsonResults result = WebServiceUtils.getRequestJson(WebServiceUtils.buildNewRequest(urlString, "GET"));
		responseCode = result.responseCode;
		return result.requestJson;

	}


	@Override
	protected void onPostExecute(String output) {
		// The logged event includes the status and the response body, which helps diagnose
		// failures.
		if (responseCode != WebServiceUtils.RESPONSE_OK) {
			AppEvent.log("Error", "Terminology", null, true, AppEvent.SERVICE, responseCode + "", output);
		} else {
			String userID = Delegate.inst().getModel().getUser().getUserID();
			String success = Utils.retrieveUserPreference(TAG, userID);
			if (! "YES".equals(success)) {
				Utils.saveUserPreference(TAG, "YES", userID);
			}
		}
		// Invoked on every outcome, without a null check, so a listener must be supplied.
		mCallbackISyncTaskGetTerminologyListener.asyncTaskGetTerminologyResult(responseCode, output);
	}

}
