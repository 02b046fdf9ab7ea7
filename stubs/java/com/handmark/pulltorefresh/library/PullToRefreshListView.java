/* Stand-in for the PullToRefresh library: a pull-to-refresh ListView whose header is its only header row (stubs/, not the real library). */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs, TextView header) {
		ListView list = new ListView(context, attrs);
		// The XML id belongs to this wrapper, so findViewById finds only the wrapper.
		list.setId(NO_ID);
		// Not selectable, so a tap on the header never reaches the item-click listener.
		list.addHeaderView(header, null, false);
		return list;
	}

	public final void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}
}
