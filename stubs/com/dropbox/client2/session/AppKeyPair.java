/*
 * Stand-in written for this project, not the Dropbox SDK: holds the app's key and secret for
 * the plain, never authenticated session (com.dropbox.client2.android.AndroidAuthSession).
 */
package com.dropbox.client2.session;

public class AppKeyPair {

    public final String key;
    public final String secret;

    public AppKeyPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
