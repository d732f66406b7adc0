/*
 * Callback contract invoked on login, passing the username that logged in.
 */
package com.brirotor.mkmapp.fragment.listener;

public interface ILoginListener {
    void onLogin(String username);
}
