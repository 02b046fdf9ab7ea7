/*
 * Shows one promotion taken from AppManager.currentPromotion: its title, content, date range, a
 * banner image sized to the screen, and one tappable row per branch. With no intent extras,
 * setPromotion runs at once. When the extra "type" is 1, a loading indicator shows and loadData
 * posts setPromotion to mHandler from the executor thread. Any other type value leaves the views
 * unfilled. Tapping a branch row stores that BranchInfo in AppManager.currentBranchInfo and opens
 * BranchItemActivity.
 */
package com.rallevo.pengpeng;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallevo.config.Config;
import com.rallevo.entry.BranchInfo;
import com.rallevo.entry.Promotion;
import com.rallevo.manager.AppManager;
import com.rallevo.util.AsynImageUtil;
import com.rallevo.util.AsyncExecuter;
import com.rallevo.util.DensityUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PromotionDetail extends BaseActivity {

	LinearLayout mListView;

	Promotion mPromotion;

	ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promotion_detail);
		// Must be read before setPromotion, which dereferences mPromotion throughout.
		mPromotion = AppManager.currentPromotion;
		findView();
		if (getIntent().getExtras() != null) {
			// getInt yields 0 when the extras exist but hold no "type" key, so that case fills no
			// views.
			int type = getIntent().getExtras().getInt("type");
			if (type==1) {
				showLoading(getString(R.string.tip_loading), true);
				loadData();
			}
		}else {
			setPromotion();
		}
		setNavTitle("优惠详情");
	}

	void loadData() {
		AsyncExecuter.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				hiddenLoading();
				// setPromotion changes views, so it runs through mHandler rather than on the
				// executor thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						setPromotion();
					}
				});
			}
		});
	}

	@Override
	protected void findView() {
		super.findView();
		mListView = ((LinearLayout) findViewById(R.id.resurant_list));
	}

	private void setPromotion() {
		TextView tv = (TextView) findViewById(R.id.promotion_title);
		tv.setText(mPromotion.getTitle());
		TextView content = (TextView) findViewById(R.id.promotion_content);
		content.setText(mPromotion.getContent());
		TextView time = (TextView) findViewById(R.id.promotion_time);
		// Both patterns differ only in separator, so the dates are parsed from dash-separated text
		// and shown dot-separated, joined by a dash.
		SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-mm-dd",Locale.CHINESE);
		SimpleDateFormat mSimpleDateFormat1 = new SimpleDateFormat("yyyy.mm.dd",Locale.CHINESE);
		if (mPromotion.getStartTime()!=null&&mPromotion.getEndTime()!=null) {
			try {
				Date startDate = mSimpleDateFormat.parse(mPromotion.getStartTime());
				String startTime = mSimpleDateFormat1.format(startDate);
				Date endDate = mSimpleDateFormat.parse(mPromotion.getEndTime());
				String endTime = mSimpleDateFormat1.format(endDate);
				time.setText(startTime + "-" + endTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}else {
			// If either end of the range is missing, the whole time group is hidden.
			findViewById(R.id.time_group).setVisibility(View.GONE);
		}
		imageView = (ImageView) findViewById(R.id.promotion_img);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		// The banner is 36% of the screen height, truncated: on a 1920 px tall screen, 1920 * 0.36
		// = 691.2 gives 691.
		int height = (int) (metrics.heightPixels*0.36);
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		params.height = height;
		imageView.setLayoutParams(params);
		// The requested size is "width_height", with width reduced by dip2px(36). For example, a
		// 1080 px wide screen where dip2px returns 108 and a height of 691 gives "972_691".
		String customSize = (width-DensityUtil.dip2px(PromotionDetail.this, 36))+"_"+
		height;
		if (mPromotion.getImage()!=null&&mPromotion.getImage().length()>0) {
			// The server URL is the base, the image name, an underscore, then the size string
			// built above.
			String url = Config.URL_GetImage + mPromotion.getImage()+"_"+customSize;
			Log.v("TAG", url);
			ImageLoader.getInstance().displayImage(url, imageView, AsynImageUtil.optionNoneRoude, null);
		}else {
			// A null or empty image name falls back to the bundled placeholder.
			imageView.setImageResource(R.drawable.img_load);
		}
		if (mPromotion.getBranchList()!=null&&!mPromotion.getBranchList().isEmpty()) {
			LayoutInflater inflater = LayoutInflater.from(this);
			for (BranchInfo info : mPromotion.getBranchList()) {
				// Rows are added in branch-list order, so a row's child index equals its branch's
				// list index, which mClickListener depends on.
				final View itemView = inflater.inflate(R.layout.adapter_promotion_res_item, null);
				TextView nameText = (TextView) itemView.findViewById(R.id.branch_name);
				nameText.setText(info.getName());
				itemView.setOnClickListener(mClickListener);
				mListView.addView(itemView);
			}
		}
		else {
			// With no branches, both the section label and the container are hidden.
			findViewById(R.id.label_resura_list).setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
		}
	}
	View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
				// Maps the tapped row back to its BranchInfo by its position among mListView's
				// children.
				int index = mListView.indexOfChild(v);
				BranchInfo info = mPromotion.getBranchList().get(index);
				// Copies the branch id into id before the static handoff to BranchItemActivity.
				info.setId(info.getBranchId());
				AppManager.currentBranchInfo = info;
				startActivity(new Intent(PromotionDetail.this,BranchItemActivity.class));
		}
	};
	
}
