/*
 * Renders each Offer from the paged list as a row. The icon is decoded from the offer's raw image
 * bytes, the name is shown as given, and the description is a points string filled with the
 * offer's price. The background is picked by the row's place in the list: a lone row, the first
 * row, the last row and middle rows each get a different selector.
 */
package com.talbevan.meet;

import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.AdImage;
import com.flurry.android.Offer;
import com.talbevan.list.OnPageRequestListener;
import com.talbevan.list.PagedListAdapter;

/**
 * Paged list adapter whose items are of type Offer.
 */
public final class AppOfferAdapter extends PagedListAdapter {
    public AppOfferAdapter(OnPageRequestListener l) {
        super(l);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        Offer offer = (Offer) getItem(position);
        if (v == null) {
            v = inflater.inflate(R.layout.app_offer, parent, false);
        }

        ImageView icon = (ImageView) v.findViewById(R.id.icon);
        AdImage image = offer.getImage();
        if (image != null) {
            byte[] array = image.getImageData();
            icon.setImageBitmap(BitmapFactory.decodeByteArray(array, 0, array.length));
        }

        TextView name = (TextView) v.findViewById(R.id.name);
        name.setText(offer.getName());

        TextView desc = (TextView) v.findViewById(R.id.description);
        desc.setText(parent.getResources().getString(R.string.publisher_item_points, offer.getPrice()));

        // The single-item case is tested first because position 0 is then also the last position.
        // With three items, positions 0, 1 and 2 get the top, plain and bottom selectors.
        if (getCount() == 1) {
            v.setBackgroundResource(R.drawable.rounded_white_selector);
        } else if (position == 0) {
            v.setBackgroundResource(R.drawable.top_white_selector);
        } else if (position == getCount() - 1) {
            v.setBackgroundResource(R.drawable.bottom_white_selector);
        } else {
            v.setBackgroundResource(R.drawable.white_selector);
        }

        return v;
    }
}
