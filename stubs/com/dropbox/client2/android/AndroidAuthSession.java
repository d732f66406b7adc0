/*
 * Stand-in written for this project, not the Dropbox SDK: a plain session that is never
 * authenticated, since the Dropbox sign-in service is not rebuilt here. Starting a sign-in does
 * nothing, so authenticationSuccessful() stays false.
 */
package com.dropbox.client2.android;

import android.content.Context;
import android.util.Log;

import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession {

    private String accessToken;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
    }

    public void startOAuth2Authentication(Context context) {
        Log.i("AndroidAuthSession", "Dropbox sign-in is not available");
    }

    public boolean authenticationSuccessful() {
        return false;
    }

    /** There is no sign-in to finish. */
    public void finishAuthentication() throws IllegalStateException {
        throw new IllegalStateException("No Dropbox sign-in in progress");
    }

    public String getOAuth2AccessToken() {
        return accessToken;
    }

    public void setOAuth2AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
