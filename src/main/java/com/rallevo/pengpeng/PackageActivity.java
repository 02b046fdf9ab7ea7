/*
 * Lets the user pick the items and a portion count for a package food, then adds that many
 * single-portion PackageFood copies to the food's bill package list. In TYPE_CREATE it works on a
 * fresh copy of AppManager.currentEditFood. Otherwise currentEditFood is an existing portion, and
 * mFood becomes that portion's origin food. Confirm calls orderPackageDish or editPackageDish, and
 * both close the screen once the count is zero or the package selection is complete.
 */
package com.rallevo.pengpeng;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rallevo.adapter.PackageOrderAdapter;
import com.rallevo.entry.Food;
import com.rallevo.entry.PackageFood;
import com.rallevo.manager.AppManager;
import com.rallevo.view.AmazingListView;
import com.rallevo.view.ToastUtil;

import java.util.ArrayList;

/**
 * 套餐详情(下单前对套餐的选择) 
 */
public class PackageActivity extends BaseActivity {
	// 下单的类型, 一个创建,一个为编辑
	public static String FIELD_TYPE="type";
	public static final int TYPE_CREATE=1;
	public static final int TYPE_EDIT=2;
	
	private TextView tvCount, tvBillCount;
	private Button btnAdd,btnSub;
	private EditText etMemo;
	private Button btnConfirm;
	private AmazingListView lvPackage;
	private PackageOrderAdapter mAdapter;
	// 下单份数
	private int mOrderCount;
	// 类型
	private int mType;
	// 套餐对应的餐品
	private Food mFood;
	// 套餐
	private PackageFood mPackageDish;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_package);
		// 得到操作类型
		mType = getIntent().getIntExtra(FIELD_TYPE, -1);
		if(mType == TYPE_CREATE){
			// 要操作的套餐从静态变量中取得
			mFood = AppManager.currentEditFood;
			// The selections go into a copy, so the food itself only gains portions when confirm
			// succeeds.
			mPackageDish = PackageFood.copy(mFood);
			
		}else{
			mFood = AppManager.currentEditFood;
			// In edit mode currentEditFood must be a PackageFood, and its choices and memo are
			// changed in place.
			mPackageDish = (PackageFood) mFood;
			mFood = mPackageDish.getOriginFood();
		}
		
		findView();
		setNavTitle("套餐");
		setupListeners();
		initData();
	}
	
	@Override
	protected void findView() {
		super.findView();
		tvCount =  (TextView)findViewById(R.id.tv_count);
		tvBillCount  =    (TextView)findViewById(R.id.tv_bill_count);
		btnSub =  (Button)findViewById(R.id.btn_sub);
		btnAdd =  (Button)findViewById(R.id.btn_add);
		etMemo  =  (EditText)findViewById(R.id.et_memo);
		btnConfirm  =  (Button)findViewById(R.id.btn_confirm);
		lvPackage  =  (AmazingListView)findViewById(R.id.lv_package);
	}
	
	protected void setupListeners() {
		btnSub.setOnClickListener(this);
		btnAdd.setOnClickListener(this);
		btnConfirm.setOnClickListener(this);
	}
	
	protected void initData() {
		if (TYPE_CREATE == mType) {
			mOrderCount=1;
		} else if (TYPE_EDIT == mType) {
			// Editing starts from the portion's own count, and only edit mode shows the memo
			// field.
			mOrderCount = mPackageDish.getCount();
			etMemo.setVisibility(View.VISIBLE);
			if (mPackageDish.getMemo() != null) {
				etMemo.setText(mPackageDish.getMemo());
			}
		}
		
		if (mPackageDish != null) {
			setupAdapter();
			if (mPackageDish.getName() != null) {
				setNavTitle(mPackageDish.getName());
			}
		}

		tvCount.setText(mOrderCount + "");
		tvBillCount.setText(mOrderCount + "");
	}
	
	private void setupAdapter() {
		if(mAdapter==null){
			mAdapter=new PackageOrderAdapter(this, mPackageDish);	
			lvPackage.setAdapter(mAdapter);
		}else{
			mAdapter.notifyDataSetChanged();
		}
	}
	
	
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_add:
			// There is no upper limit, and the minus button is enabled again as soon as the count
			// is above zero.
			mOrderCount++;
			tvCount.setText(mOrderCount + "");
			if(mOrderCount > 0){
				btnSub.setEnabled(true);
			}
			break;

		case R.id.btn_sub:
			// 必须大于0才可以	
			if(mOrderCount > 0){
				mOrderCount--;
				tvCount.setText(mOrderCount + "");
			}
			if (mOrderCount <= 0) {
				btnSub.setEnabled(false);
			}
			
			break;
		case R.id.btn_confirm:
			if (mType == TYPE_CREATE) {
				orderPackageDish();
			} else if (mType == TYPE_EDIT) {
				editPackageDish();
			}

			break;
		case R.id.btn_cancel:
			finish();
			break;
			
		default:
			break;
		}
	}
	
	private void editPackageDish() {
		// 编辑当前的套餐: 数量为0时移除该套餐, 否则当前这份保留, 再追加n-1份
		String memo = etMemo.getText().toString();
		mPackageDish.setMemo(memo);
		if (mOrderCount <= 0) {
			mFood.removePackageFood(mPackageDish);	
		} else {
			// Example: editing a portion to 3 lowers the count to 2, and orderPackageDish appends
			// 2 copies beside the kept portion, giving 3 in total.
			mOrderCount--;
		}

		orderPackageDish();

		// A package item still unselected keeps the screen open: the count shown stays the count
		// for the next confirm.
		if (!isFinishing()) {
			mOrderCount++;
		}
	}
	
	private void orderPackageDish() {
		
		// A zero count closes the screen without adding any portions.
		if(mOrderCount<=0){
			finish();
		}else{
			// 检查套餐项是否都已选择
			String memo = etMemo.getText().toString();
			mPackageDish.setMemo(memo);
			if(mPackageDish.isPackageOrderComplete()){
				if(mFood.getBillPackageFoods()==null){
					mFood.setBillPackageFoods(new ArrayList<PackageFood>());
				}
				// 按下单份数逐份加入
				for(int i=0; i<mOrderCount; i++){
					// Each portion is its own copy with count 1, so the list holds one entry per
					// portion and its size becomes the food count. Example: 2 existing portions
					// plus an order of 3 set the food count to 5.
					PackageFood pkgDish = PackageFood.copy(mPackageDish);
					// 每份数量为1
					pkgDish.setCount(1);
					mFood.addBillPackageFood(pkgDish);
				}
				mFood.setFoodCount(mFood.getBillPackageFoods().size());
				
				finish();
			}else{
				// Nothing is added while any package item is still unselected, and the screen
				// stays open.
				ToastUtil.showToast("还有套餐项没有选择", this, 700);
			}
			
			
		}
		
	}
		
}
