/*
 * Supplies strings to a kankan wheel view through AbstractWheelTextAdapter, which inflates the row
 * layout and fills its text from getItemText. getItem then colours that text green at the current
 * index and gray elsewhere. setCurrentIndex only stores the index, so rows already built keep
 * their colour until the wheel asks for them again.
 */
package com.rallevo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallevo.pengpeng.R;

import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * Texts of a wheel (booking times, people counts, dates); the current one is shown highlighted.
 */
public class StringWheelAdapter extends AbstractWheelTextAdapter {
	private List<String> mItems;
	private int mCurrentIndex;

	public StringWheelAdapter(Context context, List<String> items, int currentIndex) {
		super(context, R.layout.wheel_item_layout, R.id.tv_wheel_item_info);
		mItems = items;
		mCurrentIndex = currentIndex;
	}

	public void setCurrentIndex(int index) {
		mCurrentIndex = index;
	}

	@Override
	public int getItemsCount() {
		return mItems.size();
	}

	@Override
	public CharSequence getItemText(int index) {
		return mItems.get(index);
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		// The base class inflates or reuses the view and sets its text before the colour is
		// applied.
		View view = super.getItem(index, convertView, parent);
		((TextView) view.findViewById(R.id.tv_wheel_item_info)).setTextColor(
				context.getResources().getColor(index == mCurrentIndex ? R.color.btn_green : R.color.gray));
		return view;
	}
}
