/*
 * Lists any items by their toString text as a single-choice menu, giving the row at mSelection a
 * hover background and every other row the selector background. The caller sets both the data and
 * the selection, and neither setter refreshes the list itself.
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

public class CategoryAdapter<T> extends BaseAdapter {
	private List<T> mData;
	LayoutInflater inflater;
	/**
	 * Starts at 0, so the first row is highlighted until setSelection runs; a value outside the
	 * list highlights no row.
	 */
	private int mSelection;

	public CategoryAdapter(List<T> regions, Context context) {
		this.mData = regions;
		this.inflater = LayoutInflater.from(context);
	}

	public void setData(List<T> data) {
		mData = data;
	}

	public void setSelection(int selection) {
		this.mSelection = selection;
	}

	public int getSelection() {
		return this.mSelection;
	}

	public int getCount() {

		return mData == null ? 0 : mData.size();
	}

	public T getItem(int position) {

		return mData.get(position);
	}

	public long getItemId(int position) {

		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_first_menu, null);
			holder = new ViewHolder();
			holder.regionName = (TextView) convertView
					.findViewById(R.id.region_title);
			holder.regionBg = convertView.findViewById(R.id.region_bg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.regionName.setText((getItem(position)).toString());
		// Both branches set a background, so a recycled row drops an earlier highlight.
		if (position == mSelection) {
			holder.regionBg.setBackgroundResource(R.drawable.bg_region_hover);
		} else {
			holder.regionBg
					.setBackgroundResource(R.drawable.selector_region_list);
		}
		return convertView;
	}

	private class ViewHolder {
		TextView regionName;
		View regionBg;
	}
}
