/*
 * Receives the item, HTTP status code and response body of a dashboard fetch.
 */
package com.brirotor.dashboard.service.listener;

import com.brirotor.mkmbase.model.base.ItemSummary;

public interface IAsyncTaskGetDashboardListener {
    void asyncTaskGetDashboardResult(ItemSummary item, int result, String string);
}
