/*
 * Loads the tutor coordinator lists from the service in the background and returns the status and
 * raw JSON to a listener on the UI thread. Errors go to the event log. Success records a per-user
 * "YES" flag stored under TAG, so later code can tell that this download has succeeded for the
 * current user.
 */
package com.brirotor.mkmbase.service;

import android.content.Context;
import android.os.AsyncTask;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.service.listener.IAsyncTaskGetTCListsListener;
import com.brirotor.mkmbase.utils.Utils;

public class AsyncTaskGetTCLists extends AsyncTask<String, Void, String> {
	final static String TAG = "AsyncTaskGetTCLists";

	IAsyncTaskGetTCListsListener mCallbackISyncTaskGetTCListsListener = null;
	Context context;
	int responseCode;

	public AsyncTaskGetTCLists(Context context, IAsyncTaskGetTCListsListener cb) {
		super();

		this.context = context;
		mCallbackISyncTaskGetTCListsListener = cb;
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
		String urlString = Delegate.inst().serviceRoot() + "/api/TutorCoordinators";

		// The status is copied to responseCode because only the body string is returned to
		// onPostExecute.
		WebServiceUtils.RequestJsonResults result = WebServiceUtils.getRequestJson(WebServiceUtils.buildNewRequest(urlString, "GET"));
		responseCode = result.responseCode;
		return result.requestJson;
	}


	@Override
	protected void onPostExecute(String output) {
		if (responseCode != WebServiceUtils.RESPONSE_OK) {
			AppEvent.log("Error", "TC lists", null, true, AppEvent.SERVICE, responseCode + "", output);
		} else {
			String userID = Delegate.inst().getModel().getUser().getUserID();
			String success = Utils.retrieveUserPreference(TAG, userID);
			// The preference is written only on the first success for this user.
			if (! "YES".equals(success)) {
				Utils.saveUserPreference(TAG, "YES", userID);
			}
	    }
		// The listener receives the output even on error, so it has to check the code itself.
		mCallbackISyncTaskGetTCListsListener.asyncTaskGetTCListsResult(responseCode, output);
	}

}
