/*
 * Shows a paged list of restaurant branches for the current city, in one of two modes read from
 * the launching intent. loadData fetches a page on a background thread, fills a short or empty
 * result with DianPing branches, and hands the rows to the inherited appendData. In the near mode,
 * the zone, food-type and sort tabs open popups whose click listeners set the region, mall, type
 * and sortBy fields. The zone and food-type choices then call filterData, which resets both pagers
 * and reloads from page one. Clicking a row stores it in AppManager.currentBranchInfo and opens
 * BranchItemActivity.
 */
package com.rallevo.pengpeng;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rallevo.adapter.BranchAdapter;
import com.rallevo.adapter.CategoryAdapter;
import com.rallevo.adapter.RegionAdapter;
import com.rallevo.config.Config;
import com.rallevo.entry.BranchInfo;
import com.rallevo.entry.City;
import com.rallevo.entry.FoodType;
import com.rallevo.entry.Mall;
import com.rallevo.entry.Region;
import com.rallevo.entry.ResponseBean;
import com.rallevo.manager.AppManager;
import com.rallevo.util.AsyncExecuter;
import com.rallevo.util.DensityUtil;
import com.rallevo.util.LogicManager;
import com.rallevo.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Branch list with two modes: TYPE_ORDER asks only for MBill branches and has no filter tabs, TYPE_NEAR
 * shows region, food type and sort tabs. When MBill returns too few rows, DianPing results are
 * appended.
 */
public class ResuarantActivity extends AbsLoadMore<BranchInfo> implements PullToRefreshBase.OnRefreshListener<ListView>,AdapterView.OnItemClickListener{

	/**
	 * Label shown once any DianPing rows have been merged into a page.
	 */
	private View dianping_view;
	private PullToRefreshListView mPullToRefreshListView;

	/**
	 * Container of the filter tabs; children 0, 1 and 2 are the zone, food-type and sort buttons,
	 * whose text the popups overwrite by index.
	 */
	private ViewGroup mTabGroup;
	private View mSelectedView;
	
	/**
	 * Created on first use and then reused for both the food-type and sort lists; its content
	 * view's tag holds the id of the tab that opened it.
	 */
	PopupWindow mCategoryWindow;
	CategoryAdapter mCategoryAdapter;
	
	
	/**
	 * Both adapters are built together when the zone popup is first shown, so they are null until
	 * then.
	 */
	RegionAdapter<Region> regionAdapter;
	RegionAdapter<Mall> mallAdapter;
	PopupWindow mZoneWindow;
	
	/**
	 * Filters passed to the server; null region or mall means no filter, and type becomes "" after
	 * the 'no limit' entry is chosen.
	 */
	String region,type,mall;
	
	/**
	 * Index of the chosen sort entry; only the non-GPS request uses it.
	 */
	int sortBy;
	
	private int mType = TYPE_ORDER;
	
	static final int TYPE_ORDER = 1;
	static final int TYPE_NEAR = 2;
	
	/**
	 * Dims the content behind an open popup; made visible on show and hidden again by each popup's
	 * dismiss listener.
	 */
	View bgShadView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resurarant);
		
		// The launching intent must carry extras, or getExtras() returns null and this line
		// throws; mType is set before findView because the adapter built there needs the mode.
		mType = getIntent().getExtras().getInt("type");
		findView();
		showEdit();
		View edit = findViewById(R.id.nav_edittext);
		// Places the search field to the right of the back button in the navigation bar.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) edit.getLayoutParams();
		params.addRule(RelativeLayout.RIGHT_OF,R.id.btn_back);
		edit.setLayoutParams(params);
		
		setRightButton(R.drawable.icon_code);
		
		// Blocking loading tip for the first page; loadData hides it or replaces it with a network
		// error.
		showLoading(getString(R.string.tip_loading), true);
		loadData();
		
	}


	@Override
	protected void findView() {
		super.findView();
		dianping_view = findViewById(R.id.dianping_view);
		mPullToRefreshListView= (PullToRefreshListView) findViewById(R.id.resuarant_list);
		mPullToRefreshListView.setOnRefreshListener(this);
		initView();
		// The adapter starts with no rows and takes mType so it can draw rows for the order or
		// near mode.
		mAdapter = new BranchAdapter(null, this,mType);
		mPullToRefreshListView.getRefreshableView().setAdapter(mAdapter);
		mPullToRefreshListView.setOnItemClickListener(this);
		mPullToRefreshListView.setScrollingWhileRefreshingEnabled(true);
		mPullToRefreshListView.setOnPullEventListener(mIndexOnPullEventListener);
		
		mTabGroup = (ViewGroup) findViewById(R.id.tab_group);
		for(int i=0; i<mTabGroup.getChildCount(); i++) {
			// Every tab routes to this activity's onClick, which switches on the tab id.
			mTabGroup.getChildAt(i).setOnClickListener(this);
		}
		
		bgShadView = findViewById(R.id.bg_shadow);
		
		// Order mode has no filters, so tabs and shadow are removed from the layout; near mode
		// keeps the shadow INVISIBLE so it can be shown under a popup.
		if(mType == TYPE_ORDER) {
			mTabGroup.setVisibility(View.GONE);
			bgShadView.setVisibility(View.GONE);
		}else {
			findViewById(R.id.bottom_line).setVisibility(View.GONE);
			bgShadView.setVisibility(View.INVISIBLE);
		}
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.d("TAG", position+" position");
		// The clicked position is reduced by one before indexing the adapter, so a click reported
		// as 1 reads item 0; a value at or past the adapter count is ignored.
		position -=1;
		if(position < mAdapter.getCount()) {
			AppManager.currentBranchInfo = mAdapter.getItem(position);
			startActivity(new Intent(this,BranchItemActivity.class));
		}
		
	}
	
	@Override
	public void loadData() {
		// Start time of the request, passed on to appendData with the result.
		final long start = System.currentTimeMillis();
		AsyncExecuter.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				City city = AppManager.currentCity;
				// Order mode asks the server for MBill branches only.
				boolean onlyMBill = mType == TYPE_ORDER ? true : false;
				if(city != null) {
					ResponseBean<BranchInfo> resp = null;
					// GPS search is used only in near mode with a known location; a latitude and
					// longitude of exactly 0.0 count as no fix and fall back to the city list,
					// which also carries sortBy.
					if(mType == TYPE_ORDER || (Config.latitude==0.0 && Config.longitude==0.0)) {
						resp = LogicManager.getInstance().getBranchList(city.getName(), region, mall, mPager.getPage(),sortBy,type,onlyMBill);
					}else {
						resp = LogicManager.getInstance().getBranchByGPSList(city.getName(), region, mall, type,Config.latitude,Config.longitude,mPager.getPage());
					}
					
					// A null response means the request failed: the loading tip turns into a
					// network error and the pull-to-refresh spinner stops, with no rows appended.
					if(resp == null) {
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								showLoading("网络异常,请检查网络", false);
								mPullToRefreshListView.onRefreshComplete();
							}
						});
						return ;
					}
					
					List<BranchInfo> dianPingList = null;
					// No MBill rows at all: the DianPing list, which may itself be null, becomes
					// the page data.
					if(resp.getData() == null) {
						
						AppManager.isLoadDianPingData = true;
						dianPingList = LogicManager.getInstance().getDianPingBranchList(city.getName(), mall, type, mDianPingPager.getPage());
						
						resp.setData(dianPingList);
					}else if(resp.getData().size() < 15) {
						// MBill data not enough,load dianping data
						AppManager.isLoadDianPingData = true;
						dianPingList = LogicManager.getInstance().getDianPingBranchList(city.getName(), mall, type, mDianPingPager.getPage());
						
						if(dianPingList != null && dianPingList.size() > 0) {
							resp.getData().addAll(dianPingList);
						}
					}
					
					if(dianPingList != null && dianPingList.size() > 0) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								dianping_view.setVisibility(View.VISIBLE);
							}
						});
					}
					hiddenLoading();
					// The page count is taken from the server response even when DianPing rows
					// were added to the list.
					mPager.setCount(resp.getCount());
					appendData(resp.getData(),start);
				}
			}
		});
		
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// Zone tab: the popup is shown before the tab is marked selected.
		case R.id.tab_zone:
			showRegion(v);
			setSelected(v);
			break;
		case R.id.tab_food_type:
			setSelected(v);
			// The tab's tag caches the popup list, a leading 'no limit' entry followed by the food
			// types, so it is built only on the first click.
			if(v.getTag() == null) {
				List<FoodType> types = AppManager.foodTypes;
				if(types!=null){
					List<FoodType> temp = new ArrayList<FoodType>();
					
					FoodType unlimit = new FoodType();
					unlimit.setName("不限");
					temp.add(unlimit);
					
					temp.addAll(types);
					v.setTag(temp);
					showCategory(v);
				}else{
					// Food types are not loaded yet; loadType fetches them and opens the popup
					// itself when they arrive.
					ToastUtil.showToast("正在加载菜系", this, 5000);
					
					loadType();
				}
				
			}else {
				showCategory(v);
			}
			break;
		case R.id.tab_default:
			setSelected(v);
			
			// Sort tab list has a single default entry, cached in the tag like the food types.
			if(v.getTag() == null) {
				List<String> sortBy = new ArrayList<String>();
				sortBy.add("默认");
				v.setTag(sortBy);
			}
			showCategory(v);
			break;
		case R.id.img_btn_right:
			LogicManager.getInstance().startScan(this, 1001);
			
			break;
		case R.id.nav_edittext:
		{
			// The search field only opens SearchActivity with the same mode, and the early return
			// skips the base click handling.
			Intent i = new Intent(this,SearchActivity.class);
			i.putExtra("type", mType);
			startActivity(i);
		}
			return;
		}
		// Ids not matched above, such as the back button, go to the base class.
		super.onClick(v);
	
	}
	
	private void loadType() {
		AsyncExecuter.getInstance().execute(new Runnable() {
			
			@Override
			public void run() {
				City city = AppManager.currentCity;
				// Both lists are fetched on the background thread; the MBill list is requested
				// with argument 1.
				final ResponseBean<FoodType> resp = LogicManager.getInstance().GetTypeList(city.getName(),1);
				final List<FoodType> dianPingFoodType = LogicManager.getInstance().GetDianPingFoodType(city.getName());
				
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						ToastUtil.dismiss();
					}
				});
				
				// When the MBill list arrives, DianPing types are appended to it and the merged
				// list becomes the shared food types; otherwise the DianPing list alone is used.
				if(resp != null && resp.getData() != null) {
					AppManager.foodTypes = resp.getData();
					AppManager.foodTypes.addAll(dianPingFoodType);
					 
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							// The tab's tag is cleared so the list is rebuilt from the new food
							// types and shown straight away.
							View v = findViewById(R.id.tab_food_type);
							v.setTag(null);
							if(v.getTag() == null) {
								List<FoodType> types = AppManager.foodTypes;
								if(types!=null){
									List<FoodType> temp = new ArrayList<FoodType>();
									
									FoodType unlimit = new FoodType();
									unlimit.setName("不限");
									temp.add(unlimit);
									
									temp.addAll(types);
									v.setTag(temp);
									showCategory(v);
								}
							}
						}
					});
				}else{
					AppManager.foodTypes = dianPingFoodType;
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							View v = findViewById(R.id.tab_food_type);
							v.setTag(null);
							if(v.getTag() == null) {
								List<FoodType> types = AppManager.foodTypes;
								if(types!=null){
									List<FoodType> temp = new ArrayList<FoodType>();
									
									FoodType unlimit = new FoodType();
									unlimit.setName("不限");
									temp.add(unlimit);
									
									temp.addAll(types);
									v.setTag(temp);
									showCategory(v);
								}
							}
						}
					});
				}
				
			}
		});
	}
	
	/**
	 * Keeps at most one tab in the selected state by clearing the previous one first.
	 */
	private void setSelected(View v) {
		if(mSelectedView != null) {
			mSelectedView.setSelected(false);
		}
		mSelectedView = v;
		mSelectedView.setSelected(true);
	}

	private void setZone() {
		Button tabBtn = (Button) mTabGroup.getChildAt(0);
		// With neither region nor mall chosen, the zone tab shows the 'all' label.
		if(region == null && mall == null){
			tabBtn.setText("全部");
		}else {
			if(mallAdapter.getSelection() <= 0) {
				tabBtn.setText(mallAdapter.getItem(mallAdapter.getSelection()).getName());
			}else if(regionAdapter.getSelection() <= 0) {
				tabBtn.setText(mallAdapter.getItem(mallAdapter.getSelection()).getName());
			}else {
				tabBtn.setText(mallAdapter.getItem(mallAdapter.getSelection()).getName());
			}
		}

	}
	
	public void filterData() {
		
		// Paging and the DianPing flag are reset only when rows are already held; loadData then
		// runs in every case, fetching page one after a reset.
		if(mData != null) {
			mPager.setPage(1);
			mDianPingPager.setPage(1);
			AppManager.isLoadDianPingData = false;
			mData.clear();
			mAdapter.setData(null);
			mAdapter.notifyDataSetChanged();
		}
		
		loadData();
	}
	
	private void showCategory(View v) {
		
		// The popup is 1.2 times the tab width; since the window is built once, this size is fixed
		// by the first tab that opens it.
		int width = (int) (v.getWidth() * 1.2);
		if(mCategoryWindow == null) {
			
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int height = dm.heightPixels; 
			
			View mCategoryView = LayoutInflater.from(this).inflate(R.layout.pop_category, null);
			// Height is three quarters of the screen minus the tab's bottom edge, for example 1920
			// * 0.75 - 100 = 1340 pixels.
			mCategoryWindow = new PopupWindow(mCategoryView,width,(int)(height * 0.75 - v.getBottom()));
			mCategoryWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
			mCategoryWindow.setFocusable(true);
			mCategoryWindow.setTouchable(true); 
			mCategoryWindow.setOutsideTouchable(false);
			
			ListView categroyListView = (ListView) mCategoryView.findViewById(R.id.first_menu);
			categroyListView.setOnItemClickListener(mCategoryClickListener);
			
		}
		
		ListView categroyListView = (ListView) mCategoryWindow.getContentView().findViewById(R.id.first_menu);
		
		// The sort tab's tag holds strings, the food-type tab's tag holds FoodType entries; a new
		// adapter is built each time from the cached list.
		if(v.getId() == R.id.tab_default) {
			List<String> list = (List<String>) v.getTag();
			mCategoryAdapter = new CategoryAdapter<String>(list, this);
		}
		else {
			List<FoodType> list = (List<FoodType>) v.getTag();
			mCategoryAdapter = new CategoryAdapter<FoodType>(list, this);
		}
		// Records which tab opened the popup so the shared click listener knows which filter to
		// change.
		mCategoryWindow.getContentView().setTag(v.getId());
		categroyListView.setAdapter(mCategoryAdapter);
		
		mCategoryWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				bgShadView.setVisibility(View.INVISIBLE);
			}
		});
		
		bgShadView.setVisibility(View.VISIBLE);
		// The x offset centers the wider popup under the tab: a 200-pixel tab gives a 240-pixel
		// popup shifted 20 pixels left.
		mCategoryWindow.showAsDropDown(mTabGroup, v.getLeft() - (width - v.getWidth())/2, -DensityUtil.dip2px(this, 2));
	}

	AdapterView.OnItemClickListener mCategoryClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Reads back the tab id stored by showCategory.
			int resId = (Integer) mCategoryWindow.getContentView().getTag();
			if(resId == R.id.tab_default) {
				// Choosing a sort stores its index and relabels the sort tab.
				sortBy = position;
				mCategoryAdapter.setSelection(position);
				mCategoryAdapter.notifyDataSetChanged();
				mCategoryWindow.dismiss();
				
				Button btn = (Button) mTabGroup.getChildAt(2);
				btn.setText(mCategoryAdapter.getItem(position).toString());
			}else {
				mCategoryAdapter.setSelection(position);
				mCategoryAdapter.notifyDataSetChanged();
				mCategoryWindow.dismiss();
				
				Button btn = (Button) mTabGroup.getChildAt(1);
				// Position 0 is the 'no limit' entry, which restores the tab label and clears the
				// type; other positions use the entry's text as the type filter.
				if(position > 0) {
					btn.setText(mCategoryAdapter.getItem(position).toString());
					type = btn.getText().toString();
				}
				else {
					btn.setText("菜系");
					
					type = "";
				}
				// A changed food type restarts paging from page one.
				filterData();
			}
		}
	};
	
	private void showRegion(View v) {
		// The zone popup and its two adapters are built on the first show only; it spans the full
		// screen width.
		if(mZoneWindow == null) {
			View mZoneView = LayoutInflater.from(this).inflate(R.layout.pop_zone, null);

			DisplayMetrics dm = getResources().getDisplayMetrics();
			int width = dm.widthPixels; 
			int height = dm.heightPixels; 
			
			mZoneWindow = new PopupWindow(mZoneView,width,(int)(height * 0.75 - v.getBottom()));
			mZoneWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
			mZoneWindow.setFocusable(true);
			mZoneWindow.setTouchable(true); 
			mZoneWindow.setOutsideTouchable(false);
			
			ListView regionListView = (ListView) mZoneView.findViewById(R.id.first_menu);
			// Requires a current city, whose name also labels the 'all' entries of both lists.
			City city = AppManager.currentCity;
			Region allRegion = new Region();
			allRegion.setName("全" + city.getName());
			regionListView.setOnItemClickListener(mItemClickListener);
			List<Region> datas = new ArrayList<Region>();
			if(city.getChildren() != null) {
				for(Region r : city.getChildren()) {
					// Regions named "*" are left out of the list.
					if(!"*".equals(r.getName())) {
						datas.add(r);
					}
				}
			}
			regionAdapter = new RegionAdapter<Region>(datas, this, allRegion);
			regionListView.setAdapter(regionAdapter);
		
			ListView mallListView = (ListView) mZoneView.findViewById(R.id.secend_menu);
			Mall allMall = new Mall();
			allMall.setName("全" + city.getName());
			mallAdapter = new RegionAdapter<Mall>(null, this, allMall);
			// -1 marks no mall chosen in the second list.
			mallAdapter.setSelection(-1);
			mallListView.setOnItemClickListener(mMallItemClickListener);
			mallListView.setAdapter(mallAdapter);
			mZoneWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					bgShadView.setVisibility(View.INVISIBLE);
				}
			});
		}
		Log.v("TAG", v.getBottom()+" bottom");
		bgShadView.setVisibility(View.VISIBLE);
		mZoneWindow.showAsDropDown(mTabGroup, v.getLeft(), -DensityUtil.dip2px(this, 2));
	}
	
	
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			regionAdapter.setSelection(position);
			regionAdapter.notifyDataSetChanged();
			
			// Position 0 is the 'all city' entry, which empties the mall list; any other region
			// fills it with its malls, minus those named "*", and clears the mall choice.
			if(position != 0) {
				Region r = regionAdapter.getItem(position);
				List<Mall> list = new ArrayList<Mall>();
				for(Mall m : r.getChildren()) {
					if(!"*".equals(m.getName())) {
						list.add(m);
					}
				}
				
				mallAdapter.setSelection(-1);
				mallAdapter.setName("全"+ r.getName());
				mallAdapter.setData(list);
			}else {
				City city = AppManager.currentCity;
				mallAdapter.setName("全"+ city.getName());
				mallAdapter.setData(null);
			}
			mallAdapter.notifyDataSetChanged();
		}
	};
	
	AdapterView.OnItemClickListener mMallItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			mallAdapter.setSelection(position);
			mallAdapter.notifyDataSetChanged();
			
			// A selection of 0 or -1 is the 'all' entry or no choice and clears that filter.
			if(regionAdapter.getSelection() <= 0) {
				region = null;
			}else {
				region = regionAdapter.getItem(regionAdapter.getSelection()).getName();
			}
			
			if(mallAdapter.getSelection() <= 0) {
				mall = null;
			}
			else {
				mall = mallAdapter.getItem(position).getName();
			}
			
			// The new filters are applied before the tab text is updated and the popup closed.
			filterData();
			setZone();
			mZoneWindow.dismiss();
		}
	};


	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Labels the pull-to-refresh header with the current date and time before reloading.
		String label = DateUtils.formatDateTime(
				getApplicationContext(),
				System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);

		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		loadData();
	}

	@Override
	protected PullToRefreshListView getRefreshListView() {
		return mPullToRefreshListView;
	}


	@Override
	protected Context getContext() {
		return getApplicationContext();
	}


	@Override
	protected void onDestroy() {
		// The DianPing flag lives in shared static state, so it is cleared when this list goes
		// away.
		AppManager.isLoadDianPingData = false;
		super.onDestroy();
	}
}
