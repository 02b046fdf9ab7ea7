/*
 * Feeds Table rows to a ListView, showing each table's name and its seat count followed by 人.
 * setData replaces the list reference without notifying, so callers refresh the view themselves. A
 * null list yields zero rows.
 */
package com.rallevo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallevo.entry.Table;
import com.rallevo.pengpeng.R;

import java.util.List;

/**
 * The free tables to book: name and seats.
 */
public class TableAdapter extends BaseAdapter {
	/**
	 * Null is allowed and counts as empty.
	 */
	private List<Table> mData;
	private LayoutInflater inflater;

	public TableAdapter(List<Table> tables, Context context) {
		mData = tables;
		inflater = LayoutInflater.from(context);
	}

	public void setData(List<Table> tables) {
		mData = tables;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Table getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_table, null);
		}
		// The seat line is the count plus 人, so a table with 4 seats shows "4人".
		Table table = getItem(position);
		((TextView) convertView.findViewById(R.id.table_name)).setText(table.getName());
		((TextView) convertView.findViewById(R.id.table_seats)).setText(table.getSeats() + "人");
		return convertView;
	}
}
