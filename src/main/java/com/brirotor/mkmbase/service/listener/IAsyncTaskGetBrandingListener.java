/*
 * Callback that receives a branding task's response code and error string.
 */
package com.brirotor.mkmbase.service.listener;

public interface IAsyncTaskGetBrandingListener {
    void asyncTaskGetBrandingResult(int responseCode, String error);
}
