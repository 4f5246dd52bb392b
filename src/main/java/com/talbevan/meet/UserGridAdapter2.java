/*
 * Shows a paged list of users as a pyramid grid. List row 0 holds one user, row 1 holds two, row 2
 * holds three, and every later row holds four. getCount turns the item count into a row count, and
 * getView maps a row back to its item range. Each row layout keeps up to four item views cached in
 * its tag for reuse. Each item view carries its item index as a tag, so onClick reports the item
 * rather than the row.
 */
package com.talbevan.meet;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talbevan.list.OnPageRequestListener;
import com.talbevan.list.PagedListAdapter;
import com.talbevan.meet.model.UserProfile;

public final class UserGridAdapter2 extends PagedListAdapter implements View.OnClickListener {
	private UserProfile currentUser;

	public UserGridAdapter2(OnPageRequestListener pageRequestListener, UserProfile currentUser) {
		super(pageRequestListener);
		this.currentUser = currentUser;
	}

	@Override
	public final int getCount() {
		// Example: 11 items fill rows 0 to 2 with items 0 to 5, then add (11 - 6 + 4 - 1) / 4 = 2
		// rows of four, giving 5 rows; the + 4 - 1 rounds the division up. Two or three items both
		// give 2 rows.
		int count = super.getCount();

		// Rows of 1, 2 and 3 items, then rows of 4
		return count <= 1 ? count : (count <= 3 ? 2 : (count <= 6 ? 3 : 3 + (count - 6 + 4 - 1) / 4));
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		LinearLayout layout = (LinearLayout) convertView;

		if (layout == null) {
			Context context = parent.getContext().getApplicationContext();

			layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setWeightSum(1f);
			layout.setOnClickListener(null);
			layout.setPadding(0, 1, 0, 1);
			layout.setTag(new View[4]);
		} else {
			layout.removeAllViews();
		}

		final int start, columns;

		if (position == 0) {
			start = 0;
			columns = 1;

			layout.setGravity(Gravity.CENTER_HORIZONTAL);
		} else if (position == 1) {
			start = 1;
			columns = 2;

			layout.setGravity(Gravity.CENTER_HORIZONTAL);
		} else if (position == 2) {
			start = 3;
			columns = 3;

			layout.setGravity(Gravity.CENTER_HORIZONTAL);
		} else {
			// Row 3 starts at item 6 and each later row starts four items on; for example,
			// position 4 starts at 6 + 1 * 4 = 10.
			start = 6 + (position - 3) * 4;
			columns = 4;

			layout.setGravity(Gravity.LEFT);
		}

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
		// With a weight sum of 1, each of the columns gets an equal share of the row width.
		llp.weight = 1f / columns;
		llp.gravity = Gravity.CENTER_VERTICAL;

		View[] cachedViews = (View[]) layout.getTag();


		// The bound on super.getCount() cuts the last row short when it is only partly filled.
		for (int i = start; i < start + columns && i < super.getCount(); i++) {
			// Picks a cache slot that is distinct within the row. For the first six items, i % 4
			// puts row 1 in slots 1 and 2 and row 2 in slots 3, 0 and 1. From item 6 on, (i - 6) %
			// 4 gives slots 0 to 3; for example, item 11 takes slot 1.
			int index = i >= 6 ? (i - 6) % 4 : i % 4;

			View view = cachedViews[index];
			UserProfile user = (UserProfile) getItem(i);
			UserGridItemView uiv;
			ImageView iv;

			if (view == null) {
				uiv = new UserGridItemView(layout.getContext().getApplicationContext());
				uiv.enableRatingPrefix();
				uiv.setDrawingCacheEnabled(true);
				uiv.setPadding(0, 0, 0, 0);

			} else
				uiv = (UserGridItemView) view;
			uiv.bind(user, i);
			iv = uiv.getPhotoView();

			int percent;
			String url;
			// Photo size is a share of screen width: 60% for the top item, 40% in row 1, 30% in
			// row 2, then 25% with the small avatar. For example, a 1080-pixel-wide screen gives a
			// 648-pixel photo in row 0.
			if (i == 0) {
				percent = 60;
				url = user.getBigAvatarUrl();

			} else if (i < 3) {
				percent = 40;
				url = user.getBigAvatarUrl();
			} else if (i < 6) {
				percent = 30;
				url = user.getBigAvatarUrl();
			} else {
				percent = 25;
				url = user.getAvatarUrl();
			}

			int width = layout.getResources().getDisplayMetrics().widthPixels;

			ViewGroup.LayoutParams lp = iv.getLayoutParams();
			lp.width = width * percent / 100;
			lp.height = width * percent / 100;
			iv.setLayoutParams(lp);
			iv.setPadding(1, 1, 1, 1);
			AppNavigator.loadImage(iv, uiv.getProgressBar(), url);

			// The else branch clears the highlight because a recycled view may still carry it from
			// another user.
			if (user.getUserId() == currentUser.getUserId()) {
				iv.setBackgroundResource(R.drawable.highlight_shape);
			} else {
				iv.setBackgroundDrawable(null);
			}

			cachedViews[index] = uiv;
			uiv.setOnClickListener(this);
			// The item index stored here is what onClick reads back.
			uiv.setTag(i);

			layout.addView(uiv, llp);
		}


		return layout;
	}

	@Override
	public void onClick(View v) {
		int pos = (Integer) v.getTag();
		// The item index is passed as both position and id.
		listView.performItemClick(v, pos, pos);
	}
}
