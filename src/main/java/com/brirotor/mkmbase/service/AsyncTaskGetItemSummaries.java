/*
 * Fetches the item summaries of one mailbox from the web service on a background thread and hands
 * the raw JSON and HTTP status to a listener on the UI thread. doInBackground works out a "since"
 * date, requests the mailbox's Items URL and stores the status in responseCode. onPostExecute then
 * reads that field, so it relies on AsyncTask running the two steps in that order. Non-OK statuses
 * are logged as service events before the listener is called.
 */
package com.brirotor.mkmbase.service;

import android.content.Context;
import android.os.AsyncTask;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.service.listener.IAsyncTaskGetItemSummariesListener;
import com.brirotor.mkmbase.sync.SyncDelegate;
import com.brirotor.mkmbase.utils.Utils;

import java.util.Calendar;
import java.util.Date;

import org.apache.http.client.HttpClient;

public class AsyncTaskGetItemSummaries extends AsyncTask<String, Void, String> {
	final static String TAG = "AsyncTaskGetItemSummaries";

	IAsyncTaskGetItemSummariesListener mCallbackISyncTaskGetItemSummariesListener = null;
	Context context;
	String mailboxType = "";
	/**
	 * A null value means there is no earlier sync, so doInBackground falls back to the default
	 * look-back period.
	 */
	Date lastSyncDate = null;
	SyncDelegate delegate;
	String msg="";
	int responseCode;

	public AsyncTaskGetItemSummaries(Context context, IAsyncTaskGetItemSummariesListener cb, String mailboxType, Date lastSyncDate, SyncDelegate delegate, String msg) {
		super();

		this.context = context;
		mCallbackISyncTaskGetItemSummariesListener = cb;
		this.mailboxType = mailboxType;
		this.lastSyncDate = lastSyncDate;
		this.delegate = delegate;
		this.msg = msg;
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
		Date lastSyncDateToUse;

		// Example: with no earlier sync and a default of 30 days, the request asks for items from
		// 30 days before now.
		if (lastSyncDate == null) {
			Date now = new Date();
			Calendar calCurrent = Calendar.getInstance();
			calCurrent.setTime(now);											// today
			calCurrent.add(Calendar.DAY_OF_MONTH, -Delegate.inst().getDefaultSummaryDaysSince());   // subtract the default number of days
			lastSyncDateToUse = calCurrent.getTime();
		} else {
			Calendar calDays = Calendar.getInstance();
			calDays.setTime(lastSyncDate);
			// Stepping back one day makes this request overlap the previous sync window. A last
			// sync on day 15 of a month gives a since date of day 14.
			calDays.add(Calendar.DAY_OF_MONTH, -1);   							// subtract 1 day
			lastSyncDateToUse = calDays.getTime();
		}

		String lastSyncDateString = Utils.apiServiceCallFormatter().format(lastSyncDateToUse);
		String urlString = String.format(Delegate.inst().serviceRoot() + "/api/Mailboxes/%1$s/Items?since=%2$s", mailboxType, lastSyncDateString);

		WebServiceUtils.RequestJsonResults result = WebServiceUtils.getRequestJson(WebServiceUtils.buildNewRequest(urlString, "GET"));
		// Kept in a field because onPostExecute receives only the body string.
		responseCode = result.responseCode;
		return result.requestJson;
	}


	@Override
	protected void onPostExecute(String output) {
		if (responseCode != WebServiceUtils.RESPONSE_OK) {
			AppEvent.log("Error", mailboxType, null, true, AppEvent.SERVICE, responseCode + "", output);
		}

		// The listener is null-checked here, so this task may be started without one.
		if (mCallbackISyncTaskGetItemSummariesListener != null) {
			mCallbackISyncTaskGetItemSummariesListener.asyncTaskGetItemSummariesResult(responseCode, output);
		}
	}


	/**
	 * Each call returns a new client from WebServiceUtils.buildClient.
	 */
	protected HttpClient getClient() {
		return WebServiceUtils.buildClient();
	}
}
