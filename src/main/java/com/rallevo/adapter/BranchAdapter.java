/*
 * Renders restaurant branches as list rows: name, booking and ordering tags, average spend,
 * address, an optional distance, and an avatar loaded through the Universal Image Loader. The
 * mType given to the three-argument constructor decides whether the distance can show. Data comes
 * from either constructor or from setData.
 */
package com.rallevo.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallevo.config.Config;
import com.rallevo.entry.BranchInfo;
import com.rallevo.pengpeng.R;
import com.rallevo.util.AsynImageUtil;
import com.rallevo.util.DensityUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class BranchAdapter extends AbsBaseAdapter<BranchInfo> {
	LayoutInflater inflater;
	private List<BranchInfo> mData;
	/**
	 * Stays 0 with the two-argument constructor; only 2 enables the distance text.
	 */
	int mType;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	public BranchAdapter(List<BranchInfo> data, Context context) {
		this.mData = data;
		this.inflater = LayoutInflater.from(context);

	}

	public BranchAdapter(List<BranchInfo> data, Context context, int type) {
		this.mData = data;
		this.inflater = LayoutInflater.from(context);
		this.mType = type;
	}

	public int getCount() {

		return mData == null ? 0 : mData.size();
	}

	public void setData(List<BranchInfo> data) {
		this.mData = data;
	}

	/**
	 * Positions at or past the end give null; mData must be non-null here.
	 */
	public BranchInfo getItem(int position) {
		return position >= mData.size() ? null : mData.get(position);
	}

	public long getItemId(int position) {

		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_resuarant, null);
			holder = new ViewHolder();
			holder.branchNameTextView = (TextView) convertView
					.findViewById(R.id.food_name_one);
			holder.priceTextView = (TextView) convertView
					.findViewById(R.id.food_price);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.food_image);
			holder.addressTextView = (TextView) convertView
					.findViewById(R.id.branch_address);
			holder.distanceTextView = (TextView) convertView
					.findViewById(R.id.distance);
			holder.tagBookView = convertView.findViewById(R.id.tag_book);
			holder.tagOrderView = convertView
					.findViewById(R.id.tag_order);
			holder.labelRenjun = convertView
					.findViewById(R.id.label_renjun);
			holder.labelYuan = convertView.findViewById(R.id.label_yuan);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final BranchInfo branch = getItem(position);
		// Tag visibility is set on every bind from canMBill and canBook, so recycled rows reset.
		holder.tagOrderView.setVisibility(branch.canMBill ? View.VISIBLE
				: View.GONE);
		holder.tagBookView.setVisibility(branch.canBook ? View.VISIBLE
				: View.GONE);
		holder.branchNameTextView.setText(branch.getName());
		// Zero or negative average spend blanks the price and hides both labels with INVISIBLE,
		// which keeps their space in the layout.
		if (branch.getAverageConsumption() <= 0) {
			holder.priceTextView.setText("");
			holder.labelRenjun.setVisibility(View.INVISIBLE);
			holder.labelYuan.setVisibility(View.INVISIBLE);
		} else {
			holder.labelRenjun.setVisibility(View.VISIBLE);
			holder.labelYuan.setVisibility(View.VISIBLE);
			holder.priceTextView.setText(new StringBuilder()
					.append(branch.getAverageConsumption()).toString());
		}

		holder.addressTextView.setText(branch.getAddress());
		// Distance shows only when mType is 2 and the distance is positive; 350 is shown as "350"
		// followed by the 米 suffix.
		if (mType == 2 && branch.getDistance() > 0) {
			holder.distanceTextView.setVisibility(View.VISIBLE);
			holder.distanceTextView.setText(new StringBuilder()
					.append(branch.getDistance()).append("米").toString());
		} else {
			holder.distanceTextView.setVisibility(View.GONE);
		}

		// Square size suffix from DensityUtil.dip2px of 79 used twice; a returned 237 gives
		// "237_237".
		String imageSize = new StringBuilder()
				.append(DensityUtil.dip2px(inflater.getContext(),
						79)).append("_")
				.append(DensityUtil.dip2px(inflater.getContext(), 79))
				.toString();
		if (branch.getAvatar() != null && branch.getAvatar().length() > 0) {
			String uriString = null;
			// When getDianPingData is true the avatar is used directly as the URL; otherwise the
			// URL is Config.URL_GetImage, the avatar name, an underscore and the size suffix.
			if (branch.getDianPingData()) {
				uriString = branch.getAvatar();
			} else {
				uriString = new StringBuilder()
						.append(Config.URL_GetImage)
						.append(branch.getAvatar()).append("_")
						.append(imageSize).toString();
			}
			Log.d("TAG", uriString);
			imageLoader.displayImage(uriString, holder.imageView,
					AsynImageUtil.options, AsynImageUtil.animateFirstListener);
		} else {
			holder.imageView.setImageResource(R.drawable.img_load_round);
		}
		return convertView;
	}

	private class ViewHolder {
		TextView branchNameTextView;

		TextView priceTextView;
		TextView distanceTextView;
		TextView addressTextView;

		ImageView imageView;
		View labelRenjun;
		View labelYuan;
		View tagBookView;
		View tagOrderView;

	}

}
