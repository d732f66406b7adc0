/*
 * Callback for item content: response code, error string and an untyped payload.
 */
package com.brirotor.mkmbase.service.listener;

public interface IAsyncTaskGetItemContentListener {
    void asyncTaskGetItemContentResult(int responseCode, String error, Object payload);
}
