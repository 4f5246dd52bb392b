/*
 * Base adapter that loads a list page by page. init attaches a loading footer and requests the
 * first page; getItem requests the next page when the last loaded item is fetched; addPage or
 * setTotalCount then removes the footer, appends data and clears the loading flag. The loading
 * flag blocks a second request while one is pending, and totalCount decides whether more pages
 * exist.
 */
package com.talbevan.list;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talbevan.meet.AppNavigator;
import com.talbevan.meet.R;

import java.util.ArrayList;
import java.util.List;

public abstract class PagedListAdapter extends BaseAdapter
{
	protected boolean loading;
	protected List items;
	protected View loadingFooter;
	protected View emptyView;
	protected OnPageRequestListener pageListener;
	protected ListView listView;
	protected LayoutInflater inflater;
	/**
	 * Total item count as last reported; getItem keeps requesting pages while it exceeds
	 * items.size().
	 */
	protected int totalCount;

//*****************************************************************************************
// Constructors
//*****************************************************************************************

	public PagedListAdapter(OnPageRequestListener pageListener)
	{
		this.pageListener = pageListener;
	}

//*****************************************************************************************
// Methods
//*****************************************************************************************

	public void release()
	{
		// requestPage must not run after this, because it calls the listener that is cleared here.
		pageListener = null;
		setOnItemClickListener(null);
		items.clear();
		notifyDataSetInvalidated();
		AppNavigator.recycleView(loadingFooter);
		AppNavigator.recycleView(emptyView);
	}

	/**
	 * Updates the total without adding items; a count of zero or less replaces the loading footer
	 * with the empty view.
	 */
	public final void setTotalCount(int count)
	{
		listView.removeFooterView(loadingFooter);

		if(count > 0)
		{
			totalCount = count;
			notifyDataSetChanged();
		}
		else
		{
			listView.addFooterView(emptyView);
		}

		loading = false;
	}

	public void addPage(int totalCount, List page)
	{
		listView.removeFooterView(loadingFooter);

		// An empty page caps totalCount at what is already loaded, so getItem stops requesting; if
		// nothing was loaded at all, the empty view is shown.
		if(page.size() == 0)
			totalCount = items.size();

		if(totalCount > 0)
		{
			this.totalCount = totalCount;
			items.addAll(page);
			notifyDataSetChanged();
		}
		else
		{
			listView.addFooterView(emptyView);
		}

		loading = false;
	}

	public void init(Activity activity, View header, int emptyId)
	{
		init(activity, header, emptyId, new ArrayList());
	}

	public void init(Activity activity, View header, int emptyId, List items)
	{
		this.items = items;
		inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loadingFooter = inflater.inflate(R.layout.loading, null);
		loadingFooter.setOnClickListener(null);

		emptyView = inflater.inflate(R.layout.list_empty, null);
		TextView tv = (TextView) emptyView.findViewById(R.id.text);
		if(tv != null)
			tv.setText(emptyId);
		emptyView.setOnClickListener(null);

		listView = (ListView) activity.findViewById(R.id.list);
		if(header != null)
			listView.addHeaderView(header);
		listView.addFooterView(loadingFooter);
		listView.setAdapter(this);

		requestPage(0);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
	{
		listView.setOnItemClickListener(listener);
	}

	public final void clear()
	{
		items.clear();
		notifyDataSetChanged();
	}

	protected final void requestPage(int index)
	{
		pageListener.onPageRequested(index);
		loading = true;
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
		// Example: totalCount 50 with 20 loaded; fetching position 19 shows the loading footer and
		// requests offset 20.
		if(totalCount > count && position == count - 1 && !loading)
		{
			listView.addFooterView(loadingFooter);
			requestPage(count);
		}
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
}
