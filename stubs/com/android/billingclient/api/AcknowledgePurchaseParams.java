/*
 * Stands in for Google Play Billing Library 3.x's AcknowledgePurchaseParams (see BillingClient; nothing is bought,
 * so the purchase is not kept).
 */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }
}
