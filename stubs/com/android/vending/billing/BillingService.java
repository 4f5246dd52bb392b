// Stand-in for Google in-app billing v2's BillingService: no purchase is paid unless a test marks it paid.
package com.android.vending.billing;

import android.content.Context;

public class BillingService {
    private static PurchaseObserver observer;

    public void setContext(Context context) {
    }

    public static void register(PurchaseObserver purchaseObserver) {
        observer = purchaseObserver;
    }

    /** Takes the purchase request; the purchase stays unpaid. */
    public boolean requestPurchase(String productId) {
        return true;
    }

    /** Test hook: the store reports this order paid to the registered observer. */
    public static void markPaid(String productId, String orderId) {
        observer.onPurchased(productId, orderId);
    }
}
