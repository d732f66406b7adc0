/*
 * Builds a list adapter that shows each login provider held by the app delegate as a coloured
 * button, and passes a button tap on to a registered listener. The adapter reads its rows from the
 * delegate's getShibbProviders list on every call rather than keeping its own copy, and getCount
 * treats a null list as empty. getAdapter creates the adapter on first use and returns that same
 * instance afterwards. The context given to the constructor must be an Activity, because rows are
 * inflated through its layout inflater.
 */
package com.brirotor.mkmapp.provider;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.brirotor.mkmapp.R;
import com.brirotor.mkmapp.delegate.MKMAppDelegate;
import com.brirotor.mkmapp.model.LoginProvider;
import com.brirotor.mkmbase.delegate.Delegate;

public class LoginProviderDatasource {

    private ILoginProviderDatasourceDelegate loginProviderDatasourceDelegate;
    private MKMAppDelegate _delegate;
    private Context context;

    public LoginProviderDatasource(Context context) {
        this.context = context;
        // The cast assumes the Delegate singleton is an MKMAppDelegate; if it is any other type,
        // construction fails with a ClassCastException.
        this._delegate = (MKMAppDelegate) (Delegate.inst());
    }

    /**
     * Chooses a button background for a provider type by checking each known type in turn; any
     * type not matched, including null, falls through to the same value used for Shibboleth.
     */
    private int typeToColor(LoginProvider.LOGIN_PROVIDER_TYPE type) {
        if(LoginProvider.LOGIN_PROVIDER_TYPE.MyProgress == type) {
            return Color.parseColor("#FB9F0A");
        }
        if(LoginProvider.LOGIN_PROVIDER_TYPE.LDAP == type) {
            return Color.parseColor("#aaaaaa");
        }
        if(LoginProvider.LOGIN_PROVIDER_TYPE.Shibboleth == type) {
            return Color.parseColor("#257625");
        }
        if(LoginProvider.LOGIN_PROVIDER_TYPE.Google == type) {
            return Color.WHITE;
        }
        if(LoginProvider.LOGIN_PROVIDER_TYPE.Facebook == type) {
            return Color.BLUE;
        }
        if(LoginProvider.LOGIN_PROVIDER_TYPE.Office365 == type) {
            return Color.YELLOW;
        }
        if(LoginProvider.LOGIN_PROVIDER_TYPE.Twitter == type) {
            return Color.parseColor("#8417FF");
        }
        return Color.parseColor("#257625");
    }

    /**
     * The provider is read back from the button's tag, which getView sets on every bind; if no
     * listener has been registered, the tap is ignored.
     */
    private void onItemSelected(Button btnSelected) {
        if (loginProviderDatasourceDelegate != null) {
            LoginProvider loginProvider = (LoginProvider) btnSelected.getTag();
            loginProviderDatasourceDelegate.loginProviderDidSelect(loginProvider);
        }
    }


    public ILoginProviderDatasourceDelegate getLoginProviderDatasourceDelegate() {
        return loginProviderDatasourceDelegate;
    }

    public void setLoginProviderDatasourceDelegate(ILoginProviderDatasourceDelegate loginProviderDatasourceDelegate) {
        this.loginProviderDatasourceDelegate = loginProviderDatasourceDelegate;
    }


    /* ***************************************************
     * Adapter for login provider buttons
     *****************************************************/
    private LoginProviderAdapter adapter;

    public class LoginProviderAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A null provider list counts as zero rows, so the list simply shows nothing.
            return ((_delegate.getShibbProviders() == null) ? 0 : _delegate.getShibbProviders().size());
        }

        @Override
        public Object getItem(int position) {
            // No null check here; this relies on the list view only asking for positions below
            // getCount.
            return _delegate.getShibbProviders().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new row is inflated once and its holder is stored in the view's tag, so a recycled
            // row skips both inflation and findViewById.
            if (convertView == null) {
                // This cast fails unless the context passed to the constructor is an Activity.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(R.layout.login_provider_button, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.button = (Button) convertView.findViewById(R.id.button);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            LoginProvider loginProvider = (LoginProvider) this.getItem(position);
            holder.button.setText(loginProvider.buttonText);
            holder.button.setBackgroundColor(typeToColor(loginProvider.buttonType));
            // The tag has to be set again on every bind, because a recycled button may still carry
            // the provider of the row it showed before.
            holder.button.setTag(loginProvider);

            // Each bind installs a new listener, which replaces the one left by the row's earlier
            // use.
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    onItemSelected((Button) button);
                }
            });

            return (convertView);
        }
    }

    protected static class ViewHolder {
        Button button;
    }

    /**
     * The adapter is created lazily, so every caller gets the same instance.
     */
    public LoginProviderAdapter getAdapter() {
        if (adapter == null) {
            adapter = new LoginProviderAdapter();
        }
        return (adapter);
    }
}
