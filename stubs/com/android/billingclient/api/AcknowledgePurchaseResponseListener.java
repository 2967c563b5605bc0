/*
 * Stands in for Google Play Billing Library 3.x's AcknowledgePurchaseResponseListener (see BillingClient).
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
