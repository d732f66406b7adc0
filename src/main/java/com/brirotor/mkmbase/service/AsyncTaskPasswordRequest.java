/*
 * Requests a password reminder from a location-specific web service on a background thread,
 * showing a progress dialog while it runs. onPreExecute shows the dialog and casts the context to
 * IAsyncTaskPasswordRequestListener. doInBackground lowercases and URL-encodes the email, resolves
 * the base URL from the location short code, sends a GET and reads the body. onPostExecute
 * dismisses the dialog, logs any non-OK status, and hands the status code and body to the
 * listener. The email and responseCode fields are written on the background thread and read
 * afterwards in onPostExecute.
 */
package com.brirotor.mkmbase.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brirotor.mkmbase.R;
import com.brirotor.mkmbase.activity.MKMBaseFragmentActivity;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.service.listener.IAsyncTaskPasswordRequestListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;

/**
 * <b> This class makes a HttpGet request to send neccesary information (email id) for a
 * password reminder.
 */
public class AsyncTaskPasswordRequest extends AsyncTask<String, Void, String> {
    // used for logging
    static final String TAG = "AsyncTaskFPR";

    /**
     * Used for strings and the dialog, and cast both to the listener interface and to
     * MKMBaseFragmentActivity, so it must be an activity of that type that implements the
     * listener.
     */
    Context context;
    Fragment fragment;
    /**
     * Stays 0 unless an HTTP response arrives; for example an invalid short code returns early, so
     * the listener receives 0 with the invalid-location message.
     */
    int responseCode;
    String email, parsingOutput;
    IAsyncTaskPasswordRequestListener mCallbackIASyncTaskPasswordRequestListener;
    protected XmlPullParser xmlpullparser;
    /**
     * service holds the resolved base URL, then the full request URL once the email query is
     * appended.
     */
    String taskResponse, taskResponseMessage = "No message", service, serviceShortCode;
    private ProgressDialog progressDialog;

    /**
     * Constructor
     */
    public AsyncTaskPasswordRequest(Context _context, FragmentActivity activity) {
        this.context = _context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Created on the UI thread before any background work, so the dialog is visible for the
        // whole request.
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(context.getString(R.string.dialog_title_password_request));
        progressDialog.setMessage(context.getString(R.string.dialog_message_password_request));
        progressDialog.show();
        try {
            // Resolved here, before the request is sent, so a context without the listener fails
            // immediately with a message naming the required interface.
            mCallbackIASyncTaskPasswordRequestListener = (IAsyncTaskPasswordRequestListener) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement IAsyncTaskPasswordRequestListener");
        }
    }

    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Requests a password reminder for the given email at the given location.
     *
     * @param params - params[0]: email
     * params[1]: serviceShortCode
     * @return - response body from webservice
     */
    @Override
    protected String doInBackground(String... params) {
        // Normalise and encode the email
        email = params[0];
        // Locale.ROOT keeps lowercasing independent of the device language, so the same address
        // always yields the same string.
        email = email.toLowerCase(Locale.ROOT);
        email = URLEncoder.encode(email);
        serviceShortCode = params[1];

        // Lookup service endpoint by shortcode
        service = WebServiceUtils.serviceUrlOfLocation(context, serviceShortCode);
        // An unknown short code is signalled by the returned URL being the invalid-shortcode
        // message itself, so it is compared against that string.
        if (service.equals(context.getString(R.string.msg_service_invalid_shortcode))) {
            return String.format(context.getString(R.string.msg_invalid_location), serviceShortCode);
        }
        // supply a forgotten password record
        service += "/api/Users/ForgottenPassword/?email=" + email;

        // Send the request to the service
        HttpClient client = WebServiceUtils.buildClient();
        // The request is a plain GET with no body; all data travels in the query string.
        HttpGet request = (HttpGet) WebServiceUtils.buildRequest(service, "GET", null, null, false);
        HttpResponse response = null;
        try {
            response = client.execute(request);
        } catch (Exception e) {
            // The message is built in two layers: the URL goes into couldnt_call, and that text
            // goes into unknown_error_with_detail.
            String err = String.format(context.getString(R.string.couldnt_call), service);
            err = String.format(context.getString(R.string.unknown_error_with_detail), err);
            ((MKMBaseFragmentActivity)context).showError(err);
        }

        // No response means the listener gets null with responseCode still 0.
        if (response == null) {
            return null;
        }

        responseCode = response.getStatusLine().getStatusCode();

        String loginResult = null;

        InputStream is = null;
        try {
            is = response.getEntity().getContent();

            // Each line gets a trailing "\n", so a body of "ok" is returned as "ok\n".
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = rd.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            loginResult = sb.toString();
            Log.i(TAG, "Login result = = " + loginResult);

            System.out.println("Login Result : " + loginResult);

        } catch (Exception e) {
            AppEvent.log("Exception", TAG, null, true, AppEvent.APP, e);
        } finally {
            // The stream is closed even when reading fails; a failure to close is only logged as a
            // warning.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Log.w(TAG, "Failed to close response stream", e);
                }
            }
        }
        // Null if reading the body threw, otherwise the full text.
        return loginResult;
    }

    @Override
    protected void onPostExecute(String result) {
        // The field is cleared only when the dialog was still showing.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // The logged email is the lowercased, URL-encoded form stored by doInBackground.
        if (responseCode != WebServiceUtils.RESPONSE_OK) {
            AppEvent.log("Error", "Password", email, true, AppEvent.SERVICE, "" + responseCode, result);
        }
        // Called for every outcome, including a null result and a 0 code.
        mCallbackIASyncTaskPasswordRequestListener.asyncTaskPasswordRequestResult(responseCode,
                result);
    }
}
