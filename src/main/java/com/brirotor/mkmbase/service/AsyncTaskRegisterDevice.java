package com.brirotor.mkmbase.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.service.listener.IAsyncTaskRegisterDeviceListener;
import com.brirotor.mkmbase.utils.Utils;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b> This class uses a Post service call to register the device.
 */
public class AsyncTaskRegisterDevice extends AsyncTask<String, Void, String> {
    // used for logging
    static final String TAG = "AsyncTaskRegisterDevice";

    Context context;
    IAsyncTaskRegisterDeviceListener mCallbackISyncTaskRegisterDeviceListener;
    int responseCode;

    /**
     * Constructor
     *
     * @params _context - context
     * @params _postItemListener - calling component
     */
    public AsyncTaskRegisterDevice(Context _context,
                                   IAsyncTaskRegisterDeviceListener _postItemListener) {
        this.context = _context;
        this.mCallbackISyncTaskRegisterDeviceListener = _postItemListener;
    }

    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Registers the device for the current user. If the pref for this task is already set for the user,
     * the call is made with retries.
     *
     * @params params - list of optional parameters.
     * @return - response body from webservice
     */
    @Override
    protected String doInBackground(String... params) {
        String loginResult = null;

        // Prepare app data
        Delegate d = Delegate.inst();
        // The user ID is both a path segment and the key of the stored preference.
        String emailId = d.getModel().getUser().getUserID();
        String type = Build.DEVICE;
        String os = "Android";
        // On Android this property holds the kernel version, not the OS release.
        String osVersion = System.getProperty("os.version");
        // For example, version "2.1" and build "45" give "2.1 [45]".
        String versionStr = d.appVersion() + " [" + d.build() + "]";

        // Build the device registration endpoint
        String urlStr = d.serviceRoot() + "/api/Users/%1$s/Devices/%2$s";
        urlStr = String.format(urlStr, emailId, d.phoneID());

        JSONObject json = new JSONObject();
        Pair<String, Integer> pair;
        // A null osVersion removes the key rather than throwing. All values are strings.
        try {
            json.put("DeviceType", type);
            json.put("DeviceOs", os);
            json.put("DeviceOsVersion", osVersion);
            json.put("AppVersion", versionStr);
        } catch (JSONException e1) {
        }

        try {
            URL url = new URL(urlStr);
            String cachePref = Utils.retrieveUserPreference(TAG, emailId);
            // The preference reads "YES" only after an earlier 200 for this user, so three retries
            // are used only when re-registering.
            if ("YES".equals(cachePref)) {
                // call with retries
                pair = WebServiceUtils.UrlConnectionToString("POST", url, json, true, 3);
            } else {
                // call just the one time
                pair = WebServiceUtils.UrlConnectionToString("POST", url, json);
            }
            loginResult = pair.first;
            // If the call throws, responseCode stays 0 and the result stays null.
            responseCode = pair.second;
        } catch (Exception e) {
            AppEvent.log("Exception", TAG, null, true, AppEvent.APP, e);
        }
        return loginResult;
    }

    @Override
    protected void onPostExecute(String result) {

        Log.i(TAG, "onPostExecute: Starting: result = " + result);

        if (responseCode != WebServiceUtils.RESPONSE_OK) {
            AppEvent.log("Error", "register device", null, true, AppEvent.SERVICE, "" + responseCode, result);
        } else {
            Delegate d = Delegate.inst();
            String emailId = d.getModel().getUser().getUserID();
            String ok = Utils.retrieveUserPreference(TAG, emailId);
            // The flag is written only on the first success, and it is never cleared here.
            if (!"YES".equals(ok)) {
                Utils.saveUserPreference(TAG, "YES", emailId);
            }
        }

        // Called for every outcome, including code 0.
        mCallbackISyncTaskRegisterDeviceListener.asyncTaskRegisterDeviceResult(responseCode, result);

    }

}
