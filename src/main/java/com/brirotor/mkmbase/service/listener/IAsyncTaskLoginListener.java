/*
 * Callback that receives a login task's response code and error string.
 */
package com.brirotor.mkmbase.service.listener;

public interface IAsyncTaskLoginListener {
    void asyncTaskLoginResult(int responseCode, String error);
}
