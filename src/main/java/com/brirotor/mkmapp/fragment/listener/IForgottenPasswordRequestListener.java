/*
 * Callback contract carrying a username and email for a forgotten-password request.
 */
package com.brirotor.mkmapp.fragment.listener;

public interface IForgottenPasswordRequestListener {
    void onForgottenPasswordRequested(String username, String email);
}
