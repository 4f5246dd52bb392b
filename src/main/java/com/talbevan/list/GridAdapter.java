/*
 * Lays out a paged item list as rows of four equal-width cells inside a ListView. The list is
 * asked for ceil(items / 4) rows, and getView builds or reuses a horizontal LinearLayout per row,
 * filling it by calling the subclass's getCellView for each item in that row. Each cell carries
 * its item index in a tag, and a click on a cell is forwarded to the ListView as an item click
 * with that index.
 */
package com.talbevan.list;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.talbevan.meet.R;

import java.util.ArrayList;
import java.util.List;

public abstract class GridAdapter extends PagedListAdapter implements View.OnClickListener
{
	protected final int columns = 4;
	protected final LayoutParams cellParams;

//*****************************************************************************************
// Constructors
//*****************************************************************************************

	public GridAdapter(OnPageRequestListener pageListener)
	{
		this(pageListener, (byte) 0);
	}

	public GridAdapter(OnPageRequestListener pageListener, byte unused)
	{
		super(pageListener);
		// Width 0 with weight 0.25, in a row whose weight sum is 1, gives each of the four cells a
		// quarter of the row.
		cellParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
		cellParams.weight = 0.25f;
		cellParams.gravity = Gravity.CENTER_VERTICAL;
	}

//*****************************************************************************************
// Methods
//*****************************************************************************************

	public abstract View getCellView(int position, View convertView, ViewGroup parent);

	protected ViewGroup createRow(ViewGroup parent)
	{
		final LinearLayout layout = new LinearLayout(parent.getContext().getApplicationContext());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setWeightSum(1.0f);
		return layout;
	}

	public final void init(Activity activity, View header, int emptyId)
	{
		init(activity, header, emptyId, new ArrayList());
	}

	/**
	 * Same setup as the base class, but it looks up the grid view and calls the page listener
	 * directly for the first page.
	 */
	public void init(Activity activity, View header, int emptyId, List items)
	{
		this.items = items;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loadingFooter = inflater.inflate(R.layout.loading, null);
		loadingFooter.setOnClickListener(null);

		emptyView = inflater.inflate(R.layout.list_empty, null);
		TextView tv = (TextView) emptyView.findViewById(R.id.text);
		if(tv != null)
			tv.setText(emptyId);
		emptyView.setOnClickListener(null);

		listView = (ListView) activity.findViewById(R.id.grid);
		if(header != null)
			listView.addHeaderView(header);
		listView.addFooterView(loadingFooter);
		listView.setAdapter(this);

		pageListener.onPageRequested(0);
	}

	@Override
	public int getCount()
	{
		// Rounds up: 9 items give (9 + 3) / 4 = 3 rows.
		return (super.getCount() + columns - 1) / columns;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewGroup rowLayout = (LinearLayout) convertView;
		View[] cells;
		if(rowLayout == null)
		{
			rowLayout = createRow(parent);
			cells = new View[columns];
			// The row's tag holds its array of cell views, so a recycled row can pass each old
			// cell back to getCellView for reuse.
			rowLayout.setTag(cells);
		}
		else
		{
			rowLayout.removeAllViews();
			cells = (View[]) rowLayout.getTag();
		}

		final int firstIndex = position * columns;
		final int count = super.getCount();
		// The last row may be partial: with 9 items, row 2 starts at index 8 and stops before 9,
		// adding one cell.
		for(int i = firstIndex, j = 0; i < firstIndex + columns && i < count; i++, j++)
		{
			cells[j] = getCellView(i, cells[j], rowLayout);
			final View cell = cells[j];
			cell.setOnClickListener(this);
			cell.setTag(R.id.position_tag, i);
			rowLayout.addView(cell, cellParams);
		}

		return rowLayout;
	}

	@Override
	public void onClick(View view)
	{
		// The tag holds the item index, not the row, so item click listeners receive the index
		// into items.
		final int position = (Integer) view.getTag(R.id.position_tag);
		listView.performItemClick(view, position, position);
	}
}
