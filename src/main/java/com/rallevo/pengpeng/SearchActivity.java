/*
 * Searches branches by keyword as the user types and lists the results; picking one stores it as
 * the current branch, opens its details and closes the search. The launching intent's type
 * restricts results to MBill branches in order mode.
 */
package com.rallevo.pengpeng;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.rallevo.adapter.BranchAdapter;
import com.rallevo.entry.BranchInfo;
import com.rallevo.entry.ResponseBean;
import com.rallevo.manager.AppManager;
import com.rallevo.util.AsyncExecuter;
import com.rallevo.util.LogicManager;

public class SearchActivity extends BaseActivity implements AdapterView.OnItemClickListener{

	EditText mKeyEditText;
	ListView mListView;
	
	BranchAdapter mAdapter;
	
	TextWatcher watcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Every edit searches with the trimmed text, so clearing the field empties the list.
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
	
	boolean onlyMBill = false;
	
	/** The key searched last; a reply for any other key came too late and is dropped. */
	private String mKey;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		findView();
		if(getIntent().getExtras() != null) {
			// Without a type extra the near mode is assumed, which allows all branches.
			int type = getIntent().getExtras().getInt("type",ResuarantActivity.TYPE_NEAR);
			if(type == ResuarantActivity.TYPE_ORDER) {
				onlyMBill = true;
			}
		}
	}

	@Override
	protected void findView() {
		super.findView();
		mListView = (ListView) findViewById(R.id.search_list);
		mListView.setOnItemClickListener(this);
		
		mKeyEditText = (EditText) findViewById(R.id.search_edit);
		findViewById(R.id.btn_search).setOnClickListener(this);
		
		mAdapter = new BranchAdapter(null, this);
		mListView.setAdapter(mAdapter);
		mKeyEditText.addTextChangedListener(watcher);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_search:
			// The search button passes the text untrimmed, unlike the text watcher.
			search(mKeyEditText.getText().toString());
			break;
		case R.id.btn_back:
		{
			InputMethodManager imm = (InputMethodManager)  
			         getSystemService(Context.INPUT_METHOD_SERVICE);  
			// The back button hides the keyboard and still reaches the base handling below.
			imm.hideSoftInputFromWindow(mKeyEditText.getWindowToken(), 0); 
		}
		}
		super.onClick(v);
	}
	
	private void search(final String key) {
		Log.v("TAG", "key :"+key);
		mKey = key;
		// An empty key clears the list locally without a network request.
		if(key.length() == 0) {
			mAdapter.setData(null);
			mAdapter.notifyDataSetChanged();
		}else {
			AsyncExecuter.getInstance().execute(new Runnable() {
				
				@Override
				public void run() {
					final ResponseBean<BranchInfo> infos = LogicManager.getInstance().searchBranchList(key,onlyMBill);
					// A null response leaves the current list unchanged.
					if(infos != null) {
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								// Compared on the main thread with the key of the latest search.
								if(!key.equals(mKey)) {
									return;
								}
								mAdapter.setData(infos.getData());
								mAdapter.notifyDataSetChanged();
							}
						});
					}
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		InputMethodManager imm = (InputMethodManager)  
		         getSystemService(Context.INPUT_METHOD_SERVICE);  
		imm.hideSoftInputFromWindow(mKeyEditText.getWindowToken(), 0); 
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		InputMethodManager imm = (InputMethodManager)  
		         getSystemService(Context.INPUT_METHOD_SERVICE);  
		imm.hideSoftInputFromWindow(mKeyEditText.getWindowToken(), 0); 
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions map straight to adapter rows here; the search is finished so returning from
		// details skips it.
		AppManager.currentBranchInfo = mAdapter.getItem(position);
		startActivity(new Intent(this,BranchItemActivity.class));
		finish();
	}
}
