package com.brirotor.mkmbase.service.listener;

/**
 * Callback for a detailed network check: response code, error message, and whether authentication
 * is required.
 */
public interface IAsyncTaskCheckDetailedNetworkAccessListener {
    void asyncTaskCheckDetailedNetworkAccessResult(int responseCode, String errorMessage, boolean authenticationRequired);
}
