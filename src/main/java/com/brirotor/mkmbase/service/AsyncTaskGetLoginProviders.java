/*
 * Requests the list of login providers from the web service in the background and passes the
 * status and raw JSON to a listener. The base URL is either the preconfigured service root or the
 * URL resolved from the given location. Error statuses are logged, except for the
 * certificate-pinning code, which reaches the listener without a log entry.
 */
package com.brirotor.mkmbase.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.service.listener.IAsyncTaskGetLoginProvidersListener;

public class AsyncTaskGetLoginProviders extends AsyncTask<Void, Void, String> {
	final static String TAG = "AsyncTaskGetLP";

	IAsyncTaskGetLoginProvidersListener mCallbackISyncTaskGetLoginProvidersListener = null;
	Context context;
	String location;
	int responseCode;

	public AsyncTaskGetLoginProviders(Context context, IAsyncTaskGetLoginProvidersListener cb, String location) {
		super();

		this.context = context;
		mCallbackISyncTaskGetLoginProvidersListener = cb;
		this.location = location;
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
	protected String doInBackground(Void... arg0) {
		String serviceUrl;
		// A preconfigured root takes priority, so the location is only used when none is set.
		if (Delegate.inst().serviceRootPreConfigured())
			serviceUrl = Delegate.inst().serviceRoot();
		else
			serviceUrl = WebServiceUtils.serviceUrlOfLocation(context, location);
		String urlString = serviceUrl + "/api/LoginProviders";

		WebServiceUtils.RequestJsonResults result = WebServiceUtils.getRequestJson(WebServiceUtils.buildNewRequest(urlString, "GET"));
		responseCode = result.responseCode;
		return result.requestJson;
	}


	@Override
	protected void onPostExecute(String output) {
		Log.i(TAG, "onPostExecute: Starting: result = " + output);
		// The certificate-pinning code is left out of the error log but is still passed on below.
		if (responseCode != WebServiceUtils.RESPONSE_OK && responseCode != WebServiceUtils.CERTIFICATE_PINNING_ISSUE) {
			AppEvent.log("Error", location, null, true, AppEvent.SERVICE, responseCode + "", output);
		}
		// The listener is called without a null check, so the constructor must be given one.
		mCallbackISyncTaskGetLoginProvidersListener.asyncTaskGetLoginProvidersResult(responseCode, output);
	}

}
