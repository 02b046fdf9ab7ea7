/*
 * Shows a flat list of foods as read-only bill rows with name, price, count and memo, the memo
 * falling back to a gray placeholder when empty. The list comes from the constructor or setData
 * and is read by position in getView.
 */
package com.rallevo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.rallevo.entry.Food;
import com.rallevo.pengpeng.R;

import java.util.List;

public class BillDetailAdapter extends BaseAdapter {
	private List<Food> mData;
	private LayoutInflater inflater;

	public BillDetailAdapter(List<Food> data, Context context) {
		this.mData = data;
		this.inflater = LayoutInflater.from(context);

	}

	public int getCount() {

		return mData == null ? 0 : mData.size();
	}

	/**
	 * Only swaps the list; the ListView shows it after the caller calls notifyDataSetChanged.
	 */
	public void setData(List<Food> data) {
		mData = data;
	}

	/**
	 * No bounds check; the list widget asks only for positions below getCount.
	 */
	public Food getItem(int position) {

		return mData.get(position);
	}

	public long getItemId(int position) {

		// Every row reports id 0, so ids do not tell rows apart.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_bill_detail, null);
			holder = new ViewHolder();
			holder.tvDishName = (TextView) convertView
					.findViewById(R.id.bill_food_name);
			holder.tvDishPrice = (TextView) convertView
					.findViewById(R.id.bill_food_price);
			holder.tvDishCount = (TextView) convertView
					.findViewById(R.id.bill_food_count);
			holder.tvMemo = (TextView) convertView
					.findViewById(R.id.bill_food_memo);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Food dish = getItem(position);
		holder.tvDishName.setText(dish.getName());
		holder.tvDishPrice.setText(new StringBuilder()
				.append(dish.getPrice()).toString());
		holder.tvDishCount.setText(new StringBuilder()
				.append(dish.getCount()).toString());
		String memo = dish.getMemo();
		// Null and empty memos both take the placeholder; the color is set in both branches so
		// recycled rows never keep a stale color.
		if (memo == null || memo.length() == 0) {
			holder.tvMemo.setTextColor(inflater.getContext().getResources()
					.getColor(R.color.gray_little));
			memo = "无要求";
		} else {
			holder.tvMemo.setTextColor(inflater.getContext().getResources()
					.getColor(R.color.bg_memo));
		}
		holder.tvMemo.setText(memo);
		return convertView;
	}

	static class ViewHolder {
		TextView tvDishName;
		TextView tvDishPrice;
		TextView tvDishCount;
		TextView tvMemo;
		Button btnEdit;
	}
}
