/*
 * Shows the dishes, headcount, time and totals of an order, taken either from the in-memory bill
 * held by AppManager or fetched from the server, and offers a pay button. onCreate builds the
 * views, shows a loading indicator, registers itself in AppManager.billDetailActivity (cleared
 * again in onDestroy) and calls loadData, which reads the intent extras "type", "state", "canPay"
 * and "payState". For type 2 the bill is fetched on the AsyncExecuter and the views are filled in
 * a Runnable posted to mHandler; for type 1 the local bill is flattened and shown at once.
 * Pressing pay fetches the bill again and opens PayActivity only if its state is still
 * AppManager.BILL_STATE_BILL.
 */
package com.rallevo.pengpeng;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevo.adapter.BillDetailAdapter;
import com.rallevo.entry.BillInfo;
import com.rallevo.entry.Food;
import com.rallevo.entry.PackageFood;
import com.rallevo.manager.AppManager;
import com.rallevo.util.AsyncExecuter;
import com.rallevo.util.LogicManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 
 * <p>Title:未结订单详情Activity</p>
 */
public class BillDetailActivity extends BaseActivity {

	private ListView mListView;

	BillDetailAdapter mAdapter;
	/**
	 * Written from executor threads in loadBill and gotoPayment and read back inside the Runnables
	 * they post to mHandler.
	 */
	BillInfo mBillInfo;
	
	TextView nameTextView;
	TextView numberTextView;
	TextView dateTextView;
	TextView timeTextView;
	
	TextView countTextView;
	TextView priceTextView;
	
	Button btnPay;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bill_detail);
		findView();
		setNavTitle("已点菜单");
		setRightButton(R.drawable.selector_btn_home, R.drawable.selector_bg_btn);

		mListView = (ListView)findViewById(R.id.bill_detail_list);
		
		showLoading(getString(R.string.tip_loading), true);
		
		// The adapter starts with no data and is filled later by setData from either loading path.
		mAdapter = new BillDetailAdapter(null, getApplicationContext());
		mListView.setAdapter(mAdapter);
		
		// Static reference that lets other classes reach this screen while it exists; onDestroy
		// sets it back to null.
		AppManager.billDetailActivity = this;
		
			loadData();
	}
	
	@Override
	protected void findView() {
		super.findView();
		nameTextView = (TextView) findViewById(R.id.branch_name);
		numberTextView = (TextView) findViewById(R.id.custom_number);
		dateTextView = (TextView) findViewById(R.id.create_date);
		timeTextView = (TextView) findViewById(R.id.create_time);
		
		countTextView = (TextView) findViewById(R.id.count_text);
		priceTextView = (TextView) findViewById(R.id.price_text);
		
		btnPay = (Button) findViewById(R.id.btn_pay);
		btnPay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gotoPayment();
			}
		});	
	}
	
	private void loadData(){

		// getExtras() must not be null, so this screen needs to be started with extras; absent int
		// keys read as 0 and an absent "canPay" reads as false, which hides the pay button.
		int type = getIntent().getExtras().getInt("type");
		int orderStatus = getIntent().getExtras().getInt("state");
		boolean canPay = getIntent().getExtras().getBoolean("canPay");
		int payState = getIntent().getExtras().getInt("payState");
		Log.e("BillDetailActivity", "" + canPay);
		// The button stays visible only when all three hold: state equals BILL_STATE_BILL, canPay
		// is true and payState equals NOT_PAID; failing any one hides it.
		if(orderStatus != AppManager.BILL_STATE_BILL || !canPay || payState != AppManager.NOT_PAID){
			btnPay.setVisibility(View.GONE);
		}
		//type == 2 从服务器加载订单
		if(type == 2){
			loadBill();
		}
		else if(type == 1){	//type == 1 显示本地账单
			hiddenLoading();
			
			List<Food> datas = new ArrayList<Food>();
			// Package dishes are replaced by their component PackageFood rows, so one package of
			// three items plus two single dishes gives five rows.
			for (Food food :AppManager.bill.getBilList()) {
				if(food.isPackage){
					for (PackageFood packageFood : food.getBillPackageFoods()) {
						datas.add(packageFood);
					}
				}
				else{
					datas.add(food);
				}
			}
			mAdapter.setData(datas);
			mAdapter.notifyDataSetChanged();
			
			nameTextView.setText(AppManager.currentBranchInfo.getName());
			numberTextView.setText(AppManager.bill.getCustomerCount() + "人");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.CHINESE);        
			// getTimestamp() is used as milliseconds since the epoch and shown as year-month-day
			// hour:minute.
			String timesString = sdf.format(new Date(AppManager.bill.getTimestamp()));
			Log.v("TAG", timesString);
			dateTextView.setText(timesString);
			countTextView.setText(AppManager.bill.getBillCount() + "");
			priceTextView.setText(AppManager.bill.getBillPriceCount() + "");
			
			return ;
		}
	}
	
	
	private void loadBill(){
		final String membenIdString = "" + AppManager.currentUser.getId();
		final int billId = getIntent().getExtras().getInt("billId");
		
		AsyncExecuter.getInstance().execute(new Runnable() {
			
			@Override
			public void run() {
				
				// Runs on the executor thread; a null result is treated as a failed load.
				mBillInfo = LogicManager.getInstance().getMBill(membenIdString, billId);
				
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (mBillInfo == null) {
							// 加载不成功
							showLoading("网络异常", false);
						} else {
							// 加载成功
							hiddenLoading();
					
							mAdapter.setData(mBillInfo.getDishesJson());
							mAdapter.notifyDataSetChanged();
							
							nameTextView.setText(mBillInfo.getName());
							numberTextView.setText(mBillInfo.getNumber() + "人");
							dateTextView.setText(mBillInfo.getCreateTime());
							countTextView.setText(mBillInfo.getDishCount() + "");
							priceTextView.setText(mBillInfo.getDishPrice() + "");
							//订单状态为2时不可付款
							if(mBillInfo.getState() == AppManager.BILL_STATE_ORDERED){
								btnPay.setVisibility(View.GONE);
							}
						}
					}
				});
			}
		});
	}
	
	/**
	 * 	进入支付
	 */
	private void gotoPayment(){
		
		// The bill is fetched again rather than reusing mBillInfo, so a state change since the
		// screen loaded is caught before paying.
		final String membenIdString = "" + AppManager.currentUser.getId();
		final int billId = getIntent().getExtras().getInt("billId");
		
		AsyncExecuter.getInstance().execute(new Runnable() {
			
			@Override
			public void run() {
				
				mBillInfo = LogicManager.getInstance().getMBill(membenIdString, billId);
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (mBillInfo == null) {
							//加载订单失败
							Toast.makeText(BillDetailActivity.this, "网络异常", 700).show();
						} else {
							//只有状态为1的订单可以进入支付
							if (mBillInfo.getState() != AppManager.BILL_STATE_BILL) {
								btnPay.setVisibility(View.GONE);
								Toast.makeText(BillDetailActivity.this, "您的订单已受理!", 700).show();
								return ;
							}
							
							Intent intent  = new Intent(BillDetailActivity.this, PayActivity.class);
							// All three payment values are passed to PayActivity as strings.
							intent.putExtra("TradeOutId", String.valueOf(mBillInfo.getId()));
							intent.putExtra("Price", String.valueOf(mBillInfo.getDishPrice()));
							intent.putExtra("BranchName", mBillInfo.getName());
							startActivity(intent);
						}
					}
				});
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.img_btn_right) {
			Intent intent = new Intent(BillDetailActivity.this,HomeActivity2.class);
			// FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing HomeActivity2 in
			// the task instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}else {
			super.onClick(v);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.billDetailActivity = null;
	}
	
}
