/*
 * Binds a list of Food entries into menu rows for DinnerFoodActivity, reusing row views through a
 * ViewHolder kept as the view tag. Each bind splits the name over two lines, sets the hot, new and
 * recommended tags, shows the count and minus button only for a positive count, and loads the
 * picture through the shared ImageLoader. The minus button changes the food's count or packages,
 * then redraws the list and asks the activity to refresh its bill. Tapping the picture is passed
 * to the OnItemClick callback with the row position.
 */
package com.rallevo.adapter;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallevo.config.Config;
import com.rallevo.entry.Food;
import com.rallevo.manager.AppManager;
import com.rallevo.pengpeng.DeletePackageActivity;
import com.rallevo.pengpeng.DinnerFoodActivity;
import com.rallevo.pengpeng.R;
import com.rallevo.util.AsynImageUtil;
import com.rallevo.util.DensityUtil;
import com.rallevo.util.FoodUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class FoodAdapter extends BaseAdapter {
	List<Food> mData;
	LayoutInflater inflater;
	DinnerFoodActivity mActivity;
	private DinnerFoodActivity.OnItemClick mClick;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	public FoodAdapter(List<Food> mFoods, DinnerFoodActivity context, DinnerFoodActivity.OnItemClick click) {
		mData = mFoods;
		mActivity = context;
		inflater = LayoutInflater.from(context);
		mClick = click;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view can be attached before any data arrives.
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Food getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private class ViewHolder {
		TextView  foodNameOneTextView, foodNameTwoTextView,	priceTextView, counTextView;
		View tagRecomment, tagHot, tagNew, btnMinus;
		ImageView imageView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_food, null);
			holder = new ViewHolder();
			holder.foodNameOneTextView = (TextView) convertView
					.findViewById(R.id.food_name_one);
			holder.foodNameTwoTextView = (TextView) convertView
					.findViewById(R.id.food_name_two);
			holder.priceTextView = (TextView) convertView
					.findViewById(R.id.food_price);
			holder.tagRecomment = convertView.findViewById(R.id.tag_recomment);
			holder.tagHot = convertView.findViewById(R.id.tag_hot);
			holder.tagNew = convertView.findViewById(R.id.tag_new);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.food_image);
			holder.counTextView = (TextView) convertView
					.findViewById(R.id.food_bill_count);
			holder.btnMinus = convertView.findViewById(R.id.btn_minus);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Food food = getItem(position);
		String name = food.getName();
		// Names longer than 8 characters are split at index 8. For example, an 11-character name
		// puts 8 characters on the first line and 3 on the second.
		if (name.length() > 8) {
			String name1 = name.substring(0, 8);
			String name2 = name.substring(8, name.length());
			holder.foodNameOneTextView.setText(name1);
			holder.foodNameTwoTextView.setText(name2);
		} else {
			holder.foodNameOneTextView.setText(name);
			// The second line is cleared on every bind because a recycled row may still hold the
			// tail of a longer name.
			holder.foodNameTwoTextView.setText("");
		}
		if(food.isHot){
			Log.v("hot",food.getName());
		}
		holder.tagHot.setVisibility(food.isHot ? View.VISIBLE : View.GONE);
		holder.tagNew.setVisibility(food.isNew ? View.VISIBLE : View.GONE);
		holder.tagRecomment.setVisibility(food.isRecommended ? View.VISIBLE
				: View.GONE);

		int count = food.getCount();
		if (count > 0) {
			holder.counTextView.setVisibility(View.VISIBLE);
			holder.btnMinus.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the count and button space reserved, so the row
			// layout does not shift when the count drops to zero.
			holder.counTextView.setVisibility(View.INVISIBLE);
			holder.btnMinus.setVisibility(View.INVISIBLE);
		}
		FoodUtil.setFoodInfo(food, holder.priceTextView, holder.counTextView,
				false);

		// Listeners are set on every bind, not only when the row is inflated, so a recycled row's
		// closures capture this row's food and position.
		holder.btnMinus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Plain foods go to FoodUtil.plus with no views and a false flag. Package foods
				// whose packages are all the same lose their top package here. Otherwise the food
				// is put in the shared AppManager.currentEditFood field before
				// DeletePackageActivity is started.
				if (!food.isPackage) {
					FoodUtil.plus(food, null, null, null, null, false);
					notifyDataSetChanged();
					mActivity.refreshBill();
				} else {
					if (food.isAllSamePackage()) {
						food.removeTopPackage();
						notifyDataSetChanged();
						mActivity.refreshBill();
					} else {
						AppManager.currentEditFood = food;
						mActivity.startActivity(new Intent(mActivity, DeletePackageActivity.class));
					}
				}
			}
		});
		holder.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mClick != null) {
					mClick.itemClick(v, position);
				}
			}
		});
		// The size suffix is the pixel width and height for 84 by 74 dp, joined by an underscore.
		// It is added after the image key with another underscore.
		String customSize = DensityUtil.dip2px(mActivity, 84) + "_" + DensityUtil.dip2px(mActivity, 74);
		if (food.getImage() != null) {
			String uriString = Config.URL_GetImage + food.getImage() + "_" + customSize;
			imageLoader.displayImage(uriString, holder.imageView, AsynImageUtil.optionLoadRound, AsynImageUtil.animateFirstListener);
		} else {
			// Foods without an image get the placeholder drawable, which also replaces any picture
			// left over from a recycled row.
			holder.imageView.setImageResource(R.drawable.img_load_round);
		}
		return convertView;
	}

	/**
	 * Only swaps the list. The caller must call notifyDataSetChanged for the rows to update.
	 */
	public void setData(List<Food> foods) {
		mData = foods;
	}
}
