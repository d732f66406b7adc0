/*
 * Callback that receives a login providers task's response code and error string.
 */
package com.brirotor.mkmbase.service.listener;

public interface IAsyncTaskGetLoginProvidersListener {
    void asyncTaskGetLoginProvidersResult(int responseCode, String error);
}
