/*
 * Shows the shared bill in AppManager.bill grouped by food category, keeps its memo and the
 * pay-now choice, and submits it to the server. Every onResume refreshes the count and total text
 * and rebuilds the category groups, then sets a new adapter through mHandler. A bill is submitted
 * either with a table taken from a scanned code (addOrder, then checkTwoDimCodeResult) or with no
 * table, and both routes go through the confirm dialog. createBill does the network call on the
 * AsyncExecuter thread and posts results back through mHandler. On success it opens the payment or
 * bill detail screen based on AppManager.payNow and finishes the menu screens stored in
 * AppManager.
 */
package com.rallevo.pengpeng;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevo.adapter.BillAdapter;
import com.rallevo.entry.Bill;
import com.rallevo.entry.Food;
import com.rallevo.entry.FoodCategory;
import com.rallevo.entry.PackageFood;
import com.rallevo.entry.ResultBean;
import com.rallevo.manager.AppManager;
import com.rallevo.util.AsyncExecuter;
import com.rallevo.util.Base64Decode;
import com.rallevo.util.LogicManager;
import com.rallevo.view.AmazingListView;
import com.rallevo.view.ConfirmOrderDialog;
import com.rallevo.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单详情
 */
public class OrderDetailActivity extends BaseActivity {
	AmazingListView mListView;
	private BillAdapter mAdapter;
	private List<Pair<FoodCategory, List<Food>>> data;
	private ArrayList<FoodCategory> mCategories;
	private TextView countTextView;
	private TextView totalPriceTextView;
	private EditText memoEditText;
	private RadioButton rbPay;
	private RadioGroup rgPay;
	private RadioButton rbNotPay;
	private ConfirmOrderDialog confirmOrderDialog;
	
	// 关于餐品详情的请求码
	public final static int REQ_CODE_EDIT_FOOD = 10;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		findView();
		if(AppManager.currentBranchInfo!=null){
			setNavTitle(AppManager.currentBranchInfo.getName());
		}
        
		
		memoEditText = (EditText)findViewById(R.id.bill_memo);
		mListView = (AmazingListView)findViewById(R.id.bill_list);
		countTextView = (TextView)findViewById(R.id.bill_count_text);
		totalPriceTextView = (TextView)findViewById(R.id.bill_price_total_text);
		rbPay = (RadioButton)findViewById(R.id.rbPay);
		rbNotPay = (RadioButton)findViewById(R.id.rbNotPay);
		rgPay = (RadioGroup)findViewById(R.id.rgPay);
		// When the branch cannot take payment, "not pay" is checked and the pay option is
		// disabled, so payNow can only be set to false later.
		if(!AppManager.currentBranchInfo.getCanPayment()){
			rbNotPay.setChecked(true);
			rbPay.setEnabled(false);
		}
		
		findViewById(R.id.btn_create_bill).setOnClickListener(this);
		findViewById(R.id.btn_create_bill_no_table).setOnClickListener(this);
		
		memoEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit copies the whole memo into the shared bill, so the memo is kept
				// without a separate save step.
				String billMemo = memoEditText.getText().toString();
				AppManager.bill.setMemo(billMemo);
			}
		});
	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This runs on each return to the screen, so the totals and groups match whatever
		// AppManager.bill holds at that moment.
		setBillInfo();
		loadData();
	}
	
	private void setBillInfo(){
		Bill bill = AppManager.bill;
		// Appending "" turns the number into text, because an int passed to setText is read as a
		// string resource id.
		countTextView.setText(bill.getBillCount()+"");
		totalPriceTextView.setText(bill.getBillPriceCount()+"");
		
	}
	
	private void startScanTwoDimCode(){
		if(AppManager.bill!=null && AppManager.bill.getBillCount()>0){
			LogicManager.getInstance().startScan(this, 1002);
		}
	}
	
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_create_bill: {
				// 去选择用餐人数的界面
				if(rbPay.isChecked()){
					// The choice is stored in AppManager.payNow because createBill's success path
					// reads it later to pick the payment or bill detail screen.
					AppManager.payNow = true;
				}else{
					AppManager.payNow = false;
				}
				Intent intent = new Intent(this, ChoicePeopleNumberActivity.class);
				startActivity(intent);
				finish();
			}
			
			break;

		case R.id.btn_create_bill_no_table: {
				// 不选桌号直接下单, 未登录时去登录界面
				if(rbPay.isChecked()){
					AppManager.payNow = true;
				}else{
					AppManager.payNow = false;
				}
				// With no logged-in user this screen stays open behind the login screen, because
				// createBill reads currentUser's id.
				if (AppManager.currentUser == null) {
					Intent intentLogin = new Intent(this, LoginActivity.class);
					startActivity(intentLogin);

				} else {
					// Table id 0 with a fixed name marks a bill without a table, and the confirm
					// dialog shows that name.
					AppManager.bill.setTableId(0);
					AppManager.bill.setTableName("未选择");
					showConfirmDialog();
				}
			}
			
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * For each category in AppManager.foodCategories order, every bill food with a matching
	 * category id is collected, and a package food adds its single-portion PackageFood entries in
	 * place of itself. Categories with no matches are skipped, so mCategories and data stay
	 * parallel and in the same order. Example: one plain dish plus a package with two portions,
	 * both in category A and none in B, give the single pair (A, [dish, portion, portion]).
	 */
	private void loadData() {
		mCategories = new ArrayList<FoodCategory>();
		data = new ArrayList<Pair<FoodCategory, List<Food>>>();
		for(FoodCategory category: AppManager.foodCategories){
			FoodCategory itemCategory=null;
			List<Food> categoryFoods=null;
			for(Food food: AppManager.bill.bilList){
				if(category.getId()==food.getCategoryId()){
					if(categoryFoods==null){categoryFoods = new ArrayList<Food>();};
					if(food.isPackage){
						List<PackageFood> packageFoods = food.getBillPackageFoods();
						for(PackageFood packageFood : packageFoods){
							categoryFoods.add(packageFood);
						}
					} else {
						categoryFoods.add(food);
					}
					// The pair holds the same list that later matches keep appending to, so adding
					// it once on the first match is enough.
					if(itemCategory==null){
						mCategories.add(category);
						itemCategory = category;	
						data.add(new Pair<FoodCategory, List<Food>>(category,categoryFoods));
					}
					
				}
			}
		}
		
		// 通过handler设置适配器
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// A new adapter is built each time because loadData creates fresh data and
				// mCategories lists rather than changing the old ones.
				mAdapter = new BillAdapter(data, OrderDetailActivity.this, mCategories);
				mListView.setAdapter(mAdapter);
				
			}
		});
		
		
	}
	
	

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQ_CODE_EDIT_FOOD:{
					// This only redraws the current lists. onResume runs after this and rebuilds
					// them anyway; a recreated screen has no lists before it.
					if(mAdapter != null)
						mAdapter.notifyDataSetChanged();
			}
			
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * 处理扫描得到的二维码信息
	 * 
	 * @param twoDimCodeInfo
	 */
	public void addOrder(String twoDimCodeInfo){
		if(twoDimCodeInfo == null){
			Toast.makeText(this, R.string.toast_2dimcode_scan_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The result is -1 for an unreadable code, -2 for another branch, and 0 once the table has
		// been written into the bill.
		int res = checkTwoDimCodeResult(twoDimCodeInfo);
		if(res == -1){
			ToastUtil.showToast(getResources().getString(R.string.toast_2dimcode_decode_error), OrderDetailActivity.this, 1000);
		}else if(-2 == res){
			ToastUtil.showToast(getResources().getString(R.string.toast_2dimcode_info_not_match), OrderDetailActivity.this, 1000);
		}else{
			// 二维码可用
				showConfirmDialog();
		}
	}
	
	private void showConfirmDialog(){
		// The dialog shows the bill's current table name, and confirming stores the returned count
		// as the customer count before submitting; cancelling leaves the bill unchanged.
		confirmOrderDialog = new ConfirmOrderDialog(this, AppManager.bill.getTableName(),
				new ConfirmOrderDialog.ConfirmProcess() {
					
					@Override
					public void doConfirm(int count) {
						ToastUtil.showToast("正在下单...", OrderDetailActivity.this, 5000);
						AppManager.bill.setCustomerCount(count);
						createBill();
						
					}

					@Override
					public void doCancel() {
						
					}
				});
		
		confirmOrderDialog.show();
	}
	
	private void createBill(){
    	// Member and branch ids are stamped onto the shared bill just before sending, so
    	// currentUser and currentBranchInfo must be set by now.
    	AppManager.bill.setMemberId(AppManager.currentUser.getId());
    	AppManager.bill.setBranchId(AppManager.currentBranchInfo.getId());

    	AsyncExecuter.getInstance().execute(new Runnable() {
    		
    		@Override
    		public void run() {
    			ResultBean bean = LogicManager.getInstance().createBill(AppManager.bill);
    			// Success needs both a response and a result of 0, and any other case goes to the
    			// failure branch.
    			if(bean != null  && bean.getResult()==0){
    				// The new bill's id is passed to PayActivity as text and parsed as an int for
    				// BillDetailActivity.
    				final String tradeOutId = bean.getId();
    				// 下单成功
    				mHandler.post(new Runnable() {
    					
    					@Override
    					public void run() {
    						
    						// 提示用户下单成功,0.7秒后关闭提示
    						ToastUtil.setMessage("下单成功了");
    						// The success message closes after 700 ms, while the screen change
    						// waits 1000 ms, so the message is seen before this screen goes away.
    						ToastUtil.dismissDelay(700);
    						mHandler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									// 判断用户是否点了随即买单
									if(AppManager.payNow){
										// 跳转支付界面
										finish();
										Intent intent = new Intent(OrderDetailActivity.this, PayActivity.class);
										intent.putExtra("TradeOutId", tradeOutId);
										// The price sent to payment is the shared bill's total,
										// turned into text.
										intent.putExtra("Price", String.valueOf(AppManager.bill.getBillPriceCount()));
										intent.putExtra("Branch", AppManager.currentBranchInfo);
										startActivity(intent);
										finish();
									} else {
										// 如果没有点击马上支付 , 跳转至订单详情界面
										finish();
										Intent intent = new Intent(OrderDetailActivity.this, BillDetailActivity.class);
										intent.putExtra("type", 2);		
										intent.putExtra("billId", Integer.parseInt(tradeOutId));
										startActivity(intent);
									}
									// Finishing the menu screens and dropping the backup bill
									// means back navigation from the payment or the bill detail
									// does not return into the ordering flow.
									if(AppManager.dishRecommentActivity!=null){
										AppManager.dishRecommentActivity.finish();
										AppManager.dishRecommentActivity = null;
									}
									if(AppManager.dinnerFoodActivity!=null){
										AppManager.dinnerFoodActivity.finish();
										AppManager.dinnerFoodActivity=null;
									}
									
									if(AppManager.backUpBill!=null){
										AppManager.backUpBill.clear();
										AppManager.backUpBill = null;
									}
									
									finish();
									
								}
							}, 1000);
    						
    					}
    				});
    				
    			} else {
    				// 下单失败
    				final String message ;
    				// A missing response is reported as a network failure, and otherwise the
    				// server's own message is shown.
    				if(bean==null)
    					message = "网络异常,下单失败,请重新下单";
    				else 
    					message = bean.getMsg();
    				mHandler.post(new Runnable() {
    					
    					@Override
    					public void run() {
    						ToastUtil.setMessage(message);
    						ToastUtil.dismissDelay(700);
    					}
    				});
    			}
    		}
    	});
	
	}
	
	/**
	 * 检查二维码的合法性
	 * @param twoDimCodeInfo 二维码信息
	 * @return 
	 * -1:无法解析二维码
	 * -2:餐厅不匹配
	 * 0:二维码可用
	 */
	private int checkTwoDimCodeResult(String twoDimCodeInfo){
		// -1 stays the result when decoding fails, when the text does not split into exactly 4
		// fields, and when an id is not a number.
		int result = -1;
		byte[] bytes = null;
		try {
			bytes = Base64Decode.decode(twoDimCodeInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(bytes!=null){
			// The decoded bytes are read with the platform default charset and must split on ";"
			// into exactly four fields: branch id, table id, table name, and a fourth field that
			// is not read. Example: fields 12, 5, A3 with current branch 12 set table 5 named "A3"
			// and return 0, while branch 7 returns -2.
			String[] infoArr = new String(bytes).split(";");
			if(infoArr.length == 4){
				int tableId, branchId;
				try {
					tableId = Integer.parseInt(infoArr[1].trim());
					branchId = Integer.parseInt(infoArr[0].trim());
				} catch (NumberFormatException e) {
					return result;
				}
				// The table is written only on a branch match, so a code from another branch
				// leaves the bill's table as it was.
				if(branchId != AppManager.currentBranchInfo.getId()){
					result = -2;
				}else{
					String tableName = infoArr[2];
					AppManager.bill.setTableId(tableId);
					AppManager.bill.setTableName(tableName);
					result = 0;
				}
			}
		}
		return result;
	}
	

	
	
}
