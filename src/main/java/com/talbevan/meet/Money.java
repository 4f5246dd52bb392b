/*
 * Activity that shows the user's point balance and one row per point package from
 * MeetApp.getPointPrices, and starts an in-app purchase when a package's price area is tapped.
 * onCreate builds the rows once, tagging each clickable price view with the product id that
 * onClick hands to the billing service. onResume looks up the balance view before showBalance
 * writes to it, so showBalance must not run before the first resume.
 */
package com.talbevan.meet;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.BillingService;
import com.talbevan.meet.model.Product;

import java.util.List;

public class Money extends MeetActivity implements View.OnClickListener {

    protected final void showBalance(int balance) {
        balanceView.setText(getResources().getString(R.string.account,
                balance));
    }

    /**
     * Each tap creates a fresh observer and billing service and registers the observer; when
     * requestPurchase returns false a toast is shown instead. The product id is the tag set in
     * onCreate.
     */
    public void onClick(View v) {
        final String productId = v.getTag().toString();
        final com.android.vending.billing.PurchaseObserver purchaseObserver = new com.android.vending.billing.PurchaseObserver(
                this, new Handler());
        final BillingService billingService = new BillingService();
        billingService.setContext(this);
        BillingService.register(purchaseObserver);
        if (!billingService.requestPurchase(productId)) {
            Toast.makeText(this, R.string.billing_not_supported,
                    Toast.LENGTH_LONG).show();
        }
    }

    private int balance;
    private TextView balanceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.money);
        final LayoutInflater inflater = getLayoutInflater();
        final MeetApp app = MeetApp.getInstance();
        final LinearLayout content = (LinearLayout) findViewById(R.id.content);
        // Null when neither the field nor the saved file holds prices, in which case no rows are
        // shown.
        final List<Product> products = app.getPointPrices();
        if (products != null) {
            for (Product product : products) {
                // Passing the container with attachToRoot false gives the row the container's
                // layout params; the row is added explicitly at the end of the loop.
                final View view = inflater.inflate(R.layout.points_price_item,
                        content, false);

                final View price = view.findViewById(R.id.money);
                price.setOnClickListener(this);
                price.setTag(product.getProductId());
                final TextView plan = (TextView) price.findViewById(R.id.plan);
                plan.setText(product.getPlan());
                final TextView points = (TextView) price
                        .findViewById(R.id.points);
                points.setText(getResources().getString(R.string.points,
                        product.getPoints()));
                final TextView priceView = (TextView) price.findViewById(R.id.price);
                priceView.setText(product.getCost());

                final TextView bonus = (TextView) view.findViewById(R.id.bonus);

                final String[] bonuses = product.getBonus();
                // Several bonuses are joined one per line and the trailing newline is cut, so
                // ["a", "b"] becomes "a\nb"; a single bonus uses the other background, and none
                // hides the view.
                if (bonuses != null && bonuses.length > 0) {
                    if (bonuses.length > 1) {
                        final StringBuilder sb = new StringBuilder();
                        for (String b : bonuses) {
                            sb.append(b);
                            sb.append('\n');
                        }
                        sb.setLength(sb.length() - 1);

                        bonus.setBackgroundResource(R.drawable.bonus_2);
                        bonus.setText(sb.toString());
                    } else {
                        bonus.setBackgroundResource(R.drawable.bonus_1);
                        bonus.setText(bonuses[0]);
                    }
                    bonus.setVisibility(View.VISIBLE);
                } else {
                    bonus.setVisibility(View.GONE);
                }

                content.addView(view);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so a balance changed while another screen was showing, for example
        // by updatePoints, is picked up.
        balance = MeetApp.getInstance().getPoints();
        balanceView = (TextView) findViewById(R.id.account);
        showBalance(balance);
    }

}
