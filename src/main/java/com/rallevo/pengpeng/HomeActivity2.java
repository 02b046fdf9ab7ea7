/*
 * Runs the home screen: it starts the push, share and location services, then shows the current
 * city, an ad pager with a radio-button page indicator, and a ticker that rotates "flower" items
 * between two TextViews. The city comes from AppManager.currentCity, from a saved name matched
 * against the province list in loadData, from CityPickActivity's result, or from a location fix.
 * Once a city is set, notifyCityChange fetches promotions, flowers and food types on
 * AsyncExecuter, and each fetch posts its view updates to mHandler. State is shared through
 * AppManager's static fields. The ticker is a chain of delayed MSG_REFRESH_FLOWER messages that
 * onPause and onStop cancel and onResume restarts.
 */
package com.rallevo.pengpeng;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

import com.aliyun.map.location.AliLocation;
import com.aliyun.map.location.IAliLocationListener;
import com.rallevo.adapter.AdAdapter;
import com.rallevo.config.Config;
import com.rallevo.entry.City;
import com.rallevo.entry.Flower;
import com.rallevo.entry.FoodType;
import com.rallevo.entry.Promotion;
import com.rallevo.entry.Provice;
import com.rallevo.entry.ResponseBean;
import com.rallevo.manager.AppManager;
import com.rallevo.util.AsyncExecuter;
import com.rallevo.util.LogicManager;
import com.rallevo.view.ToastUtil;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to both the page indicator group and the ad pager so that each one can move the other.
 */
public class HomeActivity2 extends BaseActivity implements RadioGroup.OnCheckedChangeListener,ViewPager.OnPageChangeListener {
	/**
	 * Request code for every CityPickActivity launch, matched in onActivityResult.
	 */
	public static final int RES_CODE_FROM_HOME = 2;
	
	public static final int RES_CODE_FROM_RESURANT = 3;
	public HomeActivity2() {
		super();
	}

	public static final int RES_CODE_LOGIN_SUCCESS = -1;
	public static final int RES_CODE_LOGIN_FAIL = 3;
	public static final int MSG_REFRESH_FLOWER = 4;
	/**
	 * Milliseconds between ticker steps, and also the wait before the first step after onResume or
	 * a flower load.
	 */
	public static final int DELAY = 2000;
	/**
	 * Result code CityPickActivity must return for its city to be adopted; any other result only
	 * refreshes the label.
	 */
	public static final int REQ_CODE_OK = 1;
	public static final int REQ_CODE_MINE = 1;
	private TextView cityTextView;
	
	private ViewPager mAdsViewPager;
	private AdAdapter mAdAdapter;
	private RadioGroup mPagerGroup;
	private TextView mFlowTextView,mFlowTextViewTwo;
	/**
	 * In onCreate this may become the very list object held in AppManager.mFlowers, so
	 * loadFlower's clear and addAll also change that shared list.
	 */
	private List<Flower> mFlowers;
	/**
	 * Position in mFlowers of the item the ticker currently shows; each flower load resets it to
	 * 0.
	 */
	private int index;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home2);
		Config.getInstance();
		// Push setup failures are swallowed so that the rest of onCreate still runs.
		try {
			
			JPushInterface.setDebugMode(false);
			// 设置开启日志,发布时请关闭日志
			JPushInterface.init(this);
			// 初始化 JPush
		} catch (Exception e) {
		}
		ShareSDK.initSDK(this);
		LogicManager.getInstance().initLocation(getApplicationContext());
		AppManager.appContext= getApplicationContext();

		// The animations must exist before findView runs, because findView attaches
		// outAnimationListener to outAnimation.
		outAnimation = AnimationUtils.loadAnimation(this, R.anim.umeng_xp_slide_out_from_top);
		outAnimation.setDuration(400);
		inAnimation = AnimationUtils.loadAnimation(this, R.anim.umeng_xp_slide_in_from_bottom);
		inAnimation.setDuration(400);
		UmengUpdateAgent.update(HomeActivity2.this);

		AppManager.homeActivity2 = this;

		findView();
		setRightButton(R.drawable.icon_code);
		showCity();
		mAdAdapter = new AdAdapter(this);
		mAdsViewPager.setAdapter(mAdAdapter);
		// A cached flower list starts the ticker at once; otherwise an empty list waits for
		// loadFlower.
		if (AppManager.mFlowers != null) {
			mFlowers = AppManager.mFlowers;
			mHandler.sendEmptyMessage(MSG_REFRESH_FLOWER);
		}else {
			mFlowers = new ArrayList<Flower>();
		}
		// Cached promotions show at once; loadPromotion below replaces them when its fetch
		// returns.
		if (AppManager.promotions!=null) {
			setPageIndex(AppManager.promotions.size());
			mAdsViewPager.setAdapter(mAdAdapter);
			mAdAdapter.setData(AppManager.promotions);
			mAdAdapter.notifyDataSetChanged();
		}
		
		if (AppManager.currentCity == null) {
			loadData();
		}else {
			cityTextView.setText(AppManager.currentCity.getName());
		}
		// loadData resolves the city only in a later post, so currentCity is still null here
		// whenever loadData was just called; the picker opens straight away only if no city name
		// is saved.
		if (AppManager.currentCity!=null) {
			// With false, flowers and food types are reloaded only if AppManager holds none.
			notifyCityChange(false);
		}else {
			SharedPreferences preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
			String string = preferences.getString("city", null);
			if(string==null){
				Intent intent = new Intent(this, CityPickActivity.class);
				startActivityForResult(intent, RES_CODE_FROM_HOME);
			}
		}
		
		// Promotions are fetched on every create, because notifyCityChange(false) skips them.
		loadPromotion();

	}


	@Override
	protected void findView() {
		super.findView();
		mAdsViewPager = (ViewPager) findViewById(R.id.ads_pager);
		mAdsViewPager.setOnPageChangeListener(this);
		mFlowTextView = (TextView) findViewById(R.id.flow_item);
		mFlowTextViewTwo = (TextView) findViewById(R.id.flow_item_two);
		mFlowTextViewTwo.setOnClickListener(this);
		mFlowTextView.setOnClickListener(this);
		cityTextView = (TextView) findViewById(R.id.btn_left);
		findViewById(R.id.group_item_person).setOnClickListener(this);
		findViewById(R.id.group_item_nearby).setOnClickListener(this);
		findViewById(R.id.group_item_discount).setOnClickListener(this);
		findViewById(R.id.group_item_order).setOnClickListener(this);
		// Checking the first button sets the indicator to page 0, and through onCheckedChanged the
		// pager too.
		mPagerGroup = (RadioGroup) findViewById(R.id.page_index);
		mPagerGroup.setOnCheckedChangeListener(this);
		((RadioButton) mPagerGroup.getChildAt(0)).setChecked(true);
		outAnimation.setAnimationListener(outAnimationListener);
	}

	@Override
	protected void onStop() {
		// Stops location updates and drops any pending ticker step while the screen is hidden.
		LogicManager.getInstance().stopLocation();
		super.onStop();
		mHandler.removeMessages(MSG_REFRESH_FLOWER);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ShareSDK.stopSDK(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RES_CODE_FROM_HOME:
			
			// REQ_CODE_OK is taken to mean the picker has set AppManager.currentCity, which is
			// used here without a null check; the name is saved, getRegion runs, and then all city
			// data is refetched.
			if (resultCode==REQ_CODE_OK) {
				String city = AppManager.currentCity.getName();
				LogicManager.getInstance().saveCity(city);
				getRegion();
				notifyCityChange(true);
			}else {
				
				if (AppManager.currentCity!=null) {
					cityTextView.setText(AppManager.currentCity.getName());
				}
			}
			
			break;
		}
		
	}

	@Override
	public void onClick(View v) {
		// While no city is set, clicks that need one are stopped with a toast; btn_left is not in
		// this list, so the picker stays reachable.
		if (AppManager.currentCity==null&&(v.getId()==R.id.group_item_nearby||v.getId()==R.id.group_item_discount
				||v.getId()==R.id.group_item_order||v.getId()==R.id.nav_edittext||v.getId()==R.id.flow_item_two||v.getId()==R.id.flow_item)) {
			ToastUtil.showToast("请先选择城市", this,700);
			// switchFlag keeps at most one location request outstanding: it is cleared here and
			// set again only when the listener gets a null fix, so a later click can retry.
			if (switchFlag) {
				switchFlag = false;
				AsyncExecuter.getInstance().execute(new Runnable() {

					@Override
					public void run() {
						LogicManager.getInstance().getOneLocation(listener);
					}
				});
			}
			
		}else {
		switch (v.getId()) {
		case R.id.btn_left:
			Intent intent = new Intent(this, CityPickActivity.class);
			startActivityForResult(intent, RES_CODE_FROM_HOME);
			break;
		case R.id.flow_item_two:
		case R.id.flow_item:	
		
			AppManager.mFlowers = mFlowers;
			Intent intent2 = new Intent(this, FlowerActivity.class);
			startActivity(intent2);
			break;
		case R.id.group_item_discount:
			Intent intent3 = new Intent(this, PromotionActivity.class);
			startActivity(intent3);
			break;
		case R.id.group_item_person:
			// The login flag in the "user" preferences chooses between the account screen and a
			// login screen that is told to continue to the account.
			SharedPreferences preferences = AppManager.appContext.getSharedPreferences("user",Context.MODE_PRIVATE);
			Boolean loginBoolean = preferences.getBoolean("login", false);
			if (loginBoolean) {
				Intent accountIntent = new Intent(this, AccountActivity.class);
				startActivity(accountIntent);
			}else {
				Intent loginActivity = new Intent(this,LoginActivity.class);
				loginActivity.putExtra("next", AppManager.NEXT_ACCOUNT);
				startActivity(loginActivity);
			}
			
			break;
		case R.id.group_item_nearby:
			Intent intent4 = new Intent(this, ResuarantActivity.class);
			intent4.putExtra("type", ResuarantActivity.TYPE_NEAR);
			startActivity(intent4);
			break;
		case R.id.group_item_order:
			Intent intent5 = new Intent(this, ResuarantActivity.class);
			intent5.putExtra("type", ResuarantActivity.TYPE_ORDER);
			startActivity(intent5);
			break;
		case R.id.img_btn_right:
			LogicManager.getInstance().startScan(this, 1000);
			break;

		default:
			break;
		}
		// This is reached only from the else branch, so clicks blocked above never reach the base
		// class handler.
		super.onClick(v);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (AppManager.currentCity!=null) {
			cityTextView.setText(AppManager.currentCity.getName());
		}
		// Restarts the ticker chain that onPause cancelled; processMessage drops duplicates if
		// loadFlower also queued a step.
		mHandler.sendEmptyMessageDelayed(MSG_REFRESH_FLOWER, DELAY);
	}

	private void loadData(){
		
		AsyncExecuter.getInstance().execute(new Runnable() {
			
			@Override
			public void run() {
				// The DianPing province is appended to the category list, and a new list is
				// created if that one is null; AppManager.provices ends up null only when both
				// calls return null.
				List<Provice> provices = LogicManager.getInstance().GetCategoryList();
				
				Provice dianpingProvice = LogicManager.getInstance().GetDianPingCity();
				if(dianpingProvice!=null){
					if(provices==null){
						provices = new ArrayList<Provice>();
					}
					provices.add(dianpingProvice);
				}
				AppManager.provices = provices;
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						// On mHandler, a saved non-empty city name is matched against the fresh
						// list.
						SharedPreferences preferences = getSharedPreferences("user",Context.MODE_PRIVATE);
						String string = preferences.getString("city", null);
						if (string!=null&&string.length()>0) {
							selectedCity(string);
						}
						
					}
				});
			}
		});
	}
	
	/**
	 * Locks both the instance and the class object. Cities match by exact name, and break ends
	 * only the inner loop, so a same-named city in a later province overwrites an earlier match
	 * and the last one wins.
	 */
	private synchronized void selectedCity(String cityString) {
		synchronized (HomeActivity2.class) {
		List<Provice> provices = AppManager.provices;
		if (cityString!=null&&provices!=null) {
			
			for(Provice provice:provices){
				
				List<City> citys =provice.getChildren();
				
				for(City city:citys){
					
					Log.v("TAG", city.getName());
					if (cityString.equals(city.getName())) {
						AppManager.currentCity = city;
						break;
					}
				}
			}
			if (AppManager.currentCity!=null) {
				LogicManager.getInstance().saveCity(cityString);
				getRegion();
				notifyCityChange(true);
			}
		}
		}
	}
	
	
	
	private void loadPromotion(){
		
		AsyncExecuter.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				final ResponseBean<Promotion> bean = LogicManager.getInstance().getPortalActivityList();
				// A null bean clears the ads and hides every indicator button, while a bean with
				// null data clears the ads but leaves the indicator as it was; the results are not
				// stored in AppManager.promotions.
				if (bean!=null) {
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							mAdAdapter.setData(bean.getData());
							mAdAdapter.notifyDataSetChanged();
							if (bean.getData()!=null) {
								setPageIndex(bean.getData().size());
							}
							
						}
					});
				}else{
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							mAdAdapter.setData(null);
							mAdAdapter.notifyDataSetChanged();
							setPageIndex(0);
						}
					});
				}
				
			}
		});
	}
	
	/**
	 * Shows the first size buttons and hides the rest. The second loop starts at getChildCount(),
	 * one past the last child, where getChildAt returns null, hence the check. Example: with 5
	 * buttons, size 3 hides indices 4 and 3, size 0 hides all of them, and size 5 hides none.
	 */
	private void setPageIndex(int size){
		for (int i = 0; i < mPagerGroup.getChildCount(); i++) {
			View view = mPagerGroup.getChildAt(i);
			if (view!=null) {
				view.setVisibility(View.VISIBLE);
			}
			
		}
		for (int i = mPagerGroup.getChildCount(); i >=size; i--) {
			View view = mPagerGroup.getChildAt(i);
			if (view!=null) {
				view.setVisibility(View.GONE);
			}
		}
		
	}
	
	private void loadType(){
		
		AsyncExecuter.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// Expects currentCity to be non-null. DianPing types are appended to page 1 of the
				// server types; without server data the DianPing list is used alone, and
				// AppManager.foodTypes is written from this background thread.
				City city = AppManager.currentCity;
				ResponseBean<FoodType> typeBean = LogicManager.getInstance().GetTypeList(city.getName(), 1);
				List<FoodType> foodTypeDianping = LogicManager.getInstance().GetDianPingFoodType(city.getName());
				if (typeBean!=null && typeBean.getData()!=null) {
					
					AppManager.foodTypes = typeBean.getData();
					AppManager.foodTypes.addAll(foodTypeDianping);
				}else {
					AppManager.foodTypes = foodTypeDianping;
				}
			}
		});
	}
	private void loadFlower(){
		
		AsyncExecuter.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				City city = AppManager.currentCity;
				// A failed fetch leaves the ticker untouched; results are applied on mHandler so
				// that mFlowers and the views change on one thread.
				final ResponseBean<Flower> flowerBean = LogicManager.getInstance().GetFlowList(city.getName(),1);
				if (flowerBean!=null && flowerBean.getData()!=null) {
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							mFlowers.clear();
							mFlowers.addAll(flowerBean.getData());
							// The line that shows takes the text, and the rotation goes on from the first item.
							TextView textView = mFlowTextView.getVisibility()==View.VISIBLE?mFlowTextView:mFlowTextViewTwo;
							index = 0;
							// An empty result shows a placeholder and schedules no step, so the
							// next step, queued by onResume, calls loadFlower again.
							if (mFlowers.isEmpty()) {
								textView.setText("无信息");
								
							}else {
								// Item 0 is written here, so the first timed step shows item 1;
								// with 3 items the order runs 0, 1, 2, 0.
								mHandler.sendEmptyMessageDelayed(MSG_REFRESH_FLOWER, DELAY);
								textView.setText(mFlowers.get(0).getContent());
							}
						}
					});
				}
			}
		});
	}
	
	/**
	 * flipit sets these and outAnimationListener reads them, so the listener always sees the pair
	 * from the latest flip.
	 */
	TextView inTextView,outTextView;
	Animation outAnimation,inAnimation;
	@Override
	protected void processMessage(Message msg) {
		switch (msg.what) {
		case MSG_REFRESH_FLOWER:
			// Removing pending copies first keeps a single step chain even when onResume and
			// loadFlower both queued a step.
			mHandler.removeMessages(MSG_REFRESH_FLOWER);
			// With no items, a step only retries the load when a city is known, and it does not
			// reschedule itself.
			if (mFlowers.isEmpty()) {
				if (AppManager.currentCity!=null) {
					loadFlower();
				}
			}else {
				// Wraps around: with 3 items, index 2 becomes 3 and then 0.
				index++;
				if (index >= mFlowers.size()) {
					index = 0;
				}
				Flower flower = mFlowers.get(index);
				// The next item goes into the hidden TextView, which flipit then slides in.
				TextView textView = mFlowTextView.getVisibility()==View.VISIBLE?mFlowTextViewTwo:mFlowTextView;
				textView.setText(flower.getContent());
				
				Drawable drawable = getFlowDrawable(flower.getType());
				// Types outside 1 to 5 give no drawable, so the TextView keeps whatever icon it
				// had before.
				if(drawable!=null){
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				textView.setCompoundDrawables(drawable, null, null, null);
				}
				flipit();
				mHandler.sendEmptyMessageDelayed(MSG_REFRESH_FLOWER, DELAY);
			}
			break;

		default:
			break;
		}
	}
	private void flipit() {
		
		// Clearing both views first stops an unfinished flip from interfering with this one.
		mFlowTextViewTwo.clearAnimation();
		mFlowTextView.clearAnimation();
		
		// The roles depend only on mFlowTextView's visibility; the end listener hides the leaving
		// view, so the two views swap roles at every step.
		outTextView = mFlowTextView.getVisibility()==View.VISIBLE?mFlowTextView:mFlowTextViewTwo;
		
		inTextView = mFlowTextView.getVisibility()==View.VISIBLE?mFlowTextViewTwo:mFlowTextView;
		
		outTextView.startAnimation(outAnimation);
		inTextView.startAnimation(inAnimation);
	}
	
	/**
	 * Types 3 and 4 share one icon. This needs AppManager.appContext, which onCreate sets.
	 */
	public static Drawable getFlowDrawable(int type) {
		Drawable drawable = null;
		switch (type) {
		case 1:
			drawable = AppManager.appContext.getResources().getDrawable(R.drawable.icon_new_food);
			break;
		case 2:
			drawable = AppManager.appContext.getResources().getDrawable(R.drawable.icon_recommend);
			break;
		case 3:
			drawable = AppManager.appContext.getResources().getDrawable(R.drawable.icon_user);
			break;
		case 4:
			drawable = AppManager.appContext.getResources().getDrawable(R.drawable.icon_user);
			break;
		case 5:
			drawable = AppManager.appContext.getResources().getDrawable(R.drawable.icon_new_open);
			break;

		default:
			break;
		}
		return drawable;
	}
	@Override
	protected void onPause() {
		
		super.onPause();
		mHandler.removeMessages(MSG_REFRESH_FLOWER);	
	}
	
	/**
	 * Requires a current city. With true, promotions, flowers and types are all refetched; with
	 * false, flowers and types are fetched only when AppManager's copies are null or empty, and
	 * promotions are never fetched.
	 */
	public void notifyCityChange(boolean pushData){
		
		cityTextView.setText(AppManager.currentCity.getName());
		if (pushData) {
			loadPromotion();
		}else {
			if (AppManager.promotions==null||AppManager.promotions.isEmpty()) {
				
			}
		}
		if (pushData) {
			loadFlower();
		}else {
			if (AppManager.mFlowers==null||AppManager.mFlowers.isEmpty()) {
				loadFlower();
			}
		}
		if (pushData) {
			loadType();
		}else {
			if (AppManager.foodTypes==null||AppManager.foodTypes.isEmpty()) {
				loadType();
				
			}
		}
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The local index, which shadows the ticker field, is the checked button's child position,
		// and the pager moves to that page.
		View child = mPagerGroup.findViewById(checkedId);
		int index = mPagerGroup.indexOfChild(child);
		mAdsViewPager.setCurrentItem(index);
	}
	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
		
	}
	@Override
	public void onPageSelected(int arg0) {
		// Keeps the indicator in step with swipes; pages beyond the button count are ignored.
		RadioButton child = (RadioButton) mPagerGroup.getChildAt(arg0);
		if (child!=null) {
			child.setChecked(true);
		}
	}
	
	/**
	 * A non-null fix stops further retries and resolves its city string against the province list
	 * on mHandler; a null fix sets switchFlag again for the next blocked click.
	 */
	IAliLocationListener listener = new IAliLocationListener() {
		
		@Override
		public void onReceive(final AliLocation location) {
			if (location!=null) {
				switchFlag = false;
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (location!=null) {
							
							String info = location.getCityInfo();
							if (info!=null&&info.length()>0) {
								selectedCity(location.getCityInfo());
							}
							
						}
					}
				});
				
			}else {
				switchFlag = true;
			}
			
		}
	};
	/**
	 * True while onClick may start a location request.
	 */
	boolean switchFlag = true;
	Animation.AnimationListener outAnimationListener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
			// Both views stay visible while they slide; at the end the leaving one is hidden so
			// that the next step sees the swapped roles.
			outTextView.setVisibility(View.VISIBLE);
			inTextView.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			outTextView.setVisibility(View.INVISIBLE);
			inTextView.setVisibility(View.VISIBLE);
		}
	}; 
}
