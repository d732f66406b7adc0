/*
 * Callback that receives a logout task's response code and error string.
 */
package com.brirotor.mkmbase.service.listener;

public interface IAsyncTaskLogoutListener {
    void asyncTaskLogoutResult(int responseCode, String error);
}
