package com.brirotor.blog.service.listener;

import com.brirotor.mkmbase.model.base.ItemSummary;

/**
 * Callback for a finished submit-entry-resource task, with the item summary, response code and
 * returned JSON.
 */
public interface IAsyncTaskSubmitEntryResourceListener {
    /**
     * Called after task has completed.	Caller must implement this interface
     */
    public void asyncTaskSubmitEntryResourceResult(ItemSummary summary, int responseCode, String fileJson);
}
