/*
 * Abstract login screen that, once a login happens online, runs a fixed chain of async tasks, each
 * started from the result callback of the one before. The chain gets the current user, registers
 * the device, then fetches branding, mailboxes, logo, terminology, TC lists and config. It ends
 * with delegate.onLoggedIn and the onLoggedIn hook. When offline, it restores the last user whose
 * ID was stored in the keychain. It also runs the forgotten-password dialog, checks its input and
 * sends the request through an async task, keeping a reference to that task so it can be
 * cancelled.
 */
package com.brirotor.mkmapp.activity;

import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.brirotor.mkmapp.R;
import com.brirotor.mkmapp.fragment.ForgottenPasswordFragmentDialog;
import com.brirotor.mkmapp.fragment.LoginFragment;
import com.brirotor.mkmapp.fragment.listener.IForgottenPasswordRequestListener;
import com.brirotor.mkmapp.fragment.listener.ILoginListener;
import com.brirotor.mkmbase.component.ProgressView;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.service.AsyncTaskGetAvatar;
import com.brirotor.mkmbase.service.AsyncTaskGetBranding;
import com.brirotor.mkmbase.service.AsyncTaskGetConfig;
import com.brirotor.mkmbase.service.AsyncTaskGetCurrentUser;
import com.brirotor.mkmbase.service.AsyncTaskGetLogo;
import com.brirotor.mkmbase.service.AsyncTaskGetMailboxes;
import com.brirotor.mkmbase.service.AsyncTaskGetTCLists;
import com.brirotor.mkmbase.service.AsyncTaskGetTerminology;
import com.brirotor.mkmbase.service.AsyncTaskPasswordRequest;
import com.brirotor.mkmbase.service.AsyncTaskRegisterDevice;
import com.brirotor.mkmbase.service.WebServiceUtils;
import com.brirotor.mkmbase.service.listener.IAsyncTaskGetBrandingListener;
import com.brirotor.mkmbase.service.listener.IAsyncTaskGetConfigListener;
import com.brirotor.mkmbase.service.listener.IAsyncTaskGetCurrentUserListener;
import com.brirotor.mkmbase.service.listener.IAsyncTaskGetLogoListener;
import com.brirotor.mkmbase.service.listener.IAsyncTaskGetMailboxesListener;
import com.brirotor.mkmbase.service.listener.IAsyncTaskGetTCListsListener;
import com.brirotor.mkmbase.service.listener.IAsyncTaskGetTerminologyListener;
import com.brirotor.mkmbase.service.listener.IAsyncTaskPasswordRequestListener;
import com.brirotor.mkmbase.service.listener.IAsyncTaskRegisterDeviceListener;
import com.brirotor.mkmbase.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class LoginActivity extends MKMActivity implements ILoginListener, IAsyncTaskRegisterDeviceListener,
        IAsyncTaskGetCurrentUserListener, IAsyncTaskGetBrandingListener, IAsyncTaskGetLogoListener, IAsyncTaskGetTerminologyListener, IAsyncTaskGetTCListsListener,
        IAsyncTaskGetMailboxesListener, IAsyncTaskGetConfigListener, IForgottenPasswordRequestListener, IAsyncTaskPasswordRequestListener {

    /**
     * Set through setLoginFragment and used to show the login view again on an unauthorized
     * response; cleared in onDestroy.
     */
    LoginFragment fragmentImpl;
    /**
     * Kept from the last forgotten-password request so the result message can name the email.
     */
    String email, serviceShortCode;
    /**
     * Cancelled in onDestroy and again after its result arrives.
     */
    AsyncTask<?, ?, ?> asyncTaskPasswordRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.hide();
    }

    @Override
    protected void onDestroy() {
        fragmentImpl = null;
        super.onDestroy();

        // Cancel any async tasks
        if (asyncTaskPasswordRequest != null)
            asyncTaskPasswordRequest.cancel(true);
    }

    @Override
    public void onLogin(String user) {

        // Online, the chain starts with the current-user request. Offline, only a null user
        // argument is handled; a non-null one returns without doing anything.
        if (delegate.isConnected()) {
            new AsyncTaskGetCurrentUser(this, this).execute();
        } else {
            //If not connected, get the last recorded values
            if (user == null) {
                if (this.delegate.getModel().getUser() == null) {
                    // With no stored ID there is no user to restore, so the delegate is logged
                    // out.
                    String lastUserId = Utils.retrieveFromKeychain("key_lastUserID");
                    if (lastUserId == null) {
                        delegate.onLoggedOut();
                    } else {
                        // Loads the stored user, starts its avatar fetch with the false flag and
                        // makes it the model user.
                        User lastUser = User.selectById(lastUserId);
                        new AsyncTaskGetAvatar(this, null, lastUser, false).execute();
                        this.delegate.getModel().setUser(lastUser);
                    }
                }
                // The offline login completes only if the delegate now reports a logged-in state.
                if (this.delegate.isLoggedIn()) {
                    this.delegate.onLoggedIn();
                    onLoggedIn();
                }
            }
        }

    }

    public void setLoginFragment(LoginFragment fragment) {
        fragmentImpl = fragment;
    }

    @Override
    public void asyncTaskGetCurrentUserResult(int statusCode, String response) {
        // error stays true unless a 200 response parses into a user. Any other status apart from
        // unauthorized, or a parse failure, falls back to the stored user below.
        boolean error = true;

        // An unauthorized response returns early, so the rest of the chain is never started.
        if (statusCode == WebServiceUtils.UNAUTHORIZED) {

            // Hide login spinner
            ProgressView.hideProgress();

            // Show the login view again
            View myView = fragmentImpl.getView();
            // Requires setLoginFragment to have been called before this result arrives, and the
            // fragment to have a view.
            myView.setVisibility(View.VISIBLE);

            delegate.onLoggedOut();
            return;

        } else if (statusCode == WebServiceUtils.RESPONSE_OK) {
            JSONObject userData = null;

            try {
                userData = new JSONObject(response);
            } catch (Exception e) {
                // A parse failure is only logged; userData stays null, so the error path below
                // runs.
                AppEvent.log("Exception", this.getClass().getSimpleName(), null, true, AppEvent.APP, e);
            }

            //Assign back to the delegate
            if (userData != null) {
                User user = User.mapInOrCreate(userData);
                this.delegate.getModel().setUser(user);

                ArrayList<String> dashboardIDs = new ArrayList<>();
                try {
                    // A JSONException stops the loop but keeps the IDs read before it, and the
                    // delegate still gets that partial list.
                    JSONArray jsonArray = Utils.arrayForKey("dashboardIds", userData);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        dashboardIDs.add(jsonArray.getString(i));
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                this.delegate.setDashboardIDs(dashboardIDs);

                new AsyncTaskGetAvatar(this, null, user, true).execute();
                // The stored ID lets later offline logins and failed lookups restore this user.
                Utils.saveToKeychain("key_lastUserID", user.getUserID());
                error = false;
            }
        }
        if (error) {
            //Get the last staff member and persist it
            String lastUserId = Utils.retrieveFromKeychain("key_lastUserID");
            // A missing or empty stored ID logs the delegate out, but the chain below still runs.
            if (lastUserId == null || lastUserId.length() == 0)
                delegate.onLoggedOut();
            else {
                User lastUser = User.selectById(lastUserId);

                //Set dashboard IDs for user (get already stored from preferences)
                List<String> dashboardIDs = Utils.retrieveUserPreferenceArray("Dashboard_ids", lastUserId);

                this.delegate.setDashboardIDs(dashboardIDs);
                this.delegate.getModel().setUser(lastUser);
            }
        }

        //Next chain rule...
        new AsyncTaskRegisterDevice(this, this).execute();
    }

    @Override
    public void asyncTaskRegisterDeviceResult(int statusCode, String response) {
        //Next chain rule...
        new AsyncTaskGetBranding(this, this).execute();
    }

    @Override
    public void asyncTaskGetBrandingResult(int statusCode, String response) {
        // The branding response is parsed whatever the status code, unlike the steps after it,
        // which parse only on RESPONSE_OK.
        this.delegate.parseBranding(response);
        //Next chain rule...
        new AsyncTaskGetMailboxes(this, this).execute();
    }

    @Override
    public void asyncTaskGetMailboxesResult(int statusCode, String response) {
        // A failed mailbox request skips parsing, but the chain still continues.
        if (statusCode == WebServiceUtils.RESPONSE_OK)
            this.delegate.parseMailboxes(response);

        //Next chain rule...
        new AsyncTaskGetLogo(this, this).execute();
    }

    @Override
    public void asyncTaskGetLogoResult(int statusCode, Bitmap logo) {
        if (logo != null) {
            // The logo is stored under the model's logoName; a null logo is skipped.
            boolean result = Utils.storeImage(this, logo, delegate.getModel().logoName);
            Log.v("", "logo saved: " + (result ? "yes" : "no"));
        }

        //Next chain rule...
        new AsyncTaskGetTerminology(this, this).execute();
    }

    @Override
    public void asyncTaskGetTerminologyResult(int statusCode, String response) {
        // Terminology is parsed only on RESPONSE_OK; the chain continues either way.
        if (statusCode == WebServiceUtils.RESPONSE_OK)
            this.delegate.parseTerminology(response);

        //Next chain rule...
        new AsyncTaskGetTCLists(this, this).execute();
    }

    @Override
    public void asyncTaskGetTCListsResult(int statusCode, String response) {
        // The same rule applies to the TC lists: parse on RESPONSE_OK, continue regardless.
        if (statusCode == WebServiceUtils.RESPONSE_OK)
            this.delegate.parseTcLists(response);

        //Next chain rule...
        new AsyncTaskGetConfig(this, this).execute();
    }

    @Override
    public void asyncTaskGetConfigResult(int statusCode, String response) {
        // Config is the last step, so whatever its status, the spinner is hidden and the login is
        // completed.
        if (statusCode == WebServiceUtils.RESPONSE_OK)
            this.delegate.parseConfig(response);

        // Hide login spinner
        ProgressView.hideProgress();

        //That's the end of the chain
        this.delegate.onLoggedIn();
        // The subclass hook runs after the delegate has handled the login.
        onLoggedIn();
    }

    /**
     * Empty by default, so subclasses override only the parts they need.
     */
    protected void onLoggedIn() {

    }

    /**
     * Takes a View so it can be bound as a click handler from a layout.
     */
    public void forgottenPasswordHandler(View view) {
        forgottenPassword();
    }

    public void forgottenPassword() {
        FragmentManager fm = getFragmentManager();
        ForgottenPasswordFragmentDialog fragment = new ForgottenPasswordFragmentDialog();
        // A new dialog with empty arguments is created each time, so no earlier input carries
        // over.
        fragment.setArguments(new Bundle());
        fragment.show(fm, "fragment_dialog_forgotten_password");
    }

    /**
     * Checks run in order: offline first, then both fields empty, then email, then shortcode. Each
     * failing case reopens the dialog and shows its message. For example, email "" with shortcode
     * "ABC" gives the missing-email message. When connected, both arguments must be non-null.
     */
    public void onForgottenPasswordRequested(String serviceShortCode, String email) {
        this.email = email;
        this.serviceShortCode = serviceShortCode;

        // Check for host availability
        if (!this.delegate.isConnected()) {
            forgottenPassword();
            for (int i = 0; i < 1; i++) {
                Utils.showMessage(this, getText(R.string.msg_working_offline).toString());
            }
            // Missing email address and service shortcode
        } else if (serviceShortCode.equalsIgnoreCase("") && email.equalsIgnoreCase("")) {
            forgottenPassword();
            for (int i = 0; i < 1; i++) {
                Utils.showMessage(this, getText(R.string.msg_missing_email_address_and_service_shortcode).toString());
            }

            // Missing email address
        } else if (email.equalsIgnoreCase("")) {
            forgottenPassword();
            for (int i = 0; i < 1; i++) {
                Utils.showMessage(this, getText(R.string.msg_missing_email_address).toString());
            }

            // Missing service shortcode
        } else if (serviceShortCode.equalsIgnoreCase("")) {
            forgottenPassword();
            for (int i = 0; i < 1; i++) {
                Utils.showMessage(this, getText(R.string.msg_missing_service_shortcode).toString());
            }

            // All good
        } else {
            AsyncTaskPasswordRequest oPasswordRequest = new AsyncTaskPasswordRequest(this, this);
            oPasswordRequest.execute(email, serviceShortCode);
            // The reference lets onDestroy and the result callback cancel the request.
            asyncTaskPasswordRequest = oPasswordRequest;
        }
    }

    @Override
    public void asyncTaskPasswordRequestResult(int statusCode, String strPasswordRequest) {
        // Success
        if (statusCode == WebServiceUtils.RESPONSE_OK) {
            String strPasswordRequestSuccess = getString(R.string.FORGOT_PASSWORD_SUCCESS);
            String strPasswordRequestError = getString(R.string.FORGOT_PASSWORD_ERROR);
            String strPasswordRequestErrorNoMatchingEmail = getString(R.string.NO_MATCHING_EMAIL);
            String strPasswordRequestErrorLdapAdministrator = getString(R.string.FORGOT_PASSWORD_ERROR_LDAP);

            String strPasswordRequestError2 = strPasswordRequest + " " + this.email;

            String strResponseStatus = "";

            // Check if the password request was successful
            if (strPasswordRequest != null && strPasswordRequest.length() != 0 && strPasswordRequest.indexOf("0000 - Success") == -1) {
                if (strPasswordRequest.indexOf("1003 - Unable to retrieve user with this email address") != -1) {
                    strResponseStatus = String.format(strPasswordRequestErrorNoMatchingEmail, email);
                } else if (strPasswordRequest.indexOf("1004 - Unable contact Ldap administrator") != -1) {
                    strResponseStatus = strPasswordRequestErrorLdapAdministrator;
                } else {
                    strResponseStatus = strPasswordRequestError;
                }
            } else {
                strResponseStatus = String.format(strPasswordRequestSuccess, email);
            }

            Utils.showMessage(this, strResponseStatus);

        } else {
            // On a non-OK status, the raw response text is shown to the user.
            Utils.showMessage(this, strPasswordRequest);
        }

        // Cancel any async tasks
        if (asyncTaskPasswordRequest != null)
            asyncTaskPasswordRequest.cancel(true);
    }
}
