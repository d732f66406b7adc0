/*
 * Callback for posting empty item content, passing back the ItemSummary, response code and error
 * string.
 */
package com.brirotor.mkmbase.service.listener;

import com.brirotor.mkmbase.model.base.ItemSummary;

public interface IAsyncTaskPostItemContentEmptyListener {
    void asyncTaskPostItemContentEmptyResult(ItemSummary item, int responseCode, String error);
}
