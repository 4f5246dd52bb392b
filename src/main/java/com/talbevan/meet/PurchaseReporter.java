/*
 * Reports a purchase order to the server. Once the server accepts it, the locally saved order is
 * dropped and the point balance is updated. sendPendingOrders walks the app's saved orders, keyed
 * by order number with the product id as value, and submits each through its own reporter. Errors
 * are ignored, so an order that fails stays saved for the next call.
 */
package com.talbevan.meet;

import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.response.AddMoneyResponse;
import com.talbevan.net.ApiCallback;
import com.talbevan.net.ApiRequestTask;

import java.util.Map;
import java.util.Set;

public final class PurchaseReporter implements ApiCallback {
    private final String orderNumber;

    public PurchaseReporter(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public static void sendPendingOrders() {
        for (Map.Entry<String, String> order : MeetApp.getInstance().getSavedOrders().entrySet()) {
            new PurchaseReporter((String) order.getKey()).submitOrder((String) order.getValue());
        }
    }

    @Override
    public void onError(int arg0, String arg1) {
        // ignore
    }

    @Override
    public void onRequestStart(ApiRequestTask task) {
        // ignore
    }

    @Override
    public void onProgress(ApiRequestTask task, int arg1, int arg2) {
        // ignore
    }

    @Override
    public void onSuccess(ApiRequestTask args, ApiResponse response) {
        AddMoneyResponse j2ob = (AddMoneyResponse) response;
        // Only an "accepted" status removes the saved order; any other status leaves it in place
        // for a later resend.
        if ("accepted".equals(j2ob.getStatus())) {
            MeetApp app = MeetApp.getInstance();
            app.removeOrder(orderNumber);
            if (j2ob.isPointsChanged()) {
                int points = j2ob.getPoints();
                app.setPoints(points);
                MeetActivity activity = app.getActivity();
                // The balance display is refreshed only when the current activity is the Money
                // screen.
                if (activity instanceof Money) {
                    ((Money) activity).showBalance(points);
                }
            }
        }
    }

    public void submitOrder(String productId) {
        ApiRequestTask submitOrder = new ApiRequestTask(this, new AddMoneyResponse());
        submitOrder.addParam("productId", productId);
        submitOrder.addParam("orderNumber", orderNumber);
        submitOrder.getJson(MeetApp.getTransport(), "https://s0.service.example/app/rest/money/addandroid");
    }

    @Override
    public void onFinish(ApiRequestTask task) {
        // ignore
    }
}
