/*
 * Builds rows of a paged user list, reusing recycled row views and a UserItemHolder attached to
 * each under holder_tag. Rows alternate between two backgrounds by even and odd position.
 */
package com.talbevan.meet;

import android.view.View;
import android.view.ViewGroup;

import com.talbevan.list.OnPageRequestListener;
import com.talbevan.list.PagedListAdapter;
import com.talbevan.meet.model.UserProfile;

import java.lang.ref.WeakReference;

public final class UserListAdapter extends PagedListAdapter {

	public UserListAdapter(OnPageRequestListener requestListener) {
		super(requestListener);
	}

	private static UserItemHolder createHolder(View view) {
		UserItemHolder holder = new UserItemHolder(view);
		holder.findViews();
		// Held through a WeakReference, so the holder can be collected; getView then builds a new
		// one.
		view.setTag(R.id.holder_tag, new WeakReference(holder));
		return holder;
	}

	@Override
	public final View getView(int position, View view, ViewGroup parent) {
		final UserProfile user = (UserProfile)getItem(position);
		UserItemHolder holder;
		if (view == null) {
			// Inflated against the parent without attaching, so the row gets the parent's layout
			// params.
			view = inflater.inflate(R.layout.user_list_item, parent, false);
			view.setDrawingCacheEnabled(true);

			holder = createHolder(view);
		} else {
			WeakReference tag = (WeakReference)view.getTag(R.id.holder_tag);
			holder = (UserItemHolder)tag.get();
			// The reference was cleared, so a fresh holder is built for this view.
			if (holder == null) {
				holder = createHolder(view);
			}
		}
		// Positions 0, 2, 4 use list_item_back; odd positions use list_item_back_odd.
		if (position % 2 == 0) {
            view.setBackgroundResource(R.drawable.list_item_back);
        } else {
            view.setBackgroundResource(R.drawable.list_item_back_odd);
        }
		holder.bind(user, position);
		return view;
	}
}
