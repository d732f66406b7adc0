/*
 * Callback that receives a current-user task's response code and error string.
 */
package com.brirotor.mkmbase.service.listener;

public interface IAsyncTaskGetCurrentUserListener {
    void asyncTaskGetCurrentUserResult(int responseCode, String error);
}
