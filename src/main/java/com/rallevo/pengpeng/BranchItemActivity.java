/*
 * Shows the detail screen for the restaurant branch held in AppManager.currentBranchInfo. onCreate
 * draws that object at once when it is marked as DianPing data. Otherwise it fetches a fresh copy
 * by id on AsyncExecuter and draws it on the handler through setBranchInfo and then setPromotion.
 * setBranchInfo hides each row whose value is missing and enables the dinner and book buttons from
 * the branch flags. onClick routes the buttons, the phone row, the retry text and each inflated
 * promotion row, and writes the shown branch or chosen promotion to AppManager before starting the
 * next screen.
 */
package com.rallevo.pengpeng;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallevo.config.Config;
import com.rallevo.entry.BranchInfo;
import com.rallevo.entry.Promotion;
import com.rallevo.entry.ResponseBean;
import com.rallevo.manager.AppManager;
import com.rallevo.util.AsynImageUtil;
import com.rallevo.util.AsyncExecuter;
import com.rallevo.util.DensityUtil;
import com.rallevo.util.LogicManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class BranchItemActivity extends BaseActivity implements View.OnClickListener {

	private BranchInfo mBranchInfo;
	/**
	 * Assigned only in setBranchInfo. The phone-row click and both dial paths of the book button
	 * read its text to build the tel: URI, so they rely on setBranchInfo having run first.
	 */
	TextView telTextView = null;
	/**
	 * Assigned in setBranchInfo, which is why onCreate calls setBranchInfo before making this view
	 * visible.
	 */
	TextView dianping_item = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This comes from shared static state, so it must be set before the screen starts. It is
		// dereferenced below with no null check.
		mBranchInfo = AppManager.currentBranchInfo;
		setContentView(R.layout.activity_item_branch);
		findView();
		// DianPing data is drawn as it is, and no request is sent, so no promotions are shown on
		// that path. For any other branch only its id is used, to fetch the full record.
		if (mBranchInfo.getDianPingData()) {
			setBranchInfo();
			dianping_item.setVisibility(View.VISIBLE);
		} else {
			loadBranchInfo();
		}
		setNavTitle("餐厅详情");
	}

	private void setLogo(BranchInfo branchInfo) {
		// Width and height in pixels joined by an underscore. For example, if dip2px returns 158
		// for 79 dp, size is "158_158".
		String size = DensityUtil.dip2px(this, 79) + "_"
				+ DensityUtil.dip2px(this, 79);
		ImageView logo = (ImageView) findViewById(R.id.branch_item_image);
		if (branchInfo.getAvatar() != null && branchInfo.getAvatar().length() > 0) {
			String url;
			// DianPing avatars are used directly as the URL. Other avatars are keys that are
			// appended to Config.URL_GetImage with the size. For example, key abc and size 158_158
			// give URL_GetImage + "abc_158_158".
			if(mBranchInfo.getDianPingData()){
				url = branchInfo.getAvatar();
			}else{
				url = Config.URL_GetImage + branchInfo.getAvatar()
						+ "_" + size;
			}
			Log.d("TAG", url);
			ImageLoader.getInstance().displayImage(url,logo,AsynImageUtil.options,AsynImageUtil.animateFirstListener);
		} else {
			logo.setImageResource(R.drawable.img_load_round);
		}
	}

	/**
	 * Registers this activity for the four fixed views. Promotion rows get the same listener when
	 * setPromotion inflates them, and onClick tells them apart by view id.
	 */
	protected void findView() {
		super.findView();
		findViewById(R.id.btn_dinner).setOnClickListener(this);
		findViewById(R.id.btn_book).setOnClickListener(this);
		findViewById(R.id.tel_group).setOnClickListener(this);
		findViewById(R.id.load_text).setOnClickListener(this);
	}

	TextView recommentTextView = null;

	/**
	 * Sets each row from mBranchInfo. A null or empty value hides its row, and a filled one shows
	 * its row and the section that contains it. It only sets text, visibility and enabled state,
	 * so the reload path can call it again with the fetched copy.
	 */
	private void setBranchInfo() {
		setLogo(mBranchInfo);
		recommentTextView = ((TextView) findViewById(R.id.comment_detail));
		TextView addressTextView = ((TextView) findViewById(R.id.branch_address));
		TextView durationTextView = ((TextView) findViewById(R.id.branch_duration));
		TextView branch_item_name = ((TextView) findViewById(R.id.branch_item_name));
		TextView priceTextView = ((TextView) findViewById(R.id.branch_item_price));
		telTextView = (TextView) findViewById(R.id.branch_tel);
		 dianping_item = (TextView) findViewById(R.id.dianping_item);
		
		// bottom_group is shown here, but only setPromotion hides it, and only when both the
		// recommendation and the promotion sections are empty.
		if (mBranchInfo != null && mBranchInfo.getHotDishes() != null && !mBranchInfo.getHotDishes().equals("") && mBranchInfo.getHotDishes().length() != 0) {
			findViewById(R.id.bottom_group).setVisibility(View.VISIBLE);
			findViewById(R.id.recommonet_layout).setVisibility(View.VISIBLE);
			
			recommentTextView.setText(mBranchInfo.getHotDishes());
		} else {
			findViewById(R.id.recommonet_layout).setVisibility(View.GONE);
		}
		if (mBranchInfo.getAddress() == null || mBranchInfo.getAddress().equals("") || mBranchInfo.getAddress().length() == 0) {
			findViewById(R.id.address_group).setVisibility(View.GONE);
		} else {
			findViewById(R.id.address_group).setVisibility(View.VISIBLE);
			findViewById(R.id.info_group).setVisibility(View.VISIBLE);
			addressTextView.setText(mBranchInfo.getAddress());
		}

		// The hours line and the phone row share the tel_top_line divider. When the phone is
		// missing, the divider is hidden only if the hours line is also gone.
		if (mBranchInfo.getBusinessHours() == null || mBranchInfo.getBusinessHours().equals("") || mBranchInfo.getBusinessHours().length() == 0) {
			durationTextView.setVisibility(View.GONE);
			findViewById(R.id.tel_bottom_line).setVisibility(View.GONE);
		} else {
			durationTextView.setVisibility(View.VISIBLE);
			findViewById(R.id.info_group).setVisibility(View.VISIBLE);
			findViewById(R.id.tel_top_line).setVisibility(View.VISIBLE);
			durationTextView.setText(mBranchInfo.getBusinessHours());
		}

		TextView foodTypeTextView = (TextView) findViewById(R.id.branch_food_type);
		foodTypeTextView.setText(mBranchInfo.getType());

		branch_item_name.setVisibility(View.VISIBLE);
		branch_item_name.setText(mBranchInfo.getName());
		if (mBranchInfo.getTel() != null && !mBranchInfo.getTel().equals("") && mBranchInfo.getTel().length() != 0) {
			findViewById(R.id.tel_top_line).setVisibility(View.VISIBLE);
			findViewById(R.id.tel_group).setVisibility(View.VISIBLE);
			telTextView.setVisibility(View.VISIBLE);
			telTextView.setText(mBranchInfo.getTel());
		} else {
			findViewById(R.id.tel_group).setVisibility(View.GONE);
			if (durationTextView.getVisibility() == View.GONE) {
				findViewById(R.id.tel_top_line).setVisibility(View.GONE);
			}
		}
		// A zero or negative average spend hides the price. The label becomes INVISIBLE rather
		// than GONE, so it still keeps its space in the layout.
		if (mBranchInfo.getAverageConsumption() <= 0) {
			priceTextView.setVisibility(View.GONE);
			findViewById(R.id.branch_item_price_label).setVisibility(View.INVISIBLE);
		} else {
		    findViewById(R.id.branch_item_price_label).setVisibility(View.VISIBLE);
			priceTextView.setVisibility(View.VISIBLE);
			priceTextView.setText(mBranchInfo.getAverageConsumption() + "");
		}
		if (!mBranchInfo.canMBill) {
			findViewById(R.id.btn_dinner).setEnabled(false);
		} else {
			findViewById(R.id.btn_dinner).setEnabled(true);
		}

		// Booking stays enabled if the branch accepts bookings or has a phone number, because
		// onClick falls back to dialling. For example, canBook false with an empty tel disables
		// the button, while canBook false with a tel enables it.
		if (!mBranchInfo.canBook && ((mBranchInfo.getTel() == null || mBranchInfo.getTel().length()==0))) {
			findViewById(R.id.btn_book).setEnabled(false);
		} else {
			findViewById(R.id.btn_book).setEnabled(true);
		}
	}

	/**
	 * Shows the loading text, fetches the branch by the current id off the main thread, then posts
	 * the UI update to mHandler.
	 */
	void loadBranchInfo() {
		showLoading(getString(R.string.tip_loading), true);
		AsyncExecuter.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// mBranchInfo is replaced only when the fetch succeeds, so a failed call keeps the
				// old id and a retry asks for the same branch.
				final BranchInfo bean = LogicManager.getInstance().getBranchList(mBranchInfo.getId());
				if (bean != null) {
					mBranchInfo = bean;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// On failure the loading text changes to the network error message. A
						// click on load_text runs this method again.
						if (bean == null) {
							showLoading("网络异常", false);
						} else {
							hiddenLoading();
							// Stores the fetched copy so code that later reads
							// AppManager.currentBranchInfo sees it rather than the partial record.
							AppManager.currentBranchInfo = mBranchInfo;
							setBranchInfo();
							setPromotion(bean.getActivityList());
						}
					}
				});
			}
		});
	}

	/**
	 * Appends one promotion_item row per promotion to promotion_group. With null or empty data it
	 * hides the promotion section, and it hides bottom_group only when the recommendation layout
	 * is already GONE, so setBranchInfo must run before this.
	 */
	void setPromotion(ResponseBean<Promotion> bean) {
		TextView label_activity = (TextView) findViewById(R.id.label_activity);
		if (bean == null || bean.getData() == null || bean.getData().isEmpty()) {
			if(findViewById(R.id.recommonet_layout).getVisibility() == View.GONE){
				findViewById(R.id.bottom_group).setVisibility(View.GONE);
			}
			findViewById(R.id.promotion_group).setVisibility(View.GONE);
			findViewById(R.id.label_activity_line).setVisibility(View.GONE);
			label_activity.setVisibility(View.GONE);
		} else {
			findViewById(R.id.bottom_group).setVisibility(View.VISIBLE);
			findViewById(R.id.promotion_group).setVisibility(View.VISIBLE);
			findViewById(R.id.label_activity_line).setVisibility(View.VISIBLE);
			label_activity.setVisibility(View.VISIBLE);
			List<Promotion> promotions = bean.getData();
			if (promotions.isEmpty()) {
				findViewById(R.id.promotion_group).setVisibility(View.GONE);
			} else {
				ViewGroup row = (ViewGroup) findViewById(R.id.promotion_group);
				LayoutInflater infalter = LayoutInflater.from(this);
				for (Promotion p : promotions) {
					// Each row's root carries its Promotion as a tag, so onClick can read the
					// promotion back from the clicked view.
					View view = infalter.inflate(R.layout.promotion_item, null);
					TextView tv = (TextView) view.findViewById(R.id.branch_activity);
					tv.setText(p.getTitle());
					View itemRoot = view.findViewById(R.id.promotion_item_root);
					itemRoot.setTag(p);
					itemRoot.setOnClickListener(this);
					row.addView(view);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_dinner: {
			startActivity(new Intent(this, DinnerFoodActivity.class));
			break;
		}
		case R.id.btn_book:
			// mBranchInfo is written to AppManager before any branch is taken, so AppManager holds
			// the shown branch whichever screen opens next.
			boolean isLogin = LogicManager.getInstance().isLogin();
			AppManager.currentBranchInfo = mBranchInfo;
			// If the branch accepts bookings and a user is logged in, it dials the phone when
			// there are no book times and opens BookActivity when there are. If no user is logged
			// in, it opens the login screen. If the branch does not accept bookings, it only
			// dials, and only when a tel exists.
			if(mBranchInfo.canBook){
				if (isLogin && AppManager.currentUser != null) {
					if(mBranchInfo.getBookTimes() == null || mBranchInfo.getBookTimes().length() == 0){
						if ((mBranchInfo.getTel() != null && mBranchInfo.getTel().length() != 0)) {
							Uri uri = Uri.parse("tel:" + telTextView.getText().toString().trim());
							Intent it = new Intent(Intent.ACTION_DIAL, uri);
							startActivity(it);
						}
					}else{
						startActivity(new Intent(this, BookActivity.class));
					}
					
				} else {
					Intent intent = new Intent(this, LoginActivity.class);
					// Tags the login request with AppManager.NEXT_BOOK under the key "next".
					intent.putExtra("next", AppManager.NEXT_BOOK);
					startActivity(intent);
				}
			}else{
				if(mBranchInfo.getTel() != null && mBranchInfo.getTel().length() > 0){
					Uri uri = Uri.parse("tel:" + telTextView.getText().toString().trim());
					Intent it = new Intent(Intent.ACTION_DIAL, uri);
					startActivity(it);
				}
			}
			
			break;
		case R.id.tel_group: {
			// Dials the text shown in the phone row. setBranchInfo makes that row visible only
			// when a phone number exists.
			Uri uri = Uri.parse("tel:" + telTextView.getText().toString().trim());
			Intent it = new Intent(Intent.ACTION_DIAL, uri);
			startActivity(it);
			break;
		}
		case R.id.load_text: {
			loadBranchInfo();
			break;
		}
		case R.id.promotion_item_root: {
			// The tag set in setPromotion is handed on through AppManager.currentPromotion before
			// PromotionDetail starts.
			Promotion p = (Promotion) v.getTag();
			AppManager.currentPromotion = p;
			startActivity(new Intent(this, PromotionDetail.class));
			break;
		}
		}
	}
}
