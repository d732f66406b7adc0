/*
 * Callback that receives a send-log task's response code and error string.
 */
package com.brirotor.mkmbase.service.listener;

public interface IAsyncTaskSendLogListener {
    void asyncTaskSendLogResult(int responseCode, String error);
}
