package com.brirotor.mkmbase.service.listener;

/**
 * Callback for a basic network check, giving the service root that the check found and whether a
 * user started it.
 */
public interface IAsyncTaskCheckNetworkAccessListener {
    void asyncTaskCheckNetworkAccessResult(String serviceRoot, boolean fromUserInteraction);
}
