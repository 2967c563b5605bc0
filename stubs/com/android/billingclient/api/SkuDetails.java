/*
 * Stands in for Google Play Billing Library 3.x's SkuDetails (see BillingClient): a product, known here by its id
 * alone.
 */
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
