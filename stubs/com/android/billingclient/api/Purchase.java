/*
 * Stands in for Google Play Billing Library 3.x's Purchase (see BillingClient): a bought product; nothing is bought
 * here, so there is none.
 */
package com.android.billingclient.api;

import java.util.List;

public abstract class Purchase {

    public interface PurchaseState {
        int PURCHASED = 1;
    }

    public static class PurchasesResult {

        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    public abstract int getPurchaseState();

    public abstract String getSku();

    public abstract String getPurchaseToken();

    public abstract boolean isAcknowledged();
}
