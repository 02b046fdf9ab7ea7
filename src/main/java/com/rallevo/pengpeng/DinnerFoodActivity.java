/*
 * Lets the user build an order from a branch's menu, with a category list beside a food list, a
 * slide-in search panel and a food detail dialog. Menu data comes from the AppManager.backUpBill
 * snapshot when that snapshot belongs to the current branch and holds foods. Otherwise it comes
 * from LogicManager on a background thread, and onPause writes the snapshot back each time. The
 * order is read from the shared AppManager.bill, and refreshBill copies its totals and
 * per-category counts onto the screen after each FoodUtil.plus call and on every resume. Scrolling
 * the food list moves the category highlight and tapping a category scrolls the food list; the
 * enable flag keeps the scroll caused by a tap from overriding that tap.
 */
package com.rallevo.pengpeng;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rallevo.adapter.FoodAdapter;
import com.rallevo.adapter.FoodCategoryAdapter;
import com.rallevo.config.Config;
import com.rallevo.entry.BackUpBill;
import com.rallevo.entry.Bill;
import com.rallevo.entry.Food;
import com.rallevo.entry.FoodCategory;
import com.rallevo.manager.AppManager;
import com.rallevo.util.AsynImageUtil;
import com.rallevo.util.AsyncExecuter;
import com.rallevo.util.DensityUtil;
import com.rallevo.util.FoodUtil;
import com.rallevo.util.LogicManager;
import com.rallevo.view.ToastUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class DinnerFoodActivity extends BaseActivity implements OnItemClickListener, OnScrollListener{
	
	/**
	 * Id for the showDialog/onCreateDialog/onPrepareDialog trio; the dialog shows whichever food
	 * mDetailFood holds at the moment it is prepared.
	 */
	private static final int DIALOG_FOOD_DETAIL = 1;

	private FoodCategoryAdapter mFoodCategoryAdapter;
	
	private List<FoodCategory> mCategories;
	
	private ListView mFoodListView;
	private ListView mCategoryListView;
	private TextView mCounTextView, mPriceTextView;
	EditText mEditText;
	private ListView mResultListView;
	private FoodAdapter mFoodAdapter, mSearchFoodAdapter;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Callback handed to FoodAdapter so a row's own view can open the detail dialog, separately
	 * from the row-click that adds a food.
	 */
	public interface OnItemClick{
		void itemClick(View v, int position);
	}
	
	/**
	 * Row clicks in the search results: a plain food gets one more unit, and both adapters are
	 * refreshed because the same Food object appears in both lists. A package instead opens
	 * PackageActivity, which receives the food through AppManager.currentEditFood rather than
	 * through the intent.
	 */
	OnItemClickListener mSearchItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Food food = mSearchFoodAdapter.getItem(position);
			if(!food.isPackage){
				FoodUtil.plus(food, null, null, null, null, true);
				mSearchFoodAdapter.notifyDataSetChanged();
				mFoodAdapter.notifyDataSetChanged();
				refreshBill();
			}
			else{
				Intent intent = new Intent(DinnerFoodActivity.this, PackageActivity.class);
				intent.putExtra(PackageActivity.FIELD_TYPE, PackageActivity.TYPE_CREATE);
				AppManager.currentEditFood = food;
				startActivity(intent);
			}
		}
	};
	
	/**
	 * Filters on every keystroke; clearing the text (as showSearchFrame does) runs search with an
	 * empty key, which empties the results.
	 */
	TextWatcher watcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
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
	
	/**
	 * Scrolls the food list to the first food whose category id matches the tapped category, so it
	 * relies on mFoods being grouped by category; if no food matches, the food list stays where it
	 * is.
	 */
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Makes the next scroll-driven refreshCategorySelection skip, so the setSelection
			// below cannot move the highlight off the tapped category.
			enable = false;
			FoodCategory category = mCategories.get(position);
			int catId = category.getId();
			int length = mFoods.size();
			for(int i = 0 ; i < length ; i++){
				Food food = mFoods.get(i);
				if(food.getCategoryId() == catId){
					mFoodListView.setSelection(i);
					mFoodListView.clearFocus();
					break;
				}
			}
			mCategoryListView.requestFocus();
			mFoodCategoryAdapter.setSelection(position);
			mFoodCategoryAdapter.notifyDataSetChanged();
		}
		
	};
	
	/**
	 * Detail dialog for a row in the main list; position indexes mFoods directly.
	 */
	private OnItemClick mClick = new OnItemClick() {
		
		@Override
		public void itemClick(View v, int position) {
			mDetailFood = mFoods.get(position);
			showDialog(DIALOG_FOOD_DETAIL);
		}
	};
	private Food mDetailFood;
	
	/**
	 * Detail dialog for a search result; position indexes the search adapter's filtered list, not
	 * mFoods.
	 */
	private OnItemClick mResultClick = new OnItemClick() {
		
		@Override
		public void itemClick(View v, int position) {
			mDetailFood = mSearchFoodAdapter.getItem(position);
			showDialog(DIALOG_FOOD_DETAIL);
		}
	};

	private List<Food> mFoods;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dinner_food);
		findView();
		setNavTitle("点餐");
		setRightButton("人气菜", 0, R.drawable.icon_fire);
		mCategoryListView = (ListView) findViewById(R.id.food_category_list);
		mFoodListView = (ListView) findViewById(R.id.foods_list);
		mCategoryListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mFoodCategoryAdapter = new FoodCategoryAdapter(mCategories, getApplicationContext());
		mCategoryListView.setAdapter(mFoodCategoryAdapter);
		// The adapters start with whatever the list fields hold now; both paths below hand them
		// the real lists later through setData.
		mFoodAdapter = new FoodAdapter(mFoods, this, mClick);
		mFoodListView.setAdapter(mFoodAdapter);
		mFoodListView.setOnItemClickListener(this);
		mFoodListView.setOnScrollListener(this);
		mCategoryListView.setOnItemClickListener(mItemClickListener);
		findViewById(R.id.btn_next).setOnClickListener(this);
		// Static back-reference so other screens can reach this activity; onDestroy clears it.
		AppManager.dinnerFoodActivity = this;
		// Reuse the snapshot only when it was taken for the same branch and has foods; any other
		// case clears or creates the snapshot and reloads.
		if(AppManager.backUpBill != null && AppManager.backUpBill.getBranchInfo().getId() == AppManager.currentBranchInfo.getId()
				&& AppManager.backUpBill.getFoods()!= null && !AppManager.backUpBill.getFoods().isEmpty()){
			AppManager.foods = AppManager.backUpBill.getFoods();
			AppManager.foodCategories = AppManager.backUpBill.getCategories();
			AppManager.bill = AppManager.backUpBill.getBill();
			mCategories = AppManager.foodCategories;
			mFoods = AppManager.foods;
			mFoodCategoryAdapter.setData(mCategories);
			mFoodAdapter.setData(mFoods);
			mFoodCategoryAdapter.notifyDataSetChanged();
			mFoodAdapter.notifyDataSetChanged();
		}else{
			if(AppManager.backUpBill != null){
				AppManager.backUpBill.clear();
			}else{
				AppManager.backUpBill = new BackUpBill();
			}
			// An existing bill is emptied and replaced by a fresh Bill so an order from another
			// branch does not carry over.
			if(AppManager.bill != null){
				AppManager.bill.bilList.clear();
				AppManager.bill = null;
				AppManager.bill = new Bill();
			}
			showLoading(getString(R.string.tip_loading), true);
			loadData();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return, for example from PackageActivity or OrderDetailActivity, so totals
		// and per-category counts reflect changes made on those screens.
		refreshBill();
		if(mFoodAdapter != null)
			mFoodAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void findView() {
		super.findView();
		mCounTextView = (TextView) findViewById(R.id.bill_count);
		mPriceTextView = (TextView) findViewById(R.id.bill_price_count);
		mEditText = (EditText) findViewById(R.id.search_food_edit);
		mEditText.addTextChangedListener(watcher);
		mResultListView = (ListView) findViewById(R.id.search_food_list);
		mResultListView.setOnItemClickListener(mSearchItemClickListener);
		findViewById(R.id.btn_search).setOnClickListener(this);
		findViewById(R.id.search_bg_frame).setOnClickListener(this);
		findViewById(R.id.btn_searchFood).setOnClickListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(AppManager.backUpBill == null ){
			AppManager.backUpBill = new BackUpBill();
		}
		AppManager.backUpBill.setBill(AppManager.bill);
		AppManager.backUpBill.setFoods(mFoods);
		AppManager.backUpBill.setCategories(mCategories);
		AppManager.backUpBill.setBranchInfo(AppManager.currentBranchInfo);
	}

	/**
	 * Needs AppManager.bill to be non-null. Each category's count is the sum of getCount over bill
	 * entries with its id; for example, bill entries of category 3 with counts 2 and 1 give
	 * category 3 a count of 3, and a category with no entries is reset to 0.
	 */
	public void refreshBill() {
		mCounTextView.setText(AppManager.bill.getBillCount()+"");
		mPriceTextView.setText(AppManager.bill.getBillPriceCount()+"");
		if(mCategories != null){
			for(FoodCategory category : mCategories){
				int count = 0;
				for(Food food : AppManager.bill.getBilList()){
					if(food.getCategoryId() == category.getId()){
						count += food.getCount();
					}
				}
				category.setCount(count);
			}
			if(mFoodCategoryAdapter != null)
				mFoodCategoryAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Food food = mFoodAdapter.getItem(position);
		if(!food.isPackage){
			FoodUtil.plus(food, null, null, null, null, true);
			mFoodAdapter.notifyDataSetChanged();
			refreshBill();
		}
		else{
			Intent intent = new Intent(DinnerFoodActivity.this, PackageActivity.class);
			intent.putExtra(PackageActivity.FIELD_TYPE, PackageActivity.TYPE_CREATE);
			AppManager.currentEditFood = food;
			startActivity(intent);
		}
	}
	
	/**
	 * Going to the order detail needs a bill count above zero; opening recommendations needs the
	 * food list to be loaded first.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_next:{
			if(AppManager.bill.getBillCount() <= 0){
				ToastUtil.showToast("您还没有点菜", this, 1000);
			}else{
				Intent intent = new Intent(this, OrderDetailActivity.class);
				startActivity(intent);
			}
		}break;
		case R.id.btn_search:
			showSearchFrame();
			break;
		case R.id.btn_searchFood:
		case R.id.search_bg_frame:
			hiddenSearchFrame();
			break;
		case R.id.btn_right:
			if(mFoods == null || mFoods.isEmpty()){
				ToastUtil.showToast("请先加载完菜品", this, 700);
				break;
			}
			Intent intent = new Intent(this, DishRecommendActivity.class);
			startActivity(intent);
			break;	
		default:
			break;
		}
	}
	
	/**
	 * Hides the keyboard, plays the slide-out animation and sets the frame to GONE; onBackPressed
	 * checks that visibility to decide whether Back closes the panel or the screen.
	 */
	void hiddenSearchFrame() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.umeng_xp_slide_out_from_right);
		animation.setDuration(300);
		findViewById(R.id.search_frame).startAnimation(animation);
		findViewById(R.id.search_frame).setVisibility(View.GONE);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.dinnerFoodActivity = null;
	}

	/**
	 * The search adapter is built lazily on the first open, so search does nothing until then;
	 * later opens reuse it and only clear the text.
	 */
	void showSearchFrame() {
		if(mSearchFoodAdapter == null){
			mSearchFoodAdapter = new FoodAdapter(null, this, mResultClick);
			mResultListView.setAdapter(mSearchFoodAdapter);
		}
		findViewById(R.id.search_frame).setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.umeng_xp_slide_in_from_right);
		animation.setDuration(300);
		findViewById(R.id.search_frame).startAnimation(animation);
		mEditText.setText("");
		mEditText.requestFocus();
	}
	
	/**
	 * A food matches when the key is a substring of its name, code or pinyin; each null check
	 * pairs with its own contains because && binds tighter than ||. An empty key clears the
	 * results, and a null mFoods leaves them unchanged.
	 */
	private void search(String key) {
		if(mSearchFoodAdapter != null){
			if(key == null || key.length() == 0){
				mSearchFoodAdapter.setData(null);
				mSearchFoodAdapter.notifyDataSetChanged();
			}else if(mFoods != null){
				List<Food> list = new ArrayList<Food>();
				for(Food food : mFoods){
					if(food.getName()!=null && food.getName().contains(key) || (food.getCode()!=null && food.getCode().contains(key)) || food.getPinyin()!=null && food.getPinyin().contains(key)){
						list.add(food);
					}
				}
				mSearchFoodAdapter.setData(list);
				mSearchFoodAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onBackPressed() {
		if(findViewById(R.id.search_frame).getVisibility() != View.VISIBLE)
			super.onBackPressed();
		else
			hiddenSearchFrame();
	}
	
	/**
	 * Called once per id; the dialog is then reused, so per-food content and listeners are set in
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_FOOD_DETAIL:
			dialog = new Dialog(this, R.style.myDialog);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setContentView(R.layout.dialog_food_detail);
			WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.dimAmount = 0.8f;
            dialog.getWindow().setAttributes(params);
			break;

		default:
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_FOOD_DETAIL:{
			TextView nameTextView = (TextView) dialog.findViewById(R.id.food_name);
			TextView priceTextView = (TextView) dialog.findViewById(R.id.food_price);
			final TextView countTextView = (TextView) dialog.findViewById(R.id.food_count);
			TextView memoTextView = (TextView) dialog.findViewById(R.id.food_memo);
			final View btnMinus = dialog.findViewById(R.id.btn_minus);
			final View btnPlus = dialog.findViewById(R.id.btn_plus);
			dialog.findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismissDialog(DIALOG_FOOD_DETAIL);
				}
			});
			// Minus starts disabled when the food has no units in the order.
			if(mDetailFood.getCount() <= 0){
				btnMinus.setEnabled(false);
			}else{
				btnMinus.setEnabled(true);
			}
			btnMinus.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// For a package, when every ordered copy is the same the top one is removed in
					// place. Otherwise the dialog closes and DeletePackageActivity is opened so
					// the user can choose which copy to delete.
					if(mDetailFood.isPackage){
						if(mDetailFood.isAllSamePackage()){
							mDetailFood.removeTopPackage();
							mFoodAdapter.notifyDataSetChanged();
							countTextView.setText(mDetailFood.getCount()+"");
							refreshBill();
						}else{
							dialog.dismiss();
							AppManager.currentEditFood = mDetailFood;
							startActivity(new Intent(DinnerFoodActivity.this, DeletePackageActivity.class));
						}
					}
					else{
						FoodUtil.plus(mDetailFood, countTextView, btnMinus, btnPlus, null, false);
						refreshBill();
						mFoodAdapter.notifyDataSetChanged();
						if(mSearchFoodAdapter != null)
							mSearchFoodAdapter.notifyDataSetChanged();
					}
				}
			});
			
			ImageView imageView = (ImageView) dialog.findViewById(R.id.food_detail_image);
			// Image size suffix built from DensityUtil.dip2px(270) and dip2px(190); if these
			// return 540 and 380, the request URL ends in "_540_380".
			String customSize = new StringBuilder().append(DensityUtil.dip2px(this, 270)).append("_").append(DensityUtil.dip2px(this, 190)).toString();
			Log.v("TAG", customSize);
			if(mDetailFood.getImage() != null){
				StringBuilder builder = new StringBuilder().append(Config.URL_GetImage).append(mDetailFood.getImage()).append("_").append(customSize);
				imageLoader.displayImage(builder.toString(), imageView, AsynImageUtil.options, AsynImageUtil.animateFirstListener);
			}else
				imageView.setImageResource(R.drawable.img_load_round);
			
			// Plus for a package always goes to PackageActivity to build a new copy; for a plain
			// food it adds one unit and refreshes both lists and the totals.
			btnPlus.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mDetailFood.isPackage){
						dialog.dismiss();
						Intent intent = new Intent(DinnerFoodActivity.this, PackageActivity.class);
						intent.putExtra(PackageActivity.FIELD_TYPE, PackageActivity.TYPE_CREATE);
						AppManager.currentEditFood = mDetailFood;
						startActivity(intent);
					}else{
						FoodUtil.plus(mDetailFood, countTextView, btnMinus, btnPlus, null, true);
						refreshBill();
						mFoodAdapter.notifyDataSetChanged();
						if(mSearchFoodAdapter != null)
							mSearchFoodAdapter.notifyDataSetChanged();
					}
				}
			});
			FoodUtil.setFoodInfo(mDetailFood, nameTextView, priceTextView, countTextView, memoTextView, true);
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * The lists are fetched off the UI thread. The adapters get them, and notify, back on it
	 * through mHandler: a view's post made before the view is attached can be lost. The error
	 * state is shown only when both lists come back null or empty.
	 */
	private void loadData() {
		AsyncExecuter.getInstance().execute(new Runnable() {
			
			@Override
			public void run() {
				mCategories = LogicManager.getInstance().GetFoodCategoryList();
				mFoods = LogicManager.getInstance().GetFoodList();
				AppManager.foods = mFoods;
				AppManager.foodCategories = mCategories;
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						mFoodCategoryAdapter.setData(mCategories);
						mFoodAdapter.setData(mFoods);
						mFoodCategoryAdapter.notifyDataSetChanged();
						mFoodAdapter.notifyDataSetChanged();
						if((mCategories == null || mCategories.isEmpty()) && (mFoods == null || mFoods.isEmpty())){
							showLoading("网络异常", false);
						}else{
							hiddenLoading();
						}
					}
				});
			}
		});
	}
	
	/**
	 * Last first-visible row seen by onScroll, so the category highlight is recomputed only when
	 * the top row changes.
	 */
	private int mFirstVisibleItem = 0;
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}


	/**
	 * Uses the food one row below the top; with row 4 at the top, the category of mFoods[5] is
	 * highlighted.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if(mFirstVisibleItem != firstVisibleItem){
			Log.v("TAG", firstVisibleItem+"");
			refreshCategorySelection(firstVisibleItem+1);
		}
		mFirstVisibleItem = firstVisibleItem;
	}


	/**
	 * The enable check lets the scroll caused by a category tap pass without changing the
	 * highlight, and enable is then always turned back on, so only that one call is skipped.
	 * Indexes at or past the end of mFoods are ignored.
	 */
	private void refreshCategorySelection(int firstVisibleItem) {
		if(enable && mCategories != null && mFoods != null){
			if(firstVisibleItem >= mFoods.size()){
				return;
			}
			Food food = mFoods.get(firstVisibleItem);
			int catId = food.getCategoryId();
			for(int i = 0; i< mCategories.size() ; i++){
				FoodCategory category = mCategories.get(i);
				if(category.getId() == catId){
					mFoodCategoryAdapter.setSelection(i);
					mFoodCategoryAdapter.notifyDataSetChanged();
					int position = mCategoryListView.getLastVisiblePosition();
					int first = mCategoryListView.getFirstVisiblePosition();
					int count = mCategoryListView.getChildCount();
					// If the category sits at or below the last visible row, the list scrolls so
					// it lands about three quarters down; with 8 visible rows and i = 10 the first
					// row becomes 10 - 6 = 4. A category at or above the first visible row is put
					// at the top.
					if(i >= position){
						mCategoryListView.setSelection(i - (int)(count * 0.75));
					}else if(i <= first){
						mCategoryListView.setSelection(i);
					}
					break;
				}
			}
		}
		enable = true;
	}
	
	/**
	 * False only between a category tap and the next refreshCategorySelection call.
	 */
	private boolean enable = true;
}
