package com.brirotor.mkmbase.service.listener;

/**
 * Callback for a basic network check, giving an error string and a pass or fail flag.
 */
public interface IAsyncTaskCheckNetworkAccessListener {
    void asyncTaskCheckNetworkAccessResult(String error, boolean passed);
}
