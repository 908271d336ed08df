package com.cynovio.android.iap;

/**
 * One step of an IAP job, run on the calling thread.
 */
public abstract class IapTask<T> {
    public abstract T call() throws IapException;
}
