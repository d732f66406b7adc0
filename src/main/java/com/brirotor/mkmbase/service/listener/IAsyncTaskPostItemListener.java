/*
 * Callback for posting an item, passing back the ItemSummary, response code and error string.
 */
package com.brirotor.mkmbase.service.listener;

import com.brirotor.mkmbase.model.base.ItemSummary;

public interface IAsyncTaskPostItemListener {
    void asyncTaskPostItemResult(ItemSummary item, int responseCode, String error);
}
