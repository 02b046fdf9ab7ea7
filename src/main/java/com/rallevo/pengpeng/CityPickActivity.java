/*
 * Lets the user pick the current city from a searchable list or from a one-shot location fix, and
 * reports the choice through the activity result. loadData fills cityList from the provinces
 * cached in AppManager or, when none are cached, from a background download whose cities are
 * merged on mHandler. mSearchResultList backs the adapter, and search rebuilds it from cityList on
 * each text change. getOneLocation requests a fix on AsyncExecuter, and the listener posts the
 * result to mHandler to update the label, Config and, for an empty list, cityList. Choosing a row
 * or the located name sets AppManager.currentCity and finishes.
 */
package com.rallevo.pengpeng;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aliyun.map.location.AliLocation;
import com.aliyun.map.location.IAliLocationListener;
import com.rallevo.config.Config;
import com.rallevo.entry.City;
import com.rallevo.entry.Provice;
import com.rallevo.manager.AppManager;
import com.rallevo.util.AsynImageUtil;
import com.rallevo.util.AsyncExecuter;
import com.rallevo.util.LogicManager;
import com.rallevo.view.ToastUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 切换城市
 */
public class CityPickActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/**所有城市数据*/
	private List<City> cityList;
	/**搜索后的数据*/
	private List<City> mSearchResultList;
	
	private ListView mListView;
	/**定位*/
	private TextView mLocationTextView;
	EditText mKeyEditText;
	ImageView mLoadingImageView;
	/**列表数据适配器*/
	BaseAdapter mAdapter;
	Animation mRotateAnimation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Location is initialised here so it is ready before onStart starts it and before
		// setLocation asks for a fix.
		LogicManager.getInstance().initLocation(getApplicationContext());
		setContentView(R.layout.activity_city_pick);
		// This is the static animation object held by AsynImageUtil, so the interpolator, duration
		// and repeat settings below apply wherever that same object is used.
		mRotateAnimation = AsynImageUtil.mRotateAnimation;
		mRotateAnimation.setInterpolator(AsynImageUtil.ANIMATION_INTERPOLATOR);
		mRotateAnimation.setDuration(1200L);
		// The spin runs until clearAnimation() is called in the location listener.
		mRotateAnimation.setRepeatCount(Animation.INFINITE);
		mRotateAnimation.setRepeatMode(Animation.RESTART);
		findView();
		mLoadingImageView = (ImageView) findViewById(R.id.loading_image);
		setNavTitle("切换城市");
		mListView = (ListView) findViewById(R.id.city_list);
		mLocationTextView = (TextView) findViewById(R.id.location_text);
		mLocationTextView.setOnClickListener(this);
		// loadData must run before the copy below. With cached provinces cityList is already full
		// here; otherwise it is empty and is filled later by the posted download.
		loadData();
		// A separate list backs the adapter so that filtering never removes entries from cityList.
		mSearchResultList = new ArrayList<City>();
		mSearchResultList.addAll(cityList);
		// ArrayAdapter shows each City through its toString() in the item_city_name view.
		mAdapter = new ArrayAdapter<City>(getApplicationContext(), R.layout.adapter_city,R.id.item_city_name ,mSearchResultList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		setLocation();
	}


	@Override
	protected void findView() {
		super.findView();
		mKeyEditText = (EditText) findViewById(R.id.search_edit);
		mKeyEditText.addTextChangedListener(watcher);
	}

	/**
	 * 按城市名称搜索城市.<br>
	 * <b>搜索后刷新列表界面</b>
	 * @param key
	 */
	private void search(String key) {
		// Matching is a case-sensitive substring test. The key "州" keeps every city whose name
		// contains 州, and an empty key restores the full list.
		if (key.length() != 0) {
			mSearchResultList.clear();
			for (City city : cityList) {
				if (city.getName().contains(key)) {
					mSearchResultList.add(city);
				}
			}
			mAdapter.notifyDataSetChanged();
		} else {
			mSearchResultList.clear();
			mSearchResultList.addAll(cityList);
			mAdapter.notifyDataSetChanged();
		}

	}

	TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Trimming makes whitespace-only input count as empty, so all cities are shown.
			String key = s.toString().trim();
				search(key);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	@Override
	protected void onStart() {
		// Location runs from onStart to onStop, so it is only active while the screen is visible.
		LogicManager.getInstance().startLocation();
		super.onStart();
	}
	
	
	@Override
	protected void onStop() {
		LogicManager.getInstance().stopLocation();
		super.onStop();
	}
	
	/**设置当前 城市位置信息*/
	private void setLocation(){

		getOneLocation();
	}
	
	/**获取一次定位*/
	private void getOneLocation(){
		// The label stays disabled until the listener has set its tag, so onClick never reads the
		// tag before a result exists.
		mLoadingImageView.setVisibility(View.VISIBLE);
		mLoadingImageView.startAnimation(mRotateAnimation);
    	mLocationTextView.setText("正在定位...");
    	mLocationTextView.setEnabled(false);
    	AsyncExecuter.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				LogicManager.getInstance().getOneLocation(mAliLocationListener);
			}
		});
	}
	
	private IAliLocationListener mAliLocationListener = new IAliLocationListener() {
		@Override
		public void onReceive(final AliLocation location) {
			// The result is posted to mHandler, like the other background results here, so views,
			// Config and cityList are changed on the handler's thread.
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					// A fix counts as successful only if it is non-null and has non-empty city
					// info.
					if (location != null && location.getCityInfo() != null && location.getCityInfo().length() > 0) { // 判断是否定位成功与否
						mLocationTextView.setText(location.getCityInfo());
						// Tag true means the label holds a located city name. onClick uses the tag
						// to choose between selecting that city and retrying.
						mLocationTextView.setTag(true);
						mLoadingImageView.setVisibility(View.GONE);
		    			Config.locationCity = location.getCityInfo();
		    			Config.latitude = location.getLatitude();
		    			Config.longitude = location.getLongitude();
		            	// If no city list exists yet, the located city becomes its only entry so
		            	// that selectCity can match the label text.
		            	if(cityList == null || cityList.size() == 0){
		            		cityList = new ArrayList<City>();
		            		City city = new City();
		            		city.setName(location.getCityInfo());
		            		cityList.add(city);
		            	}
					} else {
						mLocationTextView.setTag(false);
						// On failure the icon stays visible, but its spin is stopped by the
						// clearAnimation call below.
						mLoadingImageView.setVisibility(View.VISIBLE);
						mLocationTextView.setText("定位失败,请点击重试");
					}
					mLocationTextView.setEnabled(true);
					mLoadingImageView.clearAnimation();
				}
			});
		}
	};
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_slide_out_stop, R.anim.activity_slide_out_to_bottom);
	}
	
	/**加载数据.城市信息主要从Province中获取*/
	private void loadData() {
		cityList = new ArrayList<City>();
		List<Provice> provices = AppManager.provices;
		if(provices != null && provices.size() > 0){
			// Entries named "*" are skipped. The contains check relies on City.equals.
			for (Provice provice : provices) {
				//过滤缓存数据,去除全部城市标识
				for (City city : provice.getChildren()) {
					if(!"*".equals(city.getName())){
						if(!cityList.contains(city)){
							cityList.add(city);
						}
					}
				}
			}
			//去除重复数据
			HashSet<City> citySet = new HashSet<City>(cityList);
			cityList.clear();
			cityList.addAll(citySet);
		}else{
			//从网络下载
			AsyncExecuter.getInstance().execute(new Runnable() {
			public void run() {
				// The category provinces and the single province from GetDianPingCity are
				// combined. A new list is created when only the latter exists.
				List<Provice> provices = LogicManager.getInstance().GetCategoryList();
				Provice proviceTemp = LogicManager.getInstance().GetDianPingCity();
				
				if ( proviceTemp != null ){
					if ( provices == null ){
						provices = new ArrayList<Provice>();
					}
					
					provices.add( proviceTemp );
				}
				// The download result is cached for later openings, even when it is null.
				AppManager.provices = provices;
				if(provices != null){
					final List<Provice> loaded = provices;
					// cityList is filled on the main thread, where search and location read it.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							for (Provice provice : loaded) {
								for (City city : provice.getChildren()) {
									//过滤全部城市标识
									if(!"*".equals(city.getName()) && !cityList.contains(city)){
										cityList.add(city);
									}
								}
							}
							HashSet<City> citySet = new HashSet<City>(cityList);
							cityList.clear();
							cityList.addAll(citySet);
							if(cityList != null){
								// The refresh shows the full list and ignores any key already
								// typed in the search box.
								mSearchResultList.clear();
								mSearchResultList.addAll(cityList);
								mAdapter.notifyDataSetChanged();
							}
						}
					});
				}
				
			}
		});
		}

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.location_text:
			boolean tag = (Boolean) v.getTag();
			if(!tag){
				getOneLocation();
				break;
			}
			TextView textView = (TextView)v;
			// The located name must equal a list entry exactly. Otherwise selectCity shows a toast
			// and stays on this screen.
			selectCity(textView.getText().toString());
			break;
		case R.id.btn_back:
			overridePendingTransition(R.anim.activity_slide_out_stop, R.anim.activity_slide_out_to_bottom);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 切换至定位城市
	 * @param name
	 */
	private void selectCity(String name){
		City mCity = null;
		// This is a linear search by exact name, and the first match wins.
		for (City city : cityList) {
			if(name.equals(city.getName())){
				mCity = city;
				break;
			}
		}
		if(mCity == null){
			ToastUtil.showToast("当前城市尚未开通", this, 700);
		}else{
			// REQ_CODE_OK means the current city was set or changed, as for a tap in the list.
			if (AppManager.currentCity == null || !mCity.getName().equals(AppManager.currentCity.getName())) {
				setResult(HomeActivity2.REQ_CODE_OK);
			}
			// The city is stored even when it is unchanged. In that case no result code is set.
			AppManager.currentCity = mCity;
			finish();
			overridePendingTransition(R.anim.activity_slide_out_stop, R.anim.activity_slide_out_to_bottom);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		City city = mSearchResultList.get(position);
		// The coordinates are zeroed unless the picked city's name equals the located city, so
		// Config's latitude and longitude only describe the located city.
		if (Config.locationCity == null || city.getName().equals(Config.locationCity) == false)
		{
			Config.latitude = 0;
			Config.longitude = 0;
		}
		
		// REQ_CODE_OK means the current city was set or changed. RESULT_CANCELED means the same
		// city was picked again.
		if(AppManager.currentCity == null){
			AppManager.currentCity = city;
			setResult(HomeActivity2.REQ_CODE_OK);
		}else if(!city.getName().equals(AppManager.currentCity.getName())){
			AppManager.currentCity = city;
			setResult(HomeActivity2.REQ_CODE_OK);
		}else {
			setResult(RESULT_CANCELED);
		}
		finish();
		overridePendingTransition(R.anim.activity_slide_out_stop, R.anim.activity_slide_out_to_bottom);
	}
}
