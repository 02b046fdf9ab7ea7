/*
 * Lists an order's foods grouped by category for AmazingAdapter, keeping each category and its
 * foods as a Pair in one list. Row positions are flat: the helpers walk the pairs, adding up each
 * food list's size, to map a position to its section and food, or a section to its first position.
 * Each row shows name, price, count and memo, and its edit button hands the food on through
 * AppManager for editing.
 */
package com.rallevo.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rallevo.entry.Food;
import com.rallevo.entry.FoodCategory;
import com.rallevo.manager.AppManager;
import com.rallevo.pengpeng.EditFoodActivity;
import com.rallevo.pengpeng.OrderDetailActivity;
import com.rallevo.pengpeng.PackageActivity;
import com.rallevo.pengpeng.R;

import java.util.ArrayList;
import java.util.List;

public class BillAdapter extends AmazingAdapter {
	private Activity activity;
	/**
	 * The order of the pairs sets the section order; positions run through the first pair's foods,
	 * then the second's, and so on.
	 */
	private List<Pair<FoodCategory, List<Food>>> data;
	LayoutInflater inflater;
	/**
	 * Returned by getSections as given; it is not derived from data.
	 */
	private ArrayList<FoodCategory> mCategories;

	@Override
	protected void onNextPageRequested(int page) {
	}

	public BillAdapter(List<Pair<FoodCategory, List<Food>>> data,
			Activity activity, ArrayList<FoodCategory> categories) {
		this.data = data;
		this.inflater = LayoutInflater.from(activity);
		this.activity = activity;
		this.mCategories = categories;
	}

	/**
	 * The header block is shown, or removed with GONE, per the flag, so a recycled row never keeps
	 * a stale header.
	 */
	@Override
	protected void bindSectionHeader(View view, int position,
			boolean displaySectionHeader) {
		if (displaySectionHeader) {
			view.findViewById(R.id.layout_adapter_header).setVisibility(
					View.VISIBLE);
		} else {
			view.findViewById(R.id.layout_adapter_header).setVisibility(
					View.GONE);
		}
	}

	public View getAmazingView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		FoodCategory dishCategory = data.get(getSectionForPosition(position)).first;
		final Food dish = getItem(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_bill, null);
			holder = new ViewHolder();
			holder.tvDishName = (TextView) convertView
					.findViewById(R.id.bill_food_name);
			holder.tvDishPrice = (TextView) convertView
					.findViewById(R.id.bill_food_price);
			holder.tvDishCount = (TextView) convertView
					.findViewById(R.id.bill_food_count);
			holder.tvCatgoryName = (TextView) convertView
					.findViewById(R.id.bill_category_name);
			holder.tvMemo = (TextView) convertView
					.findViewById(R.id.bill_food_memo);
			holder.btnEdit = (Button) convertView.findViewById(R.id.btn_edit);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tvCatgoryName.setText(dishCategory.getName());
		holder.tvDishName.setText(dish.getName());
		holder.tvDishPrice.setText(new StringBuilder()
				.append(dish.getPrice()).toString());
		holder.tvDishCount.setText(new StringBuilder()
				.append(dish.getCount()).toString());
		String memo = dish.getMemo();
		// Both branches set the color, so a recycled row never keeps the previous memo's color; a
		// null or empty memo shows a fixed placeholder text in gray.
		if (memo == null || memo.length() == 0) {
			holder.tvMemo.setTextColor(activity.getResources().getColor(
					R.color.gray_little));
			memo = "无要求";
		} else {
			holder.tvMemo.setTextColor(activity.getResources().getColor(
					R.color.bg_memo));
		}
		holder.btnEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The food being edited is handed over through the static
				// AppManager.currentEditFood. Packages open PackageActivity in edit mode.
				// Other foods open EditFoodActivity with REQ_CODE_EDIT_FOOD, so the result comes back
				// to this activity.
				AppManager.currentEditFood=dish;
				if(dish.isPackage){
					Intent intent = new Intent(activity, PackageActivity.class);
					intent.putExtra(PackageActivity.FIELD_TYPE,PackageActivity.TYPE_EDIT);
					activity.startActivity(intent);
				}else{
					Intent intent = new Intent(activity, EditFoodActivity.class);
					activity.startActivityForResult(intent,OrderDetailActivity.REQ_CODE_EDIT_FOOD);
				}
			}
		});
		holder.tvMemo.setText(memo);
		return convertView;
	}

	static class ViewHolder {
		TextView tvDishName;
		TextView tvDishPrice;
		TextView tvDishCount;
		TextView tvCatgoryName;
		TextView tvMemo;
		Button btnEdit;
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
	}

	/**
	 * Out-of-range sections are clamped: with section sizes 3 and 2, section 5 becomes 1 and
	 * returns 3, and -2 becomes 0 and returns 0. With no sections the clamp gives -1, the loop
	 * never matches, and 0 is returned.
	 */
	@Override
	public int getPositionForSection(int section) {
		if (section < 0) {
			section = 0;
		}
		if (section >= data.size()) {
			section = data.size() - 1;
		}
		int c = 0;
		for (int i = 0; i < data.size(); i++) {
			if (section == i) {
				return c;
			}
			c += data.get(i).second.size();
		}
		return 0;
	}

	/**
	 * Finds the section whose range from start to start plus size holds the position; with sizes 3
	 * and 2, position 4 lies in 3 to 5 and gives section 1. Positions past the end fall back to
	 * section 0.
	 */
	@Override
	public int getSectionForPosition(int position) {
		int c = 0;
		for (int i = 0; i < data.size(); i++) {
			if (position >= c && position < c + data.get(i).second.size()) {
				return i;
			}
			c += data.get(i).second.size();
		}
		return 0;
	}

	/**
	 * Same walk as getSectionForPosition, but returns the food at the offset inside its section:
	 * with sizes 3 and 2, position 4 gives the second pair's food at index 1. Past the end it
	 * returns null.
	 */
	@Override
	public Food getItem(int position) {
		int c = 0;
		for (int i = 0; i < data.size(); i++) {
			if (position >= c && position < c + data.get(i).second.size()) {
				return data.get(i).second.get(position - c);
			}
			c += data.get(i).second.size();
		}
		return null;
	}

	/**
	 * Ids are the flat positions, so they change when items ahead of a row are added or removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		int c = 0;
		for (int i = 0; i < data.size(); i++) {
			c += data.get(i).second.size();
		}
		return c;
	}

	@Override
	public ArrayList<FoodCategory> getSections() {
		return mCategories;
	}
}
