/*
 * Binds food categories into a side list, reusing rows through a ViewHolder kept as the view tag.
 * The row at the selected index gets the checked background, and a count badge appears when a
 * category's count is positive.
 */
package com.rallevo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallevo.entry.FoodCategory;
import com.rallevo.pengpeng.R;

import java.util.List;

public class FoodCategoryAdapter extends BaseAdapter {
	List<FoodCategory> mData;
	LayoutInflater inflater;
	/**
	 * Index of the highlighted row. It starts at 0, so the first category is highlighted until
	 * setSelection is called.
	 */
	private int mSelection;

	public FoodCategoryAdapter(List<FoodCategory> mCategories, Context context) {
		mData = mCategories;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	/**
	 * Replaces the list without notifying, so the caller must trigger the redraw.
	 */
	public void setData(List<FoodCategory> categories) {
		mData = categories;
	}

	/**
	 * Stores the index without redrawing. The highlight moves only after notifyDataSetChanged or
	 * the next rebind.
	 */
	public void setSelection(int selection) {
		mSelection = selection;
	}

	@Override
	public FoodCategory getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private class ViewHolder {
		TextView foodCategoryNameTextView, foodCategoryCountTextView;
		View foodCategoryBgView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_food_category, null);
			holder = new ViewHolder();
			holder.foodCategoryNameTextView = (TextView) convertView
					.findViewById(R.id.item_food_category_name);
			holder.foodCategoryCountTextView = (TextView) convertView
					.findViewById(R.id.food_count_text);
			holder.foodCategoryBgView = convertView
					.findViewById(R.id.food_category_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (position == mSelection) {
			holder.foodCategoryBgView
					.setBackgroundResource(R.drawable.selector_food_category_list_checked);
		} else {
			holder.foodCategoryBgView
					.setBackgroundResource(R.drawable.selector_food_category_list);
		}
		FoodCategory category = getItem(position);
		holder.foodCategoryNameTextView.setText(category.getName());
		// A count of 0 or less hides the badge with GONE. For example, a count of 3 shows the text
		// "3".
		if (category.getCount() > 0) {
			holder.foodCategoryCountTextView.setVisibility(View.VISIBLE);
			holder.foodCategoryCountTextView.setText(category.getCount() + "");
		} else {
			holder.foodCategoryCountTextView.setVisibility(View.GONE);
		}
		return convertView;
	}
}
