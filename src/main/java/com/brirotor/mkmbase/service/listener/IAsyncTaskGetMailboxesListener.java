/*
 * Callback that receives a mailboxes task's response code and error string.
 */
package com.brirotor.mkmbase.service.listener;

public interface IAsyncTaskGetMailboxesListener {
    void asyncTaskGetMailboxesResult(int responseCode, String error);
}
