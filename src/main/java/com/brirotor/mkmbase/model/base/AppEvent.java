package com.brirotor.mkmbase.model.base;

import android.util.Log;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.service.AsyncTaskSendLog;
import com.brirotor.mkmbase.service.WebServiceUtils;
import com.brirotor.mkmbase.service.listener.IAsyncTaskSendLogListener;
import com.brirotor.mkmbase.utils.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to store information about application events - primarily informational and
 * error events - involve more supportive parties with application issues without
 * resorting to individual notification.
 */
@Entity
public class AppEvent {
    // inner types
    public static final int APP = 0;
    public static final int SERVICE = 1;

    public AppEvent(Long id) {
        this.id = id;
    }
    @Id
    private Long id;
    @NotNull
    private String eventID;
    private String userID;
    private String username;
    @NotNull
    private String eventDescription;
    private String relatedID;
    private String relatedType;
    private String additionalInformation;
    @NotNull
    private Date occurredAt;
    private Boolean isError;
    private Integer origin;
    @Generated(hash = 1588542915)
    public AppEvent(Long id, @NotNull String eventID, String userID, String username, @NotNull String eventDescription,
    String relatedID, String relatedType, String additionalInformation, @NotNull Date occurredAt, Boolean isError,
    Integer origin) {
        this.id = id;
        this.eventID = eventID;
        this.userID = userID;
        this.username = username;
        this.eventDescription = eventDescription;
        this.relatedID = relatedID;
        this.relatedType = relatedType;
        this.additionalInformation = additionalInformation;
        this.occurredAt = occurredAt;
        this.isError = isError;
        this.origin = origin;
    }
    @Generated(hash = 578298667)
    public AppEvent() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEventID() {
        return eventID;
    }

    public void setEventID(String eventID) {
        this.eventID = eventID;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEventDescription() {
        return eventDescription;
    }

    public void setEventDescription(String eventDescription) {
        this.eventDescription = eventDescription;
    }

    public String getRelatedID() {
        return this.relatedID;
    }

    public void setRelatedID(String relatedID) {
        this.relatedID = relatedID;
    }

    public String getRelatedType() {
        return this.relatedType;
    }

    public void setRelatedType(String relatedType) {
        this.relatedType = relatedType;
    }

    public String getAdditionalInformation() {
        return this.additionalInformation;
    }

    public void setAdditionalInformation(String additionalInformation) {
        this.additionalInformation = additionalInformation;
    }

    public Date getOccurredAt() {
        return this.occurredAt;
    }

    public void setOccurredAt(Date occurredAt) {
        this.occurredAt = occurredAt;
    }

    public Boolean getIsError() {
        return this.isError;
    }

    public void setIsError(Boolean isError) {
        this.isError = isError;
    }

    public Integer getOrigin() {
        return this.origin;
    }

    public void setOrigin(Integer origin) {
        this.origin = origin;
    }

    /**
     * Main logging function - check whether the current error should also be remotely posted to the server.
     */
    public static AppEvent log(String details) {
        return log(details, null, null, false, APP, (String[]) null);
    }

    public static AppEvent log(String details, String relatedType, String relatedID, boolean isError, int origin, Exception e) {

        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return AppEvent.log(details, relatedType, relatedID, isError, origin, sw.toString());

    }

    public static AppEvent log(String details, String relatedType, String relatedID, final boolean isError, int origin, String... additionalInformation) {

        // log info or error information to local store
        final Delegate lDelegate = Delegate.inst();
        final User user = lDelegate.getModel().getUser();

        final AppEvent lReturn = new AppEvent();
        lReturn.eventID = UUID.randomUUID().toString();
        lReturn.userID = user == null ? "" : user.getUserID();
        lReturn.username = user != null ? user.getUsername() : "";
        lReturn.eventDescription = details;
        lReturn.relatedID = relatedID;
        lReturn.relatedType = relatedType;
        lReturn.isError = isError;
        lReturn.origin = origin;
        if (additionalInformation != null) {
            final StringBuilder sb = new StringBuilder();
            for (String add : additionalInformation) {
                sb.append(add);
            }
            lReturn.additionalInformation = sb.toString();
        }

        lReturn.occurredAt = new Date();

        lDelegate.dbSession().getAppEventDao().insert(lReturn);
        try {
            Log.v("AppEvent", lReturn.toJSONObject().toString() + " " + lReturn.urlString());
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        if (isError) {
            // errors are also posted to the server
            try {
                final JSONObject report = new JSONObject();
                report.put("Details", lReturn.toJSONObject());
                report.put("Origin", "0");


                (new AsyncTaskSendLog(lDelegate.getContext(), new IAsyncTaskSendLogListener() {
                    @Override
                    public void asyncTaskSendLogResult(int resultCode, String errorMessage) {
                        if (resultCode == WebServiceUtils.RESPONSE_OK) {
                            // log has successfully been sent to the server - remove it from the local store
                            lDelegate.dbSession().getAppEventDao().delete(lReturn);
                        }
                    }
                }, null, report, lReturn.urlString())).execute();
            }catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return lReturn;
    }


    public JSONObject toJSONObject() throws JSONException {
        final JSONObject lReturn = new JSONObject();
        lReturn.put("Details", eventDescription);
        lReturn.put("Origin", origin() + "");
        return lReturn;
    }

    public String urlString() {
        String lReturn = "EVENT_ID=" + (eventID == null ? "" : eventID);
        lReturn += "&RELATED_ID=" + (relatedID == null ? "" : relatedID);
        lReturn += "&RELATED_TYPE=" + (relatedType == null ? "" : relatedType);
        lReturn += "&ADDITIONAL_INFORMATION=" + (additionalInformation == null ? "" : additionalInformation);
        lReturn += "&OCCURRED_AT=" + (occurredAt == null ? "" : Utils.apiFormatter().format(occurredAt));

        try {
            lReturn = URLEncoder.encode(lReturn, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return lReturn;
    }

    // select stored errors for the current user, if any exist.
    public static List<AppEvent> selectAllForCurrentUser() {
        final String userID = Delegate.inst().getModel().getUser().getUserID();

        return Delegate.inst().dbSession().getAppEventDao().queryBuilder().where(AppEventDao.Properties.UserID.eq(userID),
                        AppEventDao.Properties.IsError.eq(true)).orderAsc(AppEventDao.Properties.Id).
                list();
    }

    public static JSONObject readLogForCurrentUser() throws JSONException {
        // return all errors stored for the current user
        final List<AppEvent> events = selectAllForCurrentUser();
        final JSONArray eventsArray = new JSONArray();
        for (AppEvent event:events) {
            eventsArray.put(event.toJSONObject());
        }
        final JSONObject lReturn = new JSONObject();
        lReturn.put("Details", eventsArray);
        lReturn.put("Origin", "0");
        return lReturn;

    }

    public static void resetLogForCurrentUser() {
        // clear all error messages for the current user
        final List<AppEvent> errors = selectAllForCurrentUser();
        Delegate.inst().dbSession().getAppEventDao().deleteInTx(errors);
        AppEvent.log("log cleared");
    }

    public int origin() {
        return origin == null ? 0:origin;
    }


}
