/*
 * Shared, unchanging IapResult constants that several store services return, with codes 2 and 3.
 */
package com.cynovio.android.iap;

/**
 * Results shared by the store services.
 */
public final class IapResults {
    public static final IapResult FEATURE_NOT_SUPPORTED =
            new IapResult(2, "This feature is not supported by the store.");
    public static final IapResult USER_ID_NOT_REGISTERED =
            new IapResult(3, "User ID is not registered.");

    private IapResults() {
    }
}
