/*
 * Stand-in (stubs/) for the parameters of a consumable purchases query at the maker's billing
 * server.
 */
package com.cynovio.android.iap.mobill;

public class QueryConsumablePurchasesParams {
    String userId;

    public static class Builder {
        private final QueryConsumablePurchasesParams params = new QueryConsumablePurchasesParams();

        public Builder setUserId(String userId) {
            params.userId = userId;
            return this;
        }

        public QueryConsumablePurchasesParams build() {
            return params;
        }
    }
}
