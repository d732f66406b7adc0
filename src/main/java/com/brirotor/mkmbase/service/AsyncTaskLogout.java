/*
 * Ends the server session by sending a DELETE to the authentication token endpoint with an Apache
 * HttpClient, showing a progress dialog while the request runs. doInBackground returns one of
 * three things: the response body, the status-line text for a non-OK status, or null when no
 * response or body was obtained. onPostExecute hides the dialog, logs failures and always reports
 * the status and output to the listener.
 */
package com.brirotor.mkmbase.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.brirotor.mkmbase.R;
import com.brirotor.mkmbase.component.ProgressView;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.service.listener.IAsyncTaskLogoutListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;

public class AsyncTaskLogout extends AsyncTask<String, Void, String> {
	final static String TAG = "AsyncTaskLogout";

	IAsyncTaskLogoutListener mCallbackISyncTaskLogoutListener = null;
	Context context;
	int responseCode;

	public AsyncTaskLogout(Context context, IAsyncTaskLogoutListener cb) {
		super();

		this.context = context;
		mCallbackISyncTaskLogoutListener = cb;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// This dialog is closed by hideProgress in onPostExecute, which runs whatever the result.
		ProgressView.showProgress(context, R.string.dialog_title_logout_request, R.string.dialog_message_logout);

	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected String doInBackground(String... arg0) {
		String serviceRoot = Delegate.inst().serviceRoot();
		String urlString = serviceRoot + "/api/Authentication/Token";

		HttpClient clienthttp = WebServiceUtils.buildClient();
		// The cast relies on buildRequest returning an HttpDelete for the "DELETE" method.
		HttpDelete request = (HttpDelete)WebServiceUtils.buildRequest(urlString, "DELETE");

		HttpResponse response = null;
		try {
			response = clienthttp.execute(request);
		} catch (Exception e) {
			AppEvent.log("Exception", TAG, null, true, AppEvent.APP, e);
		}
		// When execute threw, responseCode keeps its default of 0, so the listener sees a non-OK
		// code with null output.
		if (response == null) {
			return null;
		} else {
			responseCode = response.getStatusLine().getStatusCode();
			if (responseCode != WebServiceUtils.RESPONSE_OK) {
				// Example: a 401 status returns text such as "HTTP/1.1 401 Unauthorized" in place
				// of a body.
				return response.getStatusLine().toString();
			}

			InputStream is = null;
			try {
				String line;
				is = response.getEntity().getContent();
				BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF8"));
				StringBuilder total = new StringBuilder();
				// readLine drops line endings and each line gets "\n" added back, so a body of
				// "a\r\nb" becomes "a\nb\n".
				while ((line = r.readLine()) != null) {
					total.append(line).append("\n");
				}
				return total.toString();
			} catch (Exception e) {
				AppEvent.log("Exception", TAG, null, true, AppEvent.APP, e);
			} finally {
				// The stream is closed in finally, so it is released even when reading fails.
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
						AppEvent.log("Exception", TAG, null, true, AppEvent.APP, e);
					}
				}
			}
		}
		// Reached only when reading the body threw an exception.
		return null;
	}


	@Override
	protected void onPostExecute(String output) {
		Log.i(TAG, "onPostExecute: Starting: result = " + output);
		ProgressView.hideProgress();
		if (responseCode == WebServiceUtils.RESPONSE_OK) {
			Log.v(TAG, "" + output);
		} else {
			AppEvent.log("Error", "Log out", null, true, AppEvent.SERVICE, responseCode + "", output);
		}
		// The listener is called without a null check, so the constructor must be given one.
		mCallbackISyncTaskLogoutListener.asyncTaskLogoutResult(responseCode, output);
	}
}
