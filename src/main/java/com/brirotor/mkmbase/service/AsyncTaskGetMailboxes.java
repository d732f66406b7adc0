/*
 * Fetches the user's mailbox list from the service root in the background and hands the status and
 * raw JSON to a listener. A non-OK status is logged. An OK status sets a per-user "YES" preference
 * under TAG, marking that mailboxes were loaded at least once.
 */
package com.brirotor.mkmbase.service;

import android.content.Context;
import android.os.AsyncTask;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.service.listener.IAsyncTaskGetMailboxesListener;
import com.brirotor.mkmbase.utils.Utils;

public class AsyncTaskGetMailboxes extends AsyncTask<String, Void, String> {
	final static String TAG = "AsyncTaskGetMailboxes";

	IAsyncTaskGetMailboxesListener mCallbackISyncTaskGetMailboxesListener = null;
	Context context;
	int responseCode;

	public AsyncTaskGetMailboxes(Context context, IAsyncTaskGetMailboxesListener cb) {
		super();

		this.context = context;
		mCallbackISyncTaskGetMailboxesListener = cb;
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
		// The URL needs only the service root, and no query parameters are added.
		String urlString = Delegate.inst().serviceRoot() + "/api/Mailboxes";

		WebServiceUtils.RequestJsonResults result = WebServiceUtils.getRequestJson(WebServiceUtils.buildNewRequest(urlString, "GET"));
		responseCode = result.responseCode;
		return result.requestJson;
	}


	@Override
	protected void onPostExecute(String output) {
		if (responseCode != WebServiceUtils.RESPONSE_OK) {
			AppEvent.log("Error", "Mailboxes", null, true, AppEvent.SERVICE, responseCode + "", output);
		} else {
			String userID = Delegate.inst().getModel().getUser().getUserID();
			String success = Utils.retrieveUserPreference(TAG, userID);
			// The check avoids writing the preference again once it already holds "YES".
			if (! "YES".equals(success)) {
				Utils.saveUserPreference(TAG, "YES", userID);
			}
		}
		// Called for both success and failure, with no null check, so the listener is required.
		mCallbackISyncTaskGetMailboxesListener.asyncTaskGetMailboxesResult(responseCode, output);
	}
}
