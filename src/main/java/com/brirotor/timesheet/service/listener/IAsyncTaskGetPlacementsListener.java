package com.brirotor.timesheet.service.listener;

/**
 * Callback for a finished get-placements task, with the response code and returned JSON.
 */
public interface IAsyncTaskGetPlacementsListener {
    /**
     * Called after task has completed.	Caller must implement this interface
     */
    public void asyncTaskGetPlacementsResult(int responseCode, String json);
}
