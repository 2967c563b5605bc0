/*
 * Stands in for Google Play Billing Library 3.x's BillingFlowParams (see BillingClient; the flow is unavailable,
 * so the product is not kept).
 */
package com.android.billingclient.api;

public class BillingFlowParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
