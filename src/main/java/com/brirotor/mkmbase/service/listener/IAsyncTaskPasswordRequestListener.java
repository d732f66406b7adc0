/*
 * Callback that receives a password request task's response code and error string.
 */
package com.brirotor.mkmbase.service.listener;

public interface IAsyncTaskPasswordRequestListener {
    void asyncTaskPasswordRequestResult(int responseCode, String error);
}
