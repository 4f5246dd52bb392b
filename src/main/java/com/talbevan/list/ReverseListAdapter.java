/*
 * Paged adapter for a list stacked from the bottom, where further pages are fetched by reaching
 * the top. Items are stored in load order and read in reverse, so each later page appears above
 * the earlier ones, and the first display position doubles as the trigger for the next page.
 */
package com.talbevan.list;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talbevan.meet.R;

import java.util.ArrayList;
import java.util.List;

public abstract class ReverseListAdapter extends PagedListAdapter
{
//*****************************************************************************************
// Constructors
//*****************************************************************************************

	public ReverseListAdapter(OnPageRequestListener pageListener)
	{
		super(pageListener);
	}

//*****************************************************************************************
// Methods
//*****************************************************************************************

	@Override
	public final void addPage(int totalCount, List page)
	{
		if(page.size() == 0)
			totalCount = items.size();

		if(totalCount > 0)
		{
			this.totalCount = totalCount;
			items.addAll(page);
		}
		else
		{
			emptyView.setVisibility(View.VISIBLE);
		}

		notifyDataSetChanged();

		// Appended items land at the top positions, so selecting position page.size() keeps the
		// row that was on top before at the top.
		listView.setSelectionFromTop(page.size(), 0);

		loading = false;
	}

	public final void init(Activity activity, View header, int emptyId)
	{
		items = new ArrayList();
		inflater = activity.getLayoutInflater();
		loadingFooter = inflater.inflate(R.layout.loading, null);
		loadingFooter.setOnClickListener(null);

		emptyView = inflater.inflate(R.layout.list_empty, null);
		TextView tv = (TextView) emptyView.findViewById(R.id.text);
		if(tv != null)
			tv.setText(emptyId);
		emptyView.setOnClickListener(null);

		listView = (ListView) activity.findViewById(R.id.list);
		listView.setStackFromBottom(true);
		listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
		// The header is attached as a footer, so it sits below the reversed rows.
		if(header != null)
			listView.addFooterView(header);
		listView.setAdapter(this);

		requestPage(0);
	}

	public final void setOnItemClickListener(AdapterView.OnItemClickListener listener)
	{
		listView.setOnItemClickListener(listener);
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		final int count = items.size();
		// While more items remain, position 0 returns null and requests the next page instead of
		// an item; otherwise position p maps to items[size - 1 - p], so with 3 items position 0
		// gives items[2].
		if(totalCount > count && position == 0 && !loading)
		{
			notifyDataSetChanged();
			requestPage(count);
		}
		else
		{
			position = items.size() - position - 1;
			return items.get(position);
		}

		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
}
