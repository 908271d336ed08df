/*
 * Pairs an IapResult with the purchase it produced. Failures are built from a result or an
 * IapException and have a null purchase.
 */
package com.cynovio.android.iap;

/**
 * The outcome of one purchase: its result and, on success, the verified purchase.
 */
public class IapPurchaseResult {
    private final IapResult result;
    private final IapPurchase purchase;

    public IapPurchaseResult(IapResult result, IapPurchase purchase) {
        this.result = result;
        this.purchase = purchase;
    }

    public IapPurchaseResult(IapResult result) {
        this(result, null);
    }

    public IapPurchaseResult(IapException exception) {
        // Only the exception's result is kept, so the purchase is null.
        this(exception.getResult());
    }

    public boolean isSuccess() {
        // Depends on the result being non-null; none of the constructors checks it.
        return result.isSuccess();
    }

    public IapResult getResult() {
        return result;
    }

    public IapPurchase getPurchase() {
        return purchase;
    }

    @Override
    public String toString() {
        return "IapPurchaseResult{result=" + result + ", purchase=" + purchase + "}";
    }
}
