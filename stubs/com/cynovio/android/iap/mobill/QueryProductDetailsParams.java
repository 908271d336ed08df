/*
 * Stand-in (stubs/) for the parameters of a product query at the maker's billing server.
 */
package com.cynovio.android.iap.mobill;

public class QueryProductDetailsParams {
    boolean activated;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final QueryProductDetailsParams params = new QueryProductDetailsParams();

        /**
         * True asks for the activated products only.
         */
        public Builder setActivated(boolean activated) {
            params.activated = activated;
            return this;
        }

        public QueryProductDetailsParams build() {
            return params;
        }
    }
}
