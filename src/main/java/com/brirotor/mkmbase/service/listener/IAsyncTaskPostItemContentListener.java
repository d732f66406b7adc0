/*
 * Callback for posting item content, passing back the ItemSummary, response code and error string.
 */
package com.brirotor.mkmbase.service.listener;

import com.brirotor.mkmbase.model.base.ItemSummary;

public interface IAsyncTaskPostItemContentListener {
    void asyncTaskPostItemContentResult(ItemSummary item, int responseCode, String error);
}
