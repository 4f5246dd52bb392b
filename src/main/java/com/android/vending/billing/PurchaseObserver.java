package com.android.vending.billing;

import android.app.Activity;
import android.os.Handler;

import com.talbevan.meet.MeetApp;
import com.talbevan.meet.PurchaseReporter;

/**
 * The app's purchase observer: an order the store reports paid is saved, then reported to the
 * server (saved orders are sent again at login until the server accepts them).
 */
public final class PurchaseObserver {
    private final Handler handler;

    public PurchaseObserver(Activity activity, Handler handler) {
        this.handler = handler;
    }

    final void onPurchased(final String productId, final String orderNumber) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                MeetApp.getInstance().saveOrder(productId, orderNumber);
                new PurchaseReporter(orderNumber).submitOrder(productId);
            }
        });
    }
}
