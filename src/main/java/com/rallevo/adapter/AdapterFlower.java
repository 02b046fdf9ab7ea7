/*
 * Binds a list of Flower news items to ListView rows: each row shows the item's content with an
 * icon to its left, chosen by HomeActivity2.getFlowDrawable from the item's type, plus the item's
 * time. setData only swaps the list reference and does not notify, so callers must call
 * notifyDataSetChanged afterwards. A null list shows as zero rows.
 */
package com.rallevo.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallevo.entry.Flower;
import com.rallevo.pengpeng.HomeActivity2;
import com.rallevo.pengpeng.R;

import java.util.List;

/**
 * The news of a city: each with the icon of its type and its date.
 */
public class AdapterFlower extends BaseAdapter {
	/**
	 * May be null; getCount then reports zero rows, so the list never calls getItem on it.
	 */
	private List<Flower> mData;
	private LayoutInflater inflater;

	public AdapterFlower(List<Flower> flowers, Context context) {
		mData = flowers;
		inflater = LayoutInflater.from(context);
	}

	public void setData(List<Flower> flowers) {
		mData = flowers;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Flower getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated with no parent, so the list does not apply the layout params of the row's
			// root.
			convertView = inflater.inflate(R.layout.adapter_flower, null);
		}
		Flower flower = getItem(position);
		TextView title = (TextView) convertView.findViewById(R.id.flower_title);
		title.setText(flower.getContent());
		// A type with no icon gives null; passing null below also clears any icon a recycled row
		// still shows.
		Drawable icon = HomeActivity2.getFlowDrawable(flower.getType());
		if (icon != null) {
			// setCompoundDrawables draws nothing unless bounds are set, so the icon gets its
			// intrinsic size here.
			icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		}
		title.setCompoundDrawables(icon, null, null, null);
		((TextView) convertView.findViewById(R.id.flower_time)).setText(flower.getTime());
		return convertView;
	}
}
