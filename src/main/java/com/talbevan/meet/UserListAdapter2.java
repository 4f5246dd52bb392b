/*
 * Paged list adapter for guests. It inflates user_list_item rows and binds each through a
 * UserItemHolder2 kept on the row under R.id.holder_tag.
 */
package com.talbevan.meet;

import android.view.View;
import android.view.ViewGroup;

import com.talbevan.list.OnPageRequestListener;
import com.talbevan.list.PagedListAdapter;
import com.talbevan.meet.response.Guest;

import java.lang.ref.WeakReference;

public final class UserListAdapter2 extends PagedListAdapter {
	public UserListAdapter2(OnPageRequestListener pageRequestListener) {
		super(pageRequestListener);
	}
	
	private static UserItemHolder2 createHolder(View view) {
		UserItemHolder2 holder = new UserItemHolder2(view);
		holder.bindViews();
		// Stored weakly, so getView has to rebuild the holder if it was collected while the row
		// was reused.
		view.setTag(R.id.holder_tag, new WeakReference<UserItemHolder2>(holder));
		return holder;
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		Guest item = (Guest) getItem(position);
		UserItemHolder2 holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.user_list_item, parent, false);
			holder = createHolder(convertView);
		} else {
			WeakReference<UserItemHolder2> weakHolder = (WeakReference<UserItemHolder2>) convertView.getTag(R.id.holder_tag);
			holder = weakHolder.get();
			
			if (holder == null) {
				holder = createHolder(convertView);
			}
		}
		
		// Alternating backgrounds are reapplied on every call because recycled rows keep the
		// previous one.
		if (position % 2 == 0) {
			convertView.setBackgroundResource(R.drawable.list_item_back);
		} else {
			convertView.setBackgroundResource(R.drawable.list_item_back_odd);
		}
		
		holder.bind(item, position);
		
		return convertView;
	}
}
