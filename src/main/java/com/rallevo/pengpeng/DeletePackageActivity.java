/*
 * Shows the food held in AppManager.currentEditFood in a list titled 删除套餐, with rows supplied by
 * DeletePackageAdapter.
 */
package com.rallevo.pengpeng;

import android.os.Bundle;
import android.widget.ListView;

import com.rallevo.adapter.DeletePackageAdapter;
import com.rallevo.entry.Food;
import com.rallevo.manager.AppManager;

public class DeletePackageActivity extends BaseActivity {
	private ListView mListView;
	private Food mFood;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete_package);
		findView();
		setNavTitle("删除套餐");
		// The food must be set in AppManager before this screen opens, because the adapter
		// receives it as is.
		mFood = AppManager.currentEditFood;
		mListView = (ListView) findViewById(R.id.delete_list);
		mListView.setAdapter(new DeletePackageAdapter(this, mFood));
	}
}
