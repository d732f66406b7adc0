/*
 * Callback that receives a TC lists task's response code and error string.
 */
package com.brirotor.mkmbase.service.listener;

public interface IAsyncTaskGetTCListsListener {
    void asyncTaskGetTCListsResult(int responseCode, String error);
}
