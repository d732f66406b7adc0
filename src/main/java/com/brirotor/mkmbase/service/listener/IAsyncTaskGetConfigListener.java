/*
 * Callback that receives a config task's response code and error string.
 */
package com.brirotor.mkmbase.service.listener;

public interface IAsyncTaskGetConfigListener {
    void asyncTaskGetConfigResult(int responseCode, String error);
}
