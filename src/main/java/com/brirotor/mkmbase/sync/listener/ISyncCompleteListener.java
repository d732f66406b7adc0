/*
 * Callback contract with a single no-argument syncComplete method for implementers.
 */
package com.brirotor.mkmbase.sync.listener;

public interface ISyncCompleteListener {
    void syncComplete();
}
