/*
 * Paged list adapter for the buzz feed that also drives a floating time label. While the list
 * scrolls or is dragged, the label slides down in proportion to how far through the items the user
 * is and shows the date of the row beside it. attach uses the inherited listView and registers the
 * adapter as its scroll and touch listener, so listView must be set by then. getView reuses a
 * BuzzItemHolder kept on each row.
 */
package com.talbevan.meet;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.talbevan.list.OnPageRequestListener;
import com.talbevan.list.PagedListAdapter;
import com.talbevan.meet.model.BuzzItem;
import com.talbevan.widget.TimeView;

import java.lang.ref.WeakReference;

public final class BuzzScrollAdapter extends PagedListAdapter implements OnTouchListener, OnScrollListener {
	
	public BuzzScrollAdapter(OnPageRequestListener pageRequestListener) {
		super(pageRequestListener);
	}
	
	private TimeView timeView;
	private Animation fadeOutAnimation;

	/**
	 * Hides the label until scrolling starts and preloads the fade-out that onScrollStateChanged
	 * plays when the list stops.
	 */
	public final void attach(TimeView timeView) {
		this.timeView = timeView;
		timeView.setVisibility(View.INVISIBLE);
		listView.setOnScrollListener(this);
		listView.setOnTouchListener(this);
		
		Context context = timeView.getContext();
		fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
	}
	
	/**
	 * The holder is kept through a WeakReference under R.id.holder_tag, so it can be collected
	 * while the row lives on.
	 */
	private static BuzzItemHolder createHolder(View view) {
		BuzzItemHolder holder = new BuzzItemHolder(view);
		holder.bindViews();
		view.setTag(R.id.holder_tag, new WeakReference<BuzzItemHolder>(holder));
		return holder;
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		BuzzItem item = (BuzzItem) getItem(position);
		BuzzItemHolder holder;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.buzz_item, parent, false);
			holder  = createHolder(convertView);
		} else {
			// A recycled row whose holder was collected gets a fresh holder bound to the same
			// views.
			WeakReference<BuzzItemHolder> wrHolder = (WeakReference<BuzzItemHolder>) convertView.getTag(R.id.holder_tag);
			holder = wrHolder.get();
			if (holder == null) {
				holder = createHolder(convertView);
			}
		}
		
		holder.bind(item, position);
		return convertView;
	}
	
	// Moves the time indicator in proportion to the scroll progress and shows the date of the item under it
	private void updateTimeIndicator(int firstVisibleItem) {
		int count = getCount();
		if (firstVisibleItem < count) {
			// Each item counts as 100 progress units, so 20 items give a range of 2000; a nonzero
			// scrollY widens the range by that fraction of the list height.
			final int oneItemDim = 100;
			final int maxProgress = oneItemDim * count;
			
			int listMax = Math.max(0, maxProgress);
			if (listView.getScrollY() != 0) {
				listMax += Math.abs((int) (((float) listView.getScrollY() / (float) listView.getHeight()) * getCount() * oneItemDim)); 
			}
			
			int progress = 0;
			if (firstVisibleItem >= 0 && listView.getChildCount() > 0) {
				View firstChild = listView.getChildAt(0);
				int top = firstChild.getTop();
				int height = firstChild.getHeight();
				if (height > 0) {
					// Progress is the items already passed plus the hidden share of the first
					// child. For example, item 5 with top -30 and height 120 gives 500 + 25 = 525,
					// plus any scrollY share.
					progress = (firstVisibleItem * oneItemDim) - (top * oneItemDim) / height + (int) (((float) listView.getScrollY() / (float) listView.getHeight()) * getCount() * oneItemDim);
				}
				if (progress < 0) {
					progress = 0;
				}
			}
			// Maps progress onto the track between the list top and the list height minus the
			// label height. For example, 525 of 2000 on a 1000 px list with a 40 px label places
			// it at 252 px.
			float ratio = (float) progress / (float) listMax;
			int offset = (int) (ratio * (listView.getHeight() - timeView.getHeight()));

			// The label takes the date of the visible child whose bounds contain the offset; if
			// none does, it keeps its previous time.
			int childIndex = -1;
			for (int i = 0; i < listView.getChildCount(); i++) {
				View child = listView.getChildAt(i);
				if (child.getTop() <= offset && offset <= child.getBottom()) {
					childIndex = i;
					break;
				}
			}
			if (childIndex >= 0 && firstVisibleItem + childIndex < count) {
				BuzzItem buzzItem = (BuzzItem) getItem(firstVisibleItem + childIndex);
				timeView.setTime(buzzItem.getDate(), offset);
			}
		}
	}
	
	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		updateTimeIndicator(firstVisibleItem);
	}
	
	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
		// When idle, the label is hidden and fades out. Any other state shows it, cancelling a
		// running fade, and repositions it at once.
		if (scrollState == SCROLL_STATE_IDLE) {
			timeView.setVisibility(View.INVISIBLE);
			timeView.startAnimation(fadeOutAnimation);
		} else {
			if (timeView.getVisibility() != View.VISIBLE) {
				timeView.setVisibility(View.VISIBLE);
				timeView.clearAnimation();
			}
			updateTimeIndicator(listView.getFirstVisiblePosition());
		}
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		// Moves the label on each drag step too, and returns false so the list still gets the
		// touch and scrolls.
		int action = event.getAction();
        if (action == MotionEvent.ACTION_MOVE) {
        	updateTimeIndicator(listView.getFirstVisiblePosition());
        }
        return false;
	}
}
