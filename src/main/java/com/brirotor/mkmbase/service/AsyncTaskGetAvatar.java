/*
 * Loads a user's avatar bitmap, either from the copy held in memory or on the device, or by
 * downloading it from the GetAvatar endpoint. doInBackground picks the source and records an
 * HTTP-style response code in a field. On the main thread, onPostExecute uses that code to decide
 * whether to store the bitmap on the user and in app-private storage. It then notifies the
 * optional listener and fills the optional ImageView. A static map shared by every instance
 * records which user IDs have had a forced download, so forceOnce triggers only one network fetch
 * per user while the class stays loaded.
 */
package com.brirotor.mkmbase.service;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import com.brirotor.mkmbase.R;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.service.listener.IAsyncTaskGetAvatarListener;
import com.brirotor.mkmbase.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AsyncTaskGetAvatar extends AsyncTask<String, Void, Bitmap> {
    static final String TAG = "AsyncTaskGetAvatar";
    /**
     * Keyed by user ID. An entry of TRUE means a forced download for that user has already been
     * attempted.
     */
    static Map<String, Boolean> forcedAttempts = new HashMap<String, Boolean>();

    IAsyncTaskGetAvatarListener mCallbackISyncTaskGetAvatarListener;
    User user;
    boolean forceDownload;
    /**
     * When true, the first task for a user downloads even though forceDownload is false; later
     * tasks for that user use the local copy.
     */
    boolean forceOnce;
    Context context;
    ImageView view;
    /**
     * Chooses what the ImageView shows when no bitmap results: the placeholder drawable if true,
     * otherwise the view is hidden.
     */
    boolean showPlaceholderIfNull;
    /**
     * Set to 200 on the local path and to the server's code after a download. It stays 0 if the
     * download throws before a code is read.
     */
    int responseCode;

    public AsyncTaskGetAvatar(Context context, IAsyncTaskGetAvatarListener mCallbackISyncTaskGetAvatarListener, 
            User user, boolean forceDownload) {
        this.context = context;
        this.mCallbackISyncTaskGetAvatarListener = mCallbackISyncTaskGetAvatarListener;
        this.user = user;
        this.forceDownload = forceDownload;
    }

    public AsyncTaskGetAvatar(Context context, IAsyncTaskGetAvatarListener mCallbackISyncTaskGetAvatarListener, 
            User user, boolean forceDownload, ImageView view) {
        this(context, mCallbackISyncTaskGetAvatarListener, user, forceDownload);
        this.view = view;
    }

    public AsyncTaskGetAvatar(Context context, IAsyncTaskGetAvatarListener mCallbackISyncTaskGetAvatarListener, 
            User user, boolean forceDownload, ImageView view, boolean forceOnce) {
        this(context, mCallbackISyncTaskGetAvatarListener, user, forceDownload);
        this.view = view;
        this.forceOnce = forceOnce;
    }

    public AsyncTaskGetAvatar(Context context, IAsyncTaskGetAvatarListener mCallbackISyncTaskGetAvatarListener, 
            User user, boolean forceDownload, ImageView view, boolean forceOnce, boolean showPlaceholderIfNull) {
        this(context, mCallbackISyncTaskGetAvatarListener, user, forceDownload);
        this.view = view;
        this.forceOnce = forceOnce;
        this.showPlaceholderIfNull = showPlaceholderIfNull;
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
    protected Bitmap doInBackground(String... arg0) {
        
        // The local path is taken only when forceDownload is false and either forceOnce is off or
        // this user has already had a forced attempt. Example: with forceDownload=false and
        // forceOnce=true, the first task for "u1" finds no map entry and downloads. A second such
        // task finds TRUE and uses the local copy. The == test works because only Boolean.TRUE is
        // ever stored.
        if ((!forceOnce || forcedAttempts.get(user.getUserID()) == Boolean.TRUE) && !forceDownload) {
            // A synthetic OK code makes onPostExecute treat the local bitmap like a fresh
            // download. It therefore rewrites the avatar file and sets the preference flag.
            responseCode = 200;
            if (this.user.getAvatar() == null) {
                // The stored avatar is loaded only when none is held in memory. Whatever getAvatar
                // then returns, null included, is the result.
                Utils.retrieveAvatarForUser(context, this.user);
            }
            return this.user.getAvatar();
        }
        // Marked before the request, so a failed download still uses up the one forced attempt.
        forcedAttempts.put(user.getUserID(), Boolean.TRUE);

        Delegate delegate = Delegate.inst();
        String currentUserId = delegate.getModel().getUser().getUserID();
        String requestURL = delegate.serviceRoot() + String.format(
            "/api/Brandings/GetAvatar/?id=%1$s", this.user.getUserID());

        try {
            URL url = new URL(requestURL);
            // The TAG-keyed preference reads "YES" for the current user after an earlier
            // successful avatar fetch. Once it does, the longer overload with extra arguments is
            // used; until then the two-argument overload is used.
            if ("YES".equals(Utils.retrieveUserPreference(TAG, currentUserId))) {
                Pair<Bitmap, Integer> imgBmp = WebServiceUtils.UrlConnectionToBitmapWithLog("GET", url, null, true, 3);
                responseCode = imgBmp.second;
                return imgBmp.first;
            }
            else {
                Pair<Bitmap, Integer> imgBmp = WebServiceUtils.UrlConnectionToBitmapWithLog("GET", url);
                responseCode = imgBmp.second;
                return imgBmp.first;
            }
        } catch (Exception e) {
            // Any failure, a malformed URL included, is logged as an app event and the task
            // returns null with responseCode still 0.
            AppEvent.log("Exception", TAG, null, true, AppEvent.APP, e);
        }
        return null;
    }

    protected void onPostExecute(Bitmap result) {
        // Only an OK code changes state. Any other code, including 0 after an exception, leaves
        // the in-memory avatar and the file as they were and logs a service error.
        if (responseCode == WebServiceUtils.RESPONSE_OK) {
            this.user.setAvatar(result);  // this will set null if result is null
            ContextWrapper cw = new ContextWrapper(context);
            // getDir creates the app-private directory named after the user ID if needed, so each
            // user's file sits at its own avatar.jpg path.
            File directory = cw.getDir(this.user.getUserID(), Context.MODE_PRIVATE);
            File fullpath = new File(directory, "avatar.jpg");
            if (result == null) {
                // An OK response with a null bitmap removes any stored file, so the local copy
                // matches the cleared in-memory avatar.
                if (fullpath.exists())
                    fullpath.delete();
            }
            else
                try {
                    FileOutputStream fos = new FileOutputStream(fullpath);
                    // Saved as JPEG at quality 100. Write errors are only printed, and the
                    // in-memory avatar has already been set regardless.
                    result.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            String currentUserId = Delegate.inst().getModel().getUser().getUserID();
            // Records that an avatar fetch succeeded for the current user, which switches later
            // downloads to the longer overload in doInBackground.
            if (!"YES".equals(Utils.retrieveUserPreference(TAG, currentUserId)))
                Utils.saveUserPreference(TAG, "YES", currentUserId);
        } else {
            AppEvent.log("Error", "Avatar", null, true, AppEvent.SERVICE, responseCode + "");
        }
        // The listener is optional here and receives the code and bitmap whether or not the
        // request succeeded.
        if (this.mCallbackISyncTaskGetAvatarListener != null)
            this.mCallbackISyncTaskGetAvatarListener
            .asyncTaskGetAvatarResult(responseCode, result);
        if (this.view != null) {
            // The view is updated even on failure. A null bitmap shows the placeholder only when
            // showPlaceholderIfNull is set; otherwise the view is cleared and set to GONE, so it
            // takes no layout space.
            if (result == null) {
                if (this.showPlaceholderIfNull) {
                    this.view.setImageDrawable(context.getResources().getDrawable(R.drawable.avatar_empty));
                    this.view.setVisibility(View.VISIBLE);
                }
                else {
                    this.view.setImageBitmap(null);
                    this.view.setVisibility(View.GONE);
                }
            } else {
                this.view.setImageBitmap(result);
                this.view.setVisibility(View.VISIBLE);
            }
        }
    }

}
