/*
 * Lists the PaidService entries matching one PromoType, each row a button tagged with its payment
 * and wired to the shared click listener. filterByType must run before the adapter is used,
 * because payments is null until then and getCount reads its size. The button label shows only the
 * points for point-based services; otherwise it shows a formatted duration with the point cost.
 */
package com.talbevan.meet;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.talbevan.meet.model.PaidService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PaymentAdapter extends BaseAdapter {
    private List payments;
    private final LayoutInflater inflater;
    private final View.OnClickListener clickListener;

    public PaymentAdapter(View.OnClickListener clickListener, LayoutInflater inflater) {
        this.clickListener = clickListener;
        this.inflater = inflater;
    }

    /**
     * Builds a fresh list on each call and keeps only services whose name equals the type's name
     * ignoring case, so "viewguests" matches VIEW_GUESTS. The input list is left unchanged.
     */
    public void filterByType(List payments, PromoType type) {
        this.payments = new ArrayList();
        String name = type.getName();
        Iterator iterator = payments.iterator();
        while (iterator.hasNext()) {
            PaidService payment = (PaidService) iterator.next();
            if (name.equalsIgnoreCase(payment.getServiceName())) {
                this.payments.add(payment);
            }
        }
    }

    private PaidService getPayment(int position) {
        return (PaidService) payments.get(position);
    }

    @Override
    public int getCount() {
        return payments.size();
    }

    @Override
    public Object getItem(int i) {
        return getPayment(i);
    }

    @Override
    public long getItemId(int i) {
        return getPayment(i).getId();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        PaidService payment = getPayment(position);

        // A new row is inflated on every call and the recycled view is ignored, so nothing from an
        // earlier row carries over.
        v = inflater.inflate(R.layout.payment_item, null);

        Resources r = parent.getContext().getResources();
        String durationUnits = payment.getDurationUnits();
        String buttonText;
        // The literal comes first, so a null unit takes the duration branch instead of throwing
        // here.
        if ("point".equals(durationUnits)) {
            buttonText = r.getString(R.string.point_price_item,
                    payment.getCostInPoints());
        } else {
            String time = MeetApp.getInstance().formatUnit(durationUnits,
                    payment.getDuration());

            buttonText = r.getString(R.string.price_item, time,
                    payment.getCostInPoints());
        }
        Button button = (Button) v.findViewById(R.id.button);
        button.setText(buttonText);
        button.setTag(payment);
        button.setOnClickListener(clickListener);
        return v;
    }
}
