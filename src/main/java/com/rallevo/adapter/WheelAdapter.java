/*
 * Backs a list-style picker with plain strings. The row at mSelection has its TextView marked
 * selected, so the layout's selected state can style it, and getSelectItem returns that row's
 * string. The selection starts at 0, and setSeletion only stores it, so the list must be refreshed
 * to restyle rows.
 */
package com.rallevo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallevo.pengpeng.R;

import java.util.List;

/**
 * Texts of a list-based picker with one selected row.
 */
public class WheelAdapter extends BaseAdapter {
	/**
	 * Must not be null, because getCount, getItem and getSelectItem all read it directly.
	 */
	private List<String> mItems;
	private LayoutInflater inflater;
	private int mSelection;

	public WheelAdapter(Context context, List<String> items) {
		mItems = items;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * There is no bounds check, so an index outside the list makes getSelectItem throw
	 * IndexOutOfBoundsException.
	 */
	public void setSeletion(int selection) {
		mSelection = selection;
	}

	public String getSelectItem() {
		return mItems.get(mSelection);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public String getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.wheel_item_layout, null);
		}
		TextView text = (TextView) convertView.findViewById(R.id.tv_wheel_item_info);
		text.setText(getItem(position));
		// Setting false on the other rows clears a selected state that a recycled view may still
		// carry.
		text.setSelected(position == mSelection);
		return convertView;
	}
}
