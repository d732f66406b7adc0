/*
 * Drives the login screen: onCreateView inflates and brands the layout, decides whether the
 * service field is hidden, editable or locked behind a restart icon, and then either shows the
 * form or logs in automatically from values stored in the keychain. Manual logins go through
 * loginRMA, which starts an AsyncTaskLogin whose outcome comes back in asyncTaskLoginResult.
 * Provider logins open a browser in loginProviderDidSelect and resume through the datasource
 * delegate callbacks. Success on either path ends in the host activity's ILoginListener.onLogin.
 * onAttach sets that listener, so it must run before any of these callbacks.
 */
package com.brirotor.mkmapp.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brirotor.mkmapp.R;
import com.brirotor.mkmapp.activity.LoginActivity;
import com.brirotor.mkmapp.fragment.listener.ILoginListener;
import com.brirotor.mkmapp.layout.AdapterLinearLayout;
import com.brirotor.mkmapp.model.LoginProvider;
import com.brirotor.mkmapp.provider.ILoginProviderDatasourceDelegate;
import com.brirotor.mkmapp.provider.LoginProviderDatasource;
import com.brirotor.mkmbase.component.ProgressView;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.service.AsyncTaskLogin;
import com.brirotor.mkmbase.service.WebServiceUtils;
import com.brirotor.mkmbase.service.listener.IAsyncTaskLoginListener;
import com.brirotor.mkmbase.utils.Utils;

import java.util.Locale;

/*
 * Controls the login screen and authentification
 */
public class LoginFragment extends MKMFragment
	implements
		IAsyncTaskLoginListener,
		ILoginProviderDatasourceDelegate {

	static final String
		TAG = "LoginFragment";
	
	Button login_button;
	ViewGroup
		view;
	ImageView loginLogo;
	TextView
		forgotBtn,
		msgLbl;
	
	EditText
		loginUsername,
		loginPassword,
		loginService;
	/**
	 * Handle of the running login task, kept so that onDestroy and asyncTaskLoginResult can cancel
	 * it; it stays null until loginRMA first runs.
	 */
	AsyncTask<?, ?, ?>
		asyncTaskLogin;
	LoginProviderDatasource
		loginProviderDatasource;
	
	View providerSeparator;
	AdapterLinearLayout providerTableView;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(false);	//don't show the options menu on the login-fragment

		
		// Kept in a field because asyncTaskLoginResult and the auto-login branch switch its
		// visibility later.
		view = (ViewGroup) inflater.inflate(R.layout.fragment_login, container, false);
		
		loginLogo = (ImageView)view.findViewById(R.id.imageView1);
		loginLogo.setBackground(delegate.productImage());
		
		this.login_button = (Button) view.findViewById(R.id.login_button);
		login_button.setOnClickListener(btnOnClickListener);
		login_button.setBackgroundColor(delegate.productColor("product_loginButton"));
		login_button.setTextColor(delegate.productColor("product_loginButtonText"));
		
		loginUsername = (EditText)view.findViewById(R.id.loginUsername);
		loginPassword = (EditText)view.findViewById(R.id.loginPassword);
		loginService = (EditText)view.findViewById(R.id.loginService);
		
		// With a preconfigured service root the location field is not needed, so it is hidden and
		// loginRMA sends the configured root instead.
		if(this.delegate.serviceRootPreConfigured()) {
			loginService.setVisibility(View.GONE);
		}
		else {
			loginService.setVisibility(View.VISIBLE);
			if(Utils.getConfigStringValue(getActivity(), "UsesShibb")) {
				// Add 'back' icon to the location field
				BitmapDrawable backIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.icon_return).mutate();
				// setTint exists only from API 21 (LOLLIPOP), so older devices keep the icon
				// untinted.
				if(Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
					backIcon.setTint(Color.RED);
				}
				// Disable typing in the location field
				loginService.setInputType(InputType.TYPE_NULL);
				// The field cannot be typed in, so the location is prefilled from the keychain.
				loginService.setText(Utils.retrieveFromKeychain("key_location"));
				// Keeps the existing left drawable and puts the back icon at the right, which is
				// the slot (index 2) the touch handler measures.
				loginService.setCompoundDrawablesWithIntrinsicBounds(loginService.getCompoundDrawables()[0], null, backIcon, null);
				loginService.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						boolean result = false;
						
						// a tap on the 'back' icon restarts the app with logout
						if(event.getAction() == MotionEvent.ACTION_UP) {
							// A tap counts when its raw X lies within the right drawable's width
							// of the field's right edge; with getRight 1000 and an icon 48 wide,
							// any X from 952 upward restarts the app.
							if(event.getRawX() >= loginService.getRight() - loginService.getCompoundDrawables()[2].getBounds().width()) {
								Context con = getActivity().getBaseContext();
								// Relaunches the app's launch activity in a new task and clears
								// the old one, passing the LOGOUT extra as true.
								Intent i = con.getPackageManager().getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								i.putExtra(getString(R.string.LOGOUT), Boolean.TRUE);
								startActivity(i);
								// Finishes the current activity so it does not remain behind the
								// relaunched one.
								getActivity().finish();
								result = true;
							}
						}
						
						// Returning false for other touches lets the field handle them normally.
						return result;
					}
				});
			}
		}
		
		// For an existing session the form starts hidden and is filled from the keychain, so a
		// later auto login through loginRMA reads these stored values from the fields.
		if(delegate.isLoggedIn()){
			view.setVisibility(ViewGroup.GONE);
			loginUsername.setText(Utils.retrieveFromKeychain("key_username"));
			loginPassword.setText(Utils.retrieveFromKeychain("key_password"));
			loginService.setText(Utils.retrieveFromKeychain("key_location"));
		}
		else
			loginPassword.setText("");
		
		
		msgLbl = (TextView)view.findViewById(R.id.msg_lbl);
		
		forgotBtn = (TextView)view.findViewById(R.id.forgottenPasswordLink);
        boolean usesForgottenPassword = Utils.getConfigStringValue(getActivity(), "UsesForgottenPassword");
        // The forgotten-password link appears only when the UsesForgottenPassword config flag is
        // set.
        forgotBtn.setVisibility(usesForgottenPassword?View.VISIBLE:View.GONE);


        loginProviderDatasource = new LoginProviderDatasource(getActivity());
        // This fragment receives the datasource's provider callbacks (select, login, fail).
        loginProviderDatasource.setLoginProviderDatasourceDelegate(this);
		
		// show manual login or provider login/table?
		boolean manualLogin = !(Utils.getConfigStringValue(getActivity(), "UsesShibb") && !appDelegate.serviceRootPreConfigured());
		providerSeparator = view.findViewById(R.id.providerSeparator);
		providerSeparator.setVisibility(manualLogin ? View.GONE : View.VISIBLE);
		providerTableView = (AdapterLinearLayout) view.findViewById(R.id.providerTableView);
		providerTableView.setVisibility(manualLogin ? View.GONE : View.VISIBLE);
		providerTableView.setAdapter(loginProviderDatasource.getAdapter());
		
        TextView versionTextView = (TextView) view.findViewById(R.id.login_version);
        versionTextView.setText(delegate.appVersion()+" ("+ delegate.build() + ")");

        // eventuell autologin vorbereiten & durchführen
		if(!delegate.isLoggedIn() || !"YES".equals(Utils.retrieveUserPreference("rememberMe",Utils.retrieveFromKeychain("key_lastUserID"))) ) {
            view.setVisibility(ViewGroup.VISIBLE);
		} else
        if (Utils.getConfigStringValue(getActivity(), "UsesShibb") && "YES".equals(Utils.retrieveFromKeychain("lastLoginWasShibb"))) {
            // When the last login went through a provider, the stored token and last user are
            // restored into the model and the flow finishes as a provider login, with no server
            // request here.
            delegate.getModel().token = Utils.retrieveFromKeychain("shibbToken");
            User user = User.selectById(Utils.retrieveFromKeychain("key_lastUserID"));
            delegate.getModel().setUser(user);
            delegate.onLoggedIn();
            loginProviderDidLogin();
        } else {
            if (delegate.isConnected()) {
                // Otherwise the keychain credentials placed in the fields above are sent through
                // the normal login task.
                loginRMA(view);
            } else {
                view.setVisibility(ViewGroup.VISIBLE);
                // Offline, the form is shown and the listener is told about the login with no
                // error message.
                mCallbackLoginListener.onLogin(null);
            }
        }
		return view;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {	
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onStart() {
		super.onStart();
	}

	ILoginListener mCallbackLoginListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		((LoginActivity)activity).setLoginFragment(this);

		// The activity was already cast to LoginActivity above; this cast adds a clearer message
		// when the host does not implement ILoginListener.
		try {
			mCallbackLoginListener = (ILoginListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ILoginListener");
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// stop a running login task
		if (asyncTaskLogin != null)
			asyncTaskLogin.cancel(true);
	}
	
	
	
	/**
	 * Start login via AsyncTaskLogin
	 */
	private void loginRMA(View view)
	{
		
		// Show a progress spinner, and kick off a background task to
		// perform the user login attempt.
		ProgressView.showProgress(getActivity(), R.string.dialog_title_login_request, R.string.dialog_message_login_request);

		String location = loginService.getText().toString();
		
		// AsyncTaskLogin reads these by position: service root (empty when not preconfigured),
		// username, password, location, phone ID. The username and location are lowercased
		// locale-independently; the password is sent exactly as typed.
		asyncTaskLogin = new AsyncTaskLogin(getActivity(), this).execute(new String[] 
				{
					delegate.serviceRootPreConfigured() ? delegate.serviceRoot() : "",
					loginUsername.getText().toString().toLowerCase(Locale.ROOT),
					loginPassword.getText().toString(),
					location.toLowerCase(Locale.ROOT),
					delegate.phoneID()
				});		

	}
	
	

	@Override
	public void asyncTaskLoginResult(int httpStatusCode, String errorMessage) {
		// On OK, errorMessage is passed to the listener unchanged and the spinner is not hidden
		// here; each failure branch shows the form again, shows a message and hides the spinner.
		if(httpStatusCode == WebServiceUtils.RESPONSE_OK)
			mCallbackLoginListener.onLogin(errorMessage);
		else
		if(httpStatusCode == WebServiceUtils.UNAUTHORIZED) { // 401 is the server status code which says "Unauthorized"
			// When authorisation fails change the view to allow entering username/password/location again
			this.view.setVisibility(ViewGroup.VISIBLE);
			
			// 401 Unauthorized means wrong username/password
			Utils.showMessage(getActivity(),this.getString(R.string.msg_login_invalid_credentials));
			ProgressView.hideProgress(true);
		}
		else
		if (httpStatusCode == WebServiceUtils.CERTIFICATE_PINNING_ISSUE) // certificate validation failed
		{
			// When authorisation fails change the view to allow entering username/password/location again
            this.view.setVisibility(ViewGroup.VISIBLE);
			
			// Message for certificate error
			if (errorMessage == null) errorMessage = getResources().getString(R.string.certificate_pin_error);
			Utils.showMessage(getActivity(),errorMessage);
			ProgressView.hideProgress(true);
		} else {
            // When authorisation fails change the view to allow entering username/password/location again
            this.view.setVisibility(ViewGroup.VISIBLE);
            // Status 0 with no message is reported as an unavailable service; status 0 with a
            // message shows that message.
            if (httpStatusCode == 0 && errorMessage == null) { // 0 = SERVER NOT FOUND
                Utils.showMessage(getActivity(), this.getString(R.string.SERVICE_UNAVAILABLE));
            } else {
                // Message for any other error
                Utils.showMessage(getActivity(), errorMessage);
            }
            ProgressView.hideProgress(true);
        }

		// Cancels the task after every outcome so it stops if it is still running.
		if (asyncTaskLogin != null) asyncTaskLogin.cancel(true);
	}
	
	/**
	 * Shared click handler; only the login button is acted on.
	 */
	View.OnClickListener
		btnOnClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (v == login_button) {
					
					// Fields are checked in the order username, password, location, and only the
					// first missing one is reported; the location may be empty when the service
					// root is preconfigured.
					final String password = loginPassword.getText().toString();
					final String username = loginUsername.getText().toString();
					final String location = loginService.getText().toString();

					// Check if username, password and service are set
					if(username == null || username.equals(""))
						Utils.showMessage(LoginFragment.this.getActivity(), LoginFragment.this.getText(R.string.msg_login_missing_username).toString());
					else if(password == null || password.equals(""))
						Utils.showMessage(LoginFragment.this.getActivity(), LoginFragment.this.getText(R.string.msg_login_missing_password).toString());
					else if((delegate.serviceRootPreConfigured()) || (location != null && !location.equals(""))) {
						// Without a connection the delegate's no-connection error is shown instead
						// of starting a task.
						if(delegate.isConnected())
							loginRMA(LoginFragment.this.view);
						else
							delegate.noConnectionError();
					}
					else
						Utils.showMessage(LoginFragment.this.getActivity(), LoginFragment.this.getText(R.string.msg_login_missing_service).toString());
				}
			}
		};


	/**
	 * Redirect user to the appropriate page for the chosen 3rd-party login provider
	 * @param loginProvider the selected 3rd-party login provider
	 */

    @Override
    public void loginProviderDidSelect(LoginProvider loginProvider) {
        String deviceId = delegate.phoneID();
        String redirectUrl = this.getString(R.string.url_identifier);

        String url;
        // A provider URL ending in "startLogin" is replaced by the service's mobileLogin endpoint
        // with the provider's numeric login type; other URLs get the device ID and redirect added
        // as the query. For example, root S, device D, type 2 and redirect U give
        // S/mobileLogin?deviceId=D&loginType=2&redirectUrl=U.
        if(loginProvider.redirectUrl.endsWith("startLogin")) {
            url = String.format("%s/mobileLogin?deviceId=%s&loginType=%d&redirectUrl=%s",delegate.serviceRoot(),deviceId,loginProvider.buttonType.type(),redirectUrl);
        } else {
            url = String.format("%s?deviceId=%s&redirectUrl=%s",loginProvider.redirectUrl,deviceId,redirectUrl);
        }

        Log.v(TAG,"redirecting to: "+url);

        // Hands the URL to any app that handles ACTION_VIEW; the redirect value is the app's own
        // identifier from its resources.
        Intent redirectIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(redirectIntent);
    }
    @Override
    public void loginProviderDidLogin() {
        // Marks the login as provider-based so that onCreateView can later restore the session
        // from shibbToken.
        Utils.saveToKeychain("lastLoginWasShibb", "YES");
        ProgressView.showProgress(getActivity(), getString(R.string.LOGGING_IN), null);
        mCallbackLoginListener.onLogin(null);
    }
    @Override
    public void loginProviderDidFail() {
        // The dialog's only button has an empty handler, so tapping it just dismisses the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.ERROR))
                .setMessage(getString(R.string.SHIBB_FAIL))
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }
}
