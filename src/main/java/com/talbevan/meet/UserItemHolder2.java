/*
 * Wraps a UserItemHolder for a guest row and adds a "guested when" line; bindViews must run before
 * bind.
 */
package com.talbevan.meet;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.talbevan.meet.response.Guest;

import java.util.Date;

final class UserItemHolder2 {
	private UserItemHolder holder;
	private TextView whenView;
	
	public UserItemHolder2(View view) {
		holder = new UserItemHolder(view);
	}
	
	public final void bindViews() {
		holder.findViews();
		View view = holder.getRootView();
		whenView = (TextView) view.findViewById(R.id.guested_when);
	}
	
	public final void bind(Guest item, int position) {
		holder.bind(item.getUser(), position);
		
		Date date = item.getDate();
		// Guests without a date hide the line, so a recycled row does not keep the previous
		// guest's time.
		if (date != null) {
			Resources resources = whenView.getResources();
			String whenFormatted = MeetApp.getInstance().formatTimeAgo(date);
			String guestedWhen = resources.getString(R.string.guested_when, whenFormatted);
			whenView.setText(guestedWhen);
			whenView.setVisibility(View.VISIBLE);
		} else {
			whenView.setVisibility(View.GONE);
		}
	}
}
