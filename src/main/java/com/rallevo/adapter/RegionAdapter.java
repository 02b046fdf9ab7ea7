package com.rallevo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallevo.entry.RegionInteface;
import com.rallevo.pengpeng.R;

import java.util.List;

/**
 * Districts or malls of the zone filter. Row 0 is the "all" item given to the constructor (its
 * name changes with setName), so it stays choosable while no list is set; rows from 1 are the
 * list's items. The row at the selection is highlighted.
 */
public class RegionAdapter<T extends RegionInteface> extends BaseAdapter {
	private List<T> mData;
	private LayoutInflater inflater;
	private T mAll;
	private int mSelection;

	public RegionAdapter(List<T> data, Context context, T all) {
		mData = data;
		inflater = LayoutInflater.from(context);
		mAll = all;
	}

	public void setData(List<T> data) {
		mData = data;
	}

	public void setName(String name) {
		mAll.setName(name);
	}

	public void setSelection(int selection) {
		mSelection = selection;
	}

	public int getSelection() {
		return mSelection;
	}

	@Override
	public int getCount() {
		return mData == null ? 1 : mData.size() + 1;
	}

	@Override
	public T getItem(int position) {
		return position == 0 ? mAll : mData.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_first_menu, null);
		}
		((TextView) convertView.findViewById(R.id.region_title)).setText(getItem(position).getName());
		convertView.findViewById(R.id.region_bg).setBackgroundResource(
				position == mSelection ? R.drawable.bg_region_hover : R.drawable.selector_region_list);
		return convertView;
	}
}
