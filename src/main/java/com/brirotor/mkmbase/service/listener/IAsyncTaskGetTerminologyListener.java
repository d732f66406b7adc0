/*
 * Callback that receives a terminology task's response code and error string.
 */
package com.brirotor.mkmbase.service.listener;

public interface IAsyncTaskGetTerminologyListener {
    void asyncTaskGetTerminologyResult(int responseCode, String error);
}
