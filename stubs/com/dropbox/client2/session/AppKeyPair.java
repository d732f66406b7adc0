/*
 * Stand-in written for this project, not the Dropbox SDK: the app's key and secret, which the
 * plain, never authenticated session (com.dropbox.client2.android.AndroidAuthSession) has no use for.
 */
package com.dropbox.client2.session;

public class AppKeyPair {

    public AppKeyPair(String key, String secret) {
    }
}
