package com.brirotor.mkmbase.sync;

import com.brirotor.mkmbase.utils.Utils;

import java.util.Map;

/*
 *  a job to do as part of a sync
 */
public class SyncJob
{
    /**
     * In sync() this is built from the SYNCING string plus the provider's plural title.
     */
    public String name;					// display name of the job
    public Object target;

    public String targetSelector;
    public Map<?,?> param;
    public boolean isStream;
    public SyncDelegate delegate;

    public SyncJob (String name, Object target, String targetSelector, SyncDelegate syncDelegate)
    {
        this.name = name;
        this.target = target;
        this.targetSelector = targetSelector;
        this.delegate = syncDelegate;
    }

    /**
     * Calls targetSelector on target through Utils.call, passing the owning delegate. Exceptions
     * thrown here become a job completion message in nextSyncJob.
     */
    public void action() throws Exception {
        Utils.call (target, targetSelector, delegate);
    }
}
