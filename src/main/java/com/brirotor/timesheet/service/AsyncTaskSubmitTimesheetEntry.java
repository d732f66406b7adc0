/*
 * Sends one timesheet entry to the server as a POST. The entry's placement, location, activity
 * option, duration and date go into the URL path, and the mentor's name and email go into a JSON
 * body. doInBackground builds the request, sends it and records the status. onPostExecute then
 * logs failures against the ItemSummary and passes the item, status and body to the listener.
 */
package com.brirotor.timesheet.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.service.WebServiceUtils;
import com.brirotor.mkmbase.sync.SyncDelegate;
import com.brirotor.mkmbase.utils.Utils;
import com.brirotor.timesheet.model.base.TimesheetEntry;
import com.brirotor.timesheet.service.listener.IAsyncTaskSubmitTimesheetEntryListener;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Submits a TimesheetEntry to the server in the background.
 * <p/>
 * Exceptions during the web request are only logged.
 */
public class AsyncTaskSubmitTimesheetEntry extends AsyncTask<String, Void, String> {

    final static String TAG = "AsyncTaskSubmitTSEntry";

    /**
     * Stays 0 when the request throws, since only a completed call assigns it.
     */
    int responseCode;
    Context context;
    IAsyncTaskSubmitTimesheetEntryListener mCallbackISyncTaskSubmitTimesheetEntryListener;
    SyncDelegate delegate;
    ItemSummary item;
    TimesheetEntry entry;
    String msg;

    public AsyncTaskSubmitTimesheetEntry(Context context, IAsyncTaskSubmitTimesheetEntryListener _mCallbackISyncTaskSubmitTimesheetEntryListener,
                                         ItemSummary _item, TimesheetEntry _entry, SyncDelegate _delegate, String _msg) {
        super();
        this.context = context;
        mCallbackISyncTaskSubmitTimesheetEntryListener = _mCallbackISyncTaskSubmitTimesheetEntryListener;
        item = _item;
        entry = _entry;
        delegate = _delegate;
        msg = _msg;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Void... _values) {
        super.onProgressUpdate(_values);
    }

    @Override
    protected String doInBackground(String... params) {


        // Duration in minutes, or "na" when no duration is set
        String durationMinutes = "na";
        if (entry.getDuration() != null) {
            Calendar calDuration = Calendar.getInstance();
            calDuration.setTime(entry.getDuration());
            // Only hour of day and minute are read, so a duration of 1:30 gives 90; seconds and
            // whole days are not counted.
            int _minutes = (calDuration.get(Calendar.HOUR_OF_DAY) * 60) + calDuration.get(Calendar.MINUTE);
            durationMinutes = _minutes + "";
        }
        // Date is sent as dd-MM-yyyy
        SimpleDateFormat dateFormatter = Utils.formatterWithFormat("dd-MM-yyyy");
        // dateOccurred must be set; the result is day, month and four-digit year joined by dashes.
        String dateOccurred = dateFormatter.format(entry.getDateOccurred());

        JSONObject userInfo = new JSONObject();
        try {
            // Without a mentor, both fields are sent as empty strings rather than left out.
            userInfo.put("Name", entry.mentor() == null ? "" : entry.mentor().getName());
            userInfo.put("Email", entry.mentor() == null ? "" : entry.mentor().getEmail());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The five values fill the %1$s to %5$s slots of PATH_SUBMIT_TIMESHEET_ENTRY in order.
        // Placement, location and activity must all be set, because this runs outside the try and
        // a null here stops the task before any request is made.
        String link = String.format(Delegate.inst().serviceRoot() + TimesheetWebServiceUtils.PATH_SUBMIT_TIMESHEET_ENTRY, entry.getPlacement().getPlacementID(),
                entry.getLocation().getLocationID(), entry.getActivity().getOptionID(),
                durationMinutes, dateOccurred);

        String stringResponse = null;
        try {
            Pair<String, Integer> responsePair = WebServiceUtils.PostUrlConnectionToString(new URL(link), userInfo);
            stringResponse = responsePair.first;

            responseCode = responsePair.second;
            System.out.println("SubmitTimesheetEntry service : " + link);
            System.out.println("response submit timesheet entry : "+ responseCode);

        } catch (Exception e) {
            AppEvent.log("Exception", TAG, null, true, AppEvent.APP, e);
        }
        return stringResponse;
    }


    @Override
    protected void onPostExecute(String _result) {
        Log.i(TAG, "onPostExecute: Starting: result = " + _result);

        // The error is filed under the item's type and ID, so a failed submit is logged against
        // the item it belongs to.
        if (responseCode != WebServiceUtils.RESPONSE_OK) {
            AppEvent.log("Error", item.itemType(), item.itemID(), true, AppEvent.SERVICE, responseCode + "", _result);
        }
        // Update listener to handle outcome
        mCallbackISyncTaskSubmitTimesheetEntryListener.asyncTaskSubmitTimesheetEntryResult(item, responseCode, _result);
    }
}
