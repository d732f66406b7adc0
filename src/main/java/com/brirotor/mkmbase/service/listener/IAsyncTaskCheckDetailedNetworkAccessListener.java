package com.brirotor.mkmbase.service.listener;

/**
 * Callback for a detailed network check: response code, the service root that the check found,
 * and whether a user started it.
 */
public interface IAsyncTaskCheckDetailedNetworkAccessListener {
    void asyncTaskCheckDetailedNetworkAccessResult(int responseCode, String serviceRoot, boolean fromUserInteraction);
}
