package com.brirotor.blog.service.listener;

import com.brirotor.mkmbase.model.base.ItemSummary;

/**
 * Callback for a finished submit-entry task, with the item summary, response code and returned
 * JSON.
 */
public interface IAsyncTaskSubmitEntryListener {
    /**
     * Called after task has completed.	Caller must implement this interface
     */
    public void asyncTaskSubmitEntryResult(ItemSummary summary, int responseCode, String fileJson);
}
