package com.brirotor.timesheet.service.listener;

import com.brirotor.mkmbase.model.base.ItemSummary;

/**
 * Callback for a finished submit-timesheet-entry task, with the item summary, response code and
 * returned body.
 */
public interface IAsyncTaskSubmitTimesheetEntryListener {
    /**
     * Called after task has completed.	Caller must implement this interface
     */
    public void asyncTaskSubmitTimesheetEntryResult(ItemSummary summary, int responseCode, String response);
}
