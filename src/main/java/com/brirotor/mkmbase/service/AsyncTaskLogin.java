/*
 * Authenticates a user with a password-grant POST and, on success, stores the access token and
 * user on the shared model and saves the credentials to the keychain. doInBackground first
 * resolves the service URL, from a default location or from a short code, and saves it as the
 * service root before sending the request. The listener is the fragment itself, cast in
 * onPreExecute, so the fragment must implement the login listener interface. When the URL cannot
 * be resolved, doInBackground returns a message without a request. responseCode then stays at 0,
 * so onPostExecute logs it and passes the message to the listener.
 */
package com.brirotor.mkmbase.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.brirotor.mkmbase.MKMAndroidApplication;
import com.brirotor.mkmbase.R;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.service.listener.IAsyncTaskLoginListener;
import com.brirotor.mkmbase.utils.Utils;

import java.util.Locale;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class AsyncTaskLogin extends AsyncTask<String, Void, String> {
	final static String TAG = "AsyncTaskLogin";
	IAsyncTaskLoginListener mCallbackISyncTaskLoginListener = null;
	Fragment fragment;
	String defaultServiceLocation;
	String username;
	String password;
	String serviceShortCode;
	String serviceShortCodeUrl;
	String service;
	HttpPost httpPost;
	protected XmlPullParser xmlpullparser;
	String parsingOutput;
	int responseCode;

	public AsyncTaskLogin(Context context, Fragment fragment) {
		super();

		this.fragment = fragment;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		try {
			// A fragment that does not implement the interface makes execute fail at once with a
			// descriptive ClassCastException.
			mCallbackISyncTaskLoginListener = (IAsyncTaskLoginListener) this.fragment;
		} catch (ClassCastException e) {
			throw new ClassCastException(fragment.toString() + " must implement IAsyncTaskLoginListener");
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected String doInBackground(String... arg0) {
		// Expects at least four arguments: default location URL, username, password and service
		// short code. The first must not be null, because its length is read.
		defaultServiceLocation = arg0[0];
		// The username is lowercased locale-independently, and the lowercased form is what gets
		// stored on success.
		username = arg0[1].toLowerCase(Locale.ROOT);
		password = arg0[2];
		serviceShortCode = arg0[3];
		
		String serviceUrl;
		// A non-empty default location is used as is. Only an empty one leads to resolving the
		// short code.
		if (defaultServiceLocation.length() > 0) {
			serviceUrl = defaultServiceLocation;
		} else {
			serviceUrl = WebServiceUtils.serviceUrlOfLocation(serviceShortCode);
		}
		String urlString = serviceUrl + "/api/Authentication/Authenticate";
		
		// Three results are rejected: null, empty, or the invalid-shortcode message text, which is
		// treated as a failure marker. The returned message has the short code inserted.
		if (serviceUrl == null || serviceUrl.length() == 0 || MKMAndroidApplication.getResourses().getString(R.string.msg_service_invalid_shortcode).equals(serviceUrl)) {
			return String.format(MKMAndroidApplication.getResourses().getString(R.string.msg_invalid_location), serviceShortCode);
		}
		// Another marker string, meaning the URL could not be resolved for lack of network access.
		if ("noNetworkAccess".equals(serviceUrl)) {
			return MKMAndroidApplication.getResourses().getString(R.string.connection_error);
		}

		// Saved before authenticating, so the service root stays stored even if this login then
		// fails.
		Utils.saveToKeychain("key_serviceRoot", serviceUrl);

		// The phone ID is sent as DeviceId alongside the credentials.
		String device_id = Delegate.inst().phoneID();

		// Password grant request body
		JSONObject params = new JSONObject();
		try {
			params.put("grant_type", "password");
			params.put("username", username);
			params.put("password", password);
			params.put("DeviceId", device_id);
		} catch (JSONException e) {
		}
		WebServiceUtils.RequestJsonResults result = WebServiceUtils.getRequestJson(WebServiceUtils.buildNewRequest(urlString, "POST", null, params, false));
		responseCode = result.responseCode;
		return result.requestJson;

	}


	@Override
	protected void onPostExecute(String output) {

		// Only an OK response is parsed. Any other status is logged with the username and passed
		// on as is.
		if (responseCode == WebServiceUtils.RESPONSE_OK) {
			JSONObject json;
			try {
				json = new JSONObject(output);
				// The body must hold a "token" object with "access_token" and a "user" object. A
				// missing key throws JSONException and goes to the catch block.
				JSONObject tokenJSO = json.getJSONObject("token");
				if (tokenJSO == null) {
					String errorMsg = MKMAndroidApplication.getResourses().getString(R.string.msg_invalid_location);
					mCallbackISyncTaskLoginListener.asyncTaskLoginResult(WebServiceUtils.kINVALID_LOCATION, errorMsg);
					return;
				}
				String token = tokenJSO.getString("access_token");
				// The token is put on the shared model, where later requests can reach it.
				Delegate.inst().getModel().token = token;

				Log.i("", "token received");

				JSONObject userJSO = json.getJSONObject("user");
				Delegate.inst().mapInUser(userJSO);

				// The credentials are saved only after both the token and the user have been read,
				// so a parse failure saves nothing.
				Utils.saveToKeychain("key_username", username);
				Utils.saveToKeychain("key_password", password);
				Utils.saveToKeychain("key_location", serviceShortCode);

			} catch (JSONException e) {
				// On a parse failure, the listener receives an error and nothing is stored.
				e.printStackTrace();
				String errorMsg = String.format(MKMAndroidApplication.getResourses().getString(R.string.msg_invalid_location), serviceShortCode);
				mCallbackISyncTaskLoginListener.asyncTaskLoginResult(WebServiceUtils.kINVALID_LOCATION, errorMsg);
				return;
			}

		} else {
			AppEvent.log("Error", "Login", username, true, AppEvent.SERVICE, responseCode + "", output);
		}

		// On success the listener gets the OK code with the raw response body.
		mCallbackISyncTaskLoginListener.asyncTaskLoginResult(responseCode, output);
	}

}
