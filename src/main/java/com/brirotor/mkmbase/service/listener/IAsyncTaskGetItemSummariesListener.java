/*
 * Callback that receives an item summaries task's response code and error string.
 */
package com.brirotor.mkmbase.service.listener;

public interface IAsyncTaskGetItemSummariesListener {
    void asyncTaskGetItemSummariesResult(int responseCode, String error);
}
