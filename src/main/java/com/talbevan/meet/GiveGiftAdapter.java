/*
 * Grid adapter of gifts to give; each cell shows the gift's small image, loaded with its spinner,
 * and its price in points.
 */
package com.talbevan.meet;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.list.GridAdapter;
import com.talbevan.list.OnPageRequestListener;
import com.talbevan.meet.response.Gift;

public final class GiveGiftAdapter extends GridAdapter {
	public GiveGiftAdapter(OnPageRequestListener pageRequestListener) {
		super(pageRequestListener, (byte) 0);
	}
	
	/**
	 * One placeholder shared by every cell, loaded on first use and dropped by release;
	 * getCellView reloads it when needed.
	 */
	private BitmapDrawable giftDrawable;

	@Override
	public final void release() {
		super.release();
		giftDrawable = null;
	}
	
	@Override
	public final View getCellView(int position, View convertView, ViewGroup parent) {
		Gift item = (Gift) getItem(position);
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.give_gift_item, parent, false);
		}
		
		ImageView icon = (ImageView) convertView.findViewById(R.id.gift_icon);
		if (giftDrawable == null) {
			Resources resources = parent.getResources();
			// The cast assumes gift_icon resolves to a bitmap drawable.
			giftDrawable = (BitmapDrawable) resources.getDrawable(R.drawable.gift_icon);
		}
		icon.setImageDrawable(giftDrawable);
		icon.setTag(R.id.position_tag, position);
		AppNavigator.loadImageFromView(icon, convertView, item.getSmallUrl());
		
		TextView priceTextView = (TextView) convertView.findViewById(R.id.price);
		priceTextView.setText(Integer.toString(item.getCostInPoints()));
		
		return convertView;
	}
}
