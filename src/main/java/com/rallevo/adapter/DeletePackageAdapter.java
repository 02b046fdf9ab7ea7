package com.rallevo.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallevo.entry.Food;
import com.rallevo.entry.PackageFood;
import com.rallevo.pengpeng.R;

/**
 * The ordered copies of a set meal, each with the dishes chosen in it and its memo; deleting one
 * takes it out of the bill, and the screen closes when none is left.
 */
public class DeletePackageAdapter extends BaseAdapter {
	private Activity mActivity;
	private Food mFood;

	public DeletePackageAdapter(Activity activity, Food food) {
		mActivity = activity;
		mFood = food;
	}

	@Override
	public int getCount() {
		return mFood.getBillPackageFoods() == null ? 0 : mFood.getBillPackageFoods().size();
	}

	@Override
	public PackageFood getItem(int position) {
		return mFood.getBillPackageFoods().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.adapter_delete_package, null);
		}
		final PackageFood copy = getItem(position);
		String memo = copy.getMemo();
		((TextView) convertView.findViewById(R.id.package_name)).setText(copy.getDetail()
				+ (memo == null || memo.length() == 0 ? "" : "  (" + memo + ")"));
		convertView.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFood.removePackageFood(copy);
				notifyDataSetChanged();
				if (mFood.getCount() == 0) {
					mActivity.finish();
				}
			}
		});
		return convertView;
	}
}
