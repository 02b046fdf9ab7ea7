/*
 * Lets the user pick a table for a booking. loadData fetches the tables for the date and hour
 * passed in the intent on a worker thread. It then builds, on the UI thread, one tab per distinct
 * category after a leading "全部" tab and fills the grid. mData keeps the full fetched list, while
 * mTables, the list the adapter shows, is refilled by filterTable on each tab click. Clicking a
 * table forwards the date, hour, party size and the table's id and name to CompleteBookActivity.
 */
package com.rallevo.pengpeng;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.rallevo.adapter.TableAdapter;
import com.rallevo.entry.Table;
import com.rallevo.entry.TableEntry;
import com.rallevo.util.AsyncExecuter;
import com.rallevo.util.DensityUtil;
import com.rallevo.util.LogicManager;

import java.util.ArrayList;
import java.util.List;

public class TablePickActivity extends BaseActivity implements AdapterView.OnItemSelectedListener,AdapterView.OnItemClickListener{

	private GridView mTabGridView;
	ViewGroup mTabContain;
	private TableAdapter mTableAdapter;
	
	private List<String> mCategoryList;
	private List<Table> mTables;
	/**
	 * Full copy of the last fetched tables; filtering rebuilds mTables from it.
	 */
	private List<Table> mData;
	
	private View mSelectedView;
	
	/**
	 * Moves the selected state from the previous tab to the clicked one, then filters by the
	 * button's text. mSelectedView must already be set, which addCategory does for the first tab.
	 */
	private View.OnClickListener mTabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mSelectedView.setSelected(false);
			v.setSelected(true);
			mSelectedView = v;
			String text = ((Button)v).getText().toString();
			filterTable(text);
		}
		
	};
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_table_pick);
		findView();
		setNavTitle("选择座位");
		mTabContain = (ViewGroup) findViewById(R.id.tab_contain);
		loadData();
	}

	private void addCategory() {
		if (mCategoryList == null) {
			return;
		}
		LayoutInflater inflater = LayoutInflater.from(this);
		mTabContain.removeAllViews();
		// One extra button is made for the leading "全部" tab. With two categories, length is 3, and
		// the buttons get left, middle and right backgrounds in that order. An empty category list
		// yields only the "全部" tab.
		int length = mCategoryList.size() + 1;
		for (int i = 0; i < length; i++) {
			Button b = (Button) inflater.inflate(
					R.layout.table_button_item, null);
			if (i == 0) {
				mSelectedView = b;
				mSelectedView.setSelected(true);
				b.setBackgroundResource(R.drawable.selector_btn_tab_left);
				b.setText("全部");
			} else {
				if (i == length - 1) {
					b.setBackgroundResource(R.drawable.selector_btn_tab_right);
				} else {
					b.setBackgroundResource(R.drawable.selector_btn_tab_middle);
				}
			}

			if (i > 0) {
				String name = mCategoryList.get(i - 1);
				b.setText(name);
			}
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(DensityUtil.dip2px(this, 85), DensityUtil.dip2px(this, 35));
			b.setLayoutParams(param);
			b.setOnClickListener(mTabClickListener);
			mTabContain.addView(b);
		}
	}

	private void loadData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			showLoading(getString(R.string.tip_loading), true);
			String date = bundle.getString("time");
			String time = bundle.getString("hourse");
			// The network call runs off the UI thread; the view changes are posted back through
			// mHandler below.
			AsyncExecuter.getInstance().execute(new Runnable() {
				
				@Override
				public void run() {
					TableEntry entry = LogicManager.getInstance().getTableList(date, time);
					if (entry == null) {
						showLoading("网络异常", false);
					} else {
						// A non-empty message from the server is shown in place of the tables, and
						// no data is loaded.
						if (entry.getMsg() != null && entry.getMsg().length() > 0) {
							showLoading(entry.getMsg(), false);
						} else {
							hiddenLoading();
							mTables = entry.getData();
							if (mData == null) {
								mData = new ArrayList<Table>();
							} else {
								mData.clear();
							}
							if (mTables != null) {
								mData.addAll(mTables);
							}
							if (mTables != null) {
								if (mCategoryList == null) {
									mCategoryList = new ArrayList<String>();
								}
								// Categories are collected without duplicates, in the order they
								// first appear in the data.
								for (Table table : mTables) {
									if (!mCategoryList.contains(table.getCategroyName())) {
										mCategoryList.add(table.getCategroyName());
									}
								}
								mHandler.post(new Runnable() {
									
									@Override
									public void run() {
										addCategory();
										mTableAdapter.setData(mTables);
										mTableAdapter.notifyDataSetChanged();
									}
								});
							} else {
								showLoading("网络异常", false);
							}
						}
					}
				}
			});
		} 
	}

	@Override
	protected void findView() {
		super.findView();
		mTabGridView = (GridView) findViewById(R.id.tab_gridview);
		// The adapter is created before any data arrives; loadData later hands it the fetched list
		// through setData.
		mTableAdapter = new TableAdapter(mTables, this);
		mTabGridView.setAdapter(mTableAdapter);
		mTabGridView.setOnItemClickListener(this);
	}

	private void filterTable(String category) {
		mTables.clear();
		// The "全部" tab restores every fetched table; any other text keeps only the tables whose
		// category name equals it.
		if ("全部".equals(category)) {
			mTables.addAll(mData);
		} else {
			for (Table table : mData) {
				if (category.equals(table.getCategroyName())) {
					mTables.add(table);
				}
			}
		}
		
		mTableAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Table t = mTableAdapter.getItem(position);
		Bundle bundle = getIntent().getExtras();

		String date = bundle.getString("time");
		String time = bundle.getString("hourse");
		// The party size arrives as a string extra and is parsed here, so a missing or non-numeric
		// "number" makes Integer.parseInt throw.
		int number = Integer.parseInt(bundle.getString("number"));
		
		Intent i = new Intent(this, CompleteBookActivity.class);
		i.putExtra("time", date);
		i.putExtra("hourse", time);
		i.putExtra("number", number);
		i.putExtra("tableId", t.getId());
		i.putExtra("tableName", t.getName());
		startActivity(i);
	}
}
