/*
 * Shows promotions as ViewPager pages, one banner image per promotion, loaded by URL through the
 * shared Universal Image Loader. setData swaps the list, and getCount and instantiateItem read it.
 * A tap on a page stores that page's promotion in AppManager.currentPromotion before opening
 * PromotionActivity.
 */
package com.rallevo.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rallevo.config.Config;
import com.rallevo.entry.Promotion;
import com.rallevo.manager.AppManager;
import com.rallevo.pengpeng.PromotionActivity;
import com.rallevo.pengpeng.R;
import com.rallevo.util.AsynImageUtil;
import com.rallevo.util.DensityUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class AdAdapter extends PagerAdapter {
	private Context appContext;
	LayoutInflater inflater;
	/**
	 * May be null until setData runs; getCount then reports zero pages, so instantiateItem is
	 * never asked for one.
	 */
	private List<Promotion> mPromotions;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	public AdAdapter(Context context) {
		appContext = context;
		inflater = LayoutInflater.from(context);

	}

	/**
	 * Only replaces the list; the pager redraws once the caller calls notifyDataSetChanged.
	 */
	public void setData(List<Promotion> promotions) {
		this.mPromotions = promotions;
	}

	public int getCount() {

		return mPromotions == null ? 0 : mPromotions.size();
	}

	public boolean isViewFromObject(View view, Object object) {

		return view == object;
	}

	public void destroyItem(View container, int position, Object object) {
		((ViewGroup) container).removeView((View) object);
	}

	// New data rebuilds every page, so a changed city never shows the pages built before.
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	public View instantiateItem(ViewGroup container, final int position) {
		View view = inflater.inflate(R.layout.adapter_ads, null);
		Log.d("TAG", "instantiateItem " + position);
		container.addView(view);
		DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
		int width = dm.widthPixels;

		ImageView iv = (ImageView) view.findViewById(R.id.ad_img);
		// The size suffix is the screen width in pixels, an underscore, then DensityUtil.dip2px of
		// 230; a 1080-pixel screen and a returned 690 give "1080_690".
		String imageSize = new StringBuilder().append(width).append("_")
				.append(DensityUtil.dip2px(appContext, 230)).toString();
		final Promotion promotion = mPromotions.get(position);
		// Without an image name no load is started for this page.
		if (promotion.getImage() != null) {
			// The URL is Config.URL_GetImage, the image name, an underscore and the size suffix.
			String uriString = new StringBuilder().append(Config.URL_GetImage)
					.append(promotion.getImage()).append("_").append(imageSize)
					.toString();
			Log.v("TAG", "uriString:" + uriString);
			imageLoader.displayImage(uriString, iv,
					AsynImageUtil.optionNoneRoude, null);
		}
		iv.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				AppManager.currentPromotion=promotion;
				Intent intent = new Intent(appContext, PromotionActivity.class);
                ((Activity) appContext).startActivity(intent);				
			}
		});
		return view;
	}

}
