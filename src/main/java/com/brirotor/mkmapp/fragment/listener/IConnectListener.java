/*
 * Callback contract reporting a completed connection, passing the connected URL.
 */
package com.brirotor.mkmapp.fragment.listener;

public interface IConnectListener {
    void onConnected(String url);
}
