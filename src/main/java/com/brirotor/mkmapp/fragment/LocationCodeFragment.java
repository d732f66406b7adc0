/*
 * Asks the user for a location, checks that it is reachable, fetches its login providers and then
 * tells the host activity through IConnectListener. Two async tasks run in a chain. The network
 * check reports to asyncTaskCheckNetworkAccessResult, which stores the service root and starts the
 * login-provider request; that request's result arrives in asyncTaskGetLoginProvidersResult, which
 * calls onConnected. When the service root is preconfigured or Shibboleth is off, the screen hands
 * over at once with onConnected(null). When remembered Shibboleth provider data exists for a
 * logged-in user, it is parsed and handed over without a request.
 */
package com.brirotor.mkmapp.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brirotor.mkmapp.R;
import com.brirotor.mkmapp.fragment.listener.IConnectListener;
import com.brirotor.mkmbase.component.ProgressView;
import com.brirotor.mkmbase.service.AsyncTaskCheckNetworkAccess;
import com.brirotor.mkmbase.service.AsyncTaskGetLoginProviders;
import com.brirotor.mkmbase.service.WebServiceUtils;
import com.brirotor.mkmbase.service.listener.IAsyncTaskCheckNetworkAccessListener;
import com.brirotor.mkmbase.service.listener.IAsyncTaskGetLoginProvidersListener;
import com.brirotor.mkmbase.utils.Utils;

 public class LocationCodeFragment extends MKMFragment implements IAsyncTaskGetLoginProvidersListener, IAsyncTaskCheckNetworkAccessListener {
    
	 static final String TAG = "LocationCodeFragment";

	 ViewGroup view;
	 EditText _locationField;
	 TextView msgLbl1, msgLbl2;
	 ImageView logoImg;
	 Button connect_button;
	 IConnectListener mCallbackConnectListener;
	 /**
	  * Kept so the check's result handler can read the location that was requested.
	  */
	 AsyncTaskCheckNetworkAccess asyncTaskCheck;
	 /**
	  * Held so that onDestroy and the result handler can cancel the provider request.
	  */
	 AsyncTask<?,?,?> asyncTaskConnect;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        this.setHasOptionsMenu(false);
        
		// Kept as a field because the provider-result handler makes it visible again on errors.
		view = (ViewGroup) inflater.inflate(R.layout.fragment_location_code, container, false);

		logoImg = (ImageView)view.findViewById(R.id.imageView1);
		logoImg.setBackground(delegate.productImage());

		connect_button = (Button) view.findViewById(R.id.connect_button);
        connect_button.setOnClickListener(btnOnClickListener);	        
        connect_button.setBackgroundColor(delegate.productColor("product_loginButton"));
        connect_button.setTextColor(delegate.productColor("product_loginButtonText"));
	        
        _locationField = (EditText)view.findViewById(R.id.locationField);
        
        // Prefills the location saved after the last successful or 404 provider request.
        _locationField.setText(Utils.retrieveFromKeychain("key_location"));
        
        // the location field is only needed when the service root is not preconfigured and Shibboleth is used
        if (delegate.serviceRootPreConfigured() || !Utils.getConfigStringValue(getActivity(), "UsesShibb")){
        	_locationField.setVisibility(View.GONE);
            // onConnected can be called during onCreateView because onAttach, which sets the
            // listener, runs earlier in the fragment lifecycle.
            mCallbackConnectListener.onConnected(null);
        } else {
        	_locationField.setVisibility(View.VISIBLE);
        	// A remembered login applies only when the rememberMe preference for the last user ID
        	// is the string YES.
        	if (delegate.isLoggedIn() && "YES".equals(Utils.retrieveUserPreference("rememberMe", Utils.retrieveFromKeychain("key_lastUserID")))){
				String providerData = Utils.retrieveUserPreference("shibbData", Utils.retrieveFromKeychain("key_lastUserID"));
				// Only a stored value other than the literal shibbData is parsed as provider data,
				// and in that case no request is made.
				if (!providerData.equals("shibbData")) {	
					delegate.parseShibbProviders(providerData);
					mCallbackConnectListener.onConnected(null);
				}
			}
        }
        msgLbl1 = (TextView)view.findViewById(R.id.msg_lbl1);
        msgLbl2 = (TextView)view.findViewById(R.id.msg_lbl2);
        TextView verTxt = (TextView)view.findViewById(R.id.login_version);
        // Shows the app version followed by the build in brackets; version 2.1 and build 45 give
        // "2.1 (45)".
        verTxt.setText(delegate.appVersion() + " (" + delegate.build() + ")");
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
        
    	EditText et = _locationField;
    	// Moves the cursor to the end of any prefilled location. _locationField is set in
    	// onCreateView, which runs before onResume.
    	et.setSelection(et.getText().length());
    }


    @Override
    public void onStart(){
		super.onStart();
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
        	mCallbackConnectListener = (IConnectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IConnectListener");
        }		
	}	
	
	 @Override
	 public void onDestroy() {
	     super.onDestroy();
	     // Stops a pending login-provider request when the fragment is destroyed.
	     if (asyncTaskConnect != null) asyncTaskConnect.cancel(true);
	 }

     View.OnClickListener btnOnClickListener = new View.OnClickListener() {
 		@Override
 		public void onClick(View v) {
 			if(v == connect_button){
 				String text = _locationField.getText().toString();
				// An empty location is rejected with a message before any network work starts.
				if (text == null || text.equals("")) {
		        	Utils.showMessage(getActivity(), getText(R.string.msg_login_missing_service).toString());
		        	return;
		        }
 				
 		        // A preconfigured service root takes precedence over the typed location.
 		        String toTestSR = (delegate.serviceRootPreConfigured()) ? delegate.serviceRoot() : _locationField.getText().toString();

 	        	connectToLocation(toTestSR);
 			}
 		}
 	};

 	private void connectToLocation(String toConnectSR) {
		// check the location is reachable

 		ProgressView.showProgress(getActivity(), getString(R.string.dialog_title_connect_request), 
 				String.format(getString(R.string.dialog_message_connect_request), getString(R.string.app_name)));

		// The progress dialog stays up until asyncTaskCheckNetworkAccessResult hides it. The task
		// is kept so that handler can read its location.
		asyncTaskCheck = (AsyncTaskCheckNetworkAccess) new AsyncTaskCheckNetworkAccess(this, toConnectSR, true).execute();

	}

	@Override
	public void asyncTaskCheckNetworkAccessResult(String location, boolean fromUserInteraction) {

		// Progress is hidden first so each branch below can show its own dialog or the next
		// progress dialog.
		ProgressView.hideProgress(true);

		if (location != null){

			// The check reports no connectivity with the string noNetworkAccess and failure with
			// null; any other value is treated as the reachable location.
			if ("noNetworkAccess".equals(location)){
				new AlertDialog.Builder(getActivity()).setTitle(this.getResources().getString(R.string.SERVICE_UNAVAILABLE))
						.setMessage(this.getResources().getString(R.string.NO_CONNECTION))
						.setNegativeButton(this.getResources().getString(R.string.OK), null).show();
				return;
			}

        	// The reachable location is saved as the service root before providers are requested.
        	// The request itself uses the location that was originally given to the check.
        	Utils.saveToKeychain("key_serviceRoot", location);
			
			getLoginProviders(asyncTaskCheck.getLocation());

		} else {

			new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.ERROR))
			.setMessage(String.format(getString(R.string.msg_invalid_location), asyncTaskCheck.getLocation()))
			.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		
		}
	}	
	
	private void getLoginProviders(String requestedServiceRoot) {
		
        ProgressView.showProgress(getActivity(), R.string.dialog_title_connect_request, R.string.GETTING_LOGIN_PROVIDERS);
		
		// Stored so that it can be cancelled on destroy or once its result has been handled.
		asyncTaskConnect = new AsyncTaskGetLoginProviders(getActivity(), this, requestedServiceRoot).execute();
			
	}
	
	@Override
	public void asyncTaskGetLoginProvidersResult(int result, String data) {
        // On success the typed location is saved for next time and the provider data is passed on.
        // A 404 also saves the location but continues with no provider data, and it returns before
        // the cancel below.
        if (result == WebServiceUtils.RESPONSE_OK){
			Utils.saveToKeychain("key_location", _locationField.getText().toString());
        	mCallbackConnectListener.onConnected(data);
        } else if (result == 404) {
			Utils.saveToKeychain("key_location", _locationField.getText().toString());
        	mCallbackConnectListener.onConnected(null);
        	return;
        } else if (result == WebServiceUtils.CERTIFICATE_PINNING_ISSUE) { // error due to certificate pinning failure
        	// Errors show the screen again along with a message, using a default text when none
        	// came back. Progress is hidden only on these failure paths.
        	view.setVisibility(View.VISIBLE);
            if (data == null) {
				data = getResources().getString(R.string.certificate_pin_error);
			}
            Utils.showMessage(getActivity(), data);
            ProgressView.hideProgress(true);
        } else {
        	view.setVisibility(View.VISIBLE);
            if (data == null) data = getResources().getString(R.string.unknown_error);
            Utils.showMessage(getActivity(), data);
            ProgressView.hideProgress(true);
        }
		// Reached after success and after either error branch, but not after a 404.
		if (asyncTaskConnect != null ) asyncTaskConnect.cancel(true);
	}

}
