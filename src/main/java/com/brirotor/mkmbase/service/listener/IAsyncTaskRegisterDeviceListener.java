/*
 * Callback that receives a device registration task's response code and error string.
 */
package com.brirotor.mkmbase.service.listener;

public interface IAsyncTaskRegisterDeviceListener {
    void asyncTaskRegisterDeviceResult(int responseCode, String error);
}
