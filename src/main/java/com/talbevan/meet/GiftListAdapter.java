/*
 * Paged list adapter for received gifts; each row shows the gift image with its spinner via
 * AppNavigator, the item's user name and the time since it was sent.
 */
package com.talbevan.meet;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.list.OnPageRequestListener;
import com.talbevan.list.PagedListAdapter;
import com.talbevan.meet.model.Gift;

public final class GiftListAdapter extends PagedListAdapter {
	public GiftListAdapter(OnPageRequestListener pageRequestListener) {
		super(pageRequestListener);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		Gift item = (Gift) getItem(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gift_item, parent, false);
		}
		
		// Even and odd rows alternate backgrounds, set on every call because recycled rows carry
		// the last one.
		if (position % 2 == 0) {
			convertView.setBackgroundResource(R.drawable.list_item_back);
		} else {
			convertView.setBackgroundResource(R.drawable.list_item_back_odd);
		}
		
		ImageView icon = (ImageView) convertView.findViewById(R.id.gift_icon);
		icon.setTag(R.id.position_tag, position);
		// The default icon goes in before the load, so a recycled row does not keep the previous
		// gift's image while waiting or when the url is empty.
		icon.setImageResource(R.drawable.gift_icon);
		AppNavigator.loadImageFromView(icon, convertView, item.getImageUrl());
		
		TextView giftText = (TextView) convertView.findViewById(R.id.gift_text);
		giftText.setText(item.getUserName());
		
		TextView when = (TextView) convertView.findViewById(R.id.when);
		MeetApp meetApp = MeetApp.getInstance();
		when.setText(meetApp.formatTimeAgo(item.getSendDate()));
		
		return convertView;
	}
}
