/*
 * Fetches one grade's schema from the server off the main thread and hands the raw response text,
 * the HTTP status and the grade to a listener. doInBackground builds the URL from the service root
 * and the grade ID, runs a GET and stores the status in responseCode. onPostExecute then logs a
 * non-OK status and always calls the listener. The arguments passed to execute are not read.
 */
package com.brirotor.assessment.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.brirotor.assessment.model.base.GradeVO;
import com.brirotor.assessment.service.listener.IAsyncTaskGetGradeSchemaListener;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.service.WebServiceUtils;

import java.net.URL;

/**
 * Class used to make web services call to fetch the grade schema of a grade.
 */
public class AsyncTaskGetGradeSchema extends AsyncTask<String, Void, String> {

    static final String TAG ="AsyncTaskGetGradeSchema";
    /**
     * Written on the background thread and read in onPostExecute; it keeps its default of 0 if the
     * request throws before a status is read.
     */
    int responseCode;
    GradeVO grade;
    IAsyncTaskGetGradeSchemaListener mCallbackISyncTaskGetGradeSchemaListener;
    Context context;

    public AsyncTaskGetGradeSchema(Context context, IAsyncTaskGetGradeSchemaListener callback, GradeVO grade){
        this.context = context;
        mCallbackISyncTaskGetGradeSchemaListener = callback;
        this.grade = grade;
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
    	
    	String fetchUrl = Delegate.inst().serviceRoot()+String.format(AssessmentWebServiceUtils.PATH_FETCH_GRADE_SCHEMA, grade.getGradeID());
        String jsonString = null;

        try {
            URL url = new URL(fetchUrl);

            Pair<String, Integer> t = WebServiceUtils.UrlConnectionToString("GET", url);
            jsonString = t.first;
            responseCode = t.second;
            
        } catch(Exception e){
            AppEvent.log("Exception", "AsyncTaskGetGradeSchema", null, true, AppEvent.APP, e);
        }
        return jsonString;
    }

    @Override
    protected void onPostExecute(String result) {

        // A non-OK status is logged with the grade ID and the response body, but the listener
        // below is still called with whatever came back.
        if (responseCode != WebServiceUtils.RESPONSE_OK)
            AppEvent.log( "Error", "Grade", grade.getGradeID(), true, AppEvent.SERVICE, responseCode+"", result);

        mCallbackISyncTaskGetGradeSchemaListener.asyncTaskGetGradeSchemaResult(grade, responseCode, result);

    }

}
