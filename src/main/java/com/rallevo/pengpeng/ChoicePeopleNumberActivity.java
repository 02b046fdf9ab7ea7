/*
 * Lets the user pick a party size and a table, then creates the bill held in AppManager.bill on
 * the server. When no user is logged in, initView and setListener also wire phone and code inputs,
 * which otherwise stay null. addOrder takes scanned text, checks it against the current branch and
 * stores the table id. orderList then sets the customer count, and createBill posts the bill on
 * AsyncExecuter. On success the handler waits, then opens the payment screen or the bill detail
 * depending on canPayment, and closes the ordering screens kept in AppManager.
 */
package com.rallevo.pengpeng;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevo.entry.ResultBean;
import com.rallevo.listener.CheckCodeListener;
import com.rallevo.listener.SeekBarPeopleNumbleListener;
import com.rallevo.listener.TableClickListener;
import com.rallevo.manager.AppManager;
import com.rallevo.util.AsyncExecuter;
import com.rallevo.util.LogicManager;
import com.rallevo.view.ToastUtil;

/**
 * 选择就餐人数
 * 
 */
public class ChoicePeopleNumberActivity extends BaseActivity {

	private TextView tv_people_numble;
	private Button btn_people_table;
	private Button btn_people_no_table;
	private SeekBar SeekBar_people_numble;
	/**
	 * The no_user fields, no_user_people_title and ll_login are set only when no user is logged in
	 * at creation, and stay null otherwise.
	 */
	private EditText no_user_phone;
	private EditText no_user_code;
	private Button btn_no_user_check_code;
	private CheckCodeListener checkCodeListener;
	private TextView no_user_people_title;
	private TextView user_people_title;
	private View ll_login;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_choice_people);
		findView();
		setNavTitle(getString(R.string.book_order));
		initView();
		setListener();
	}

	private void initView(){
		SeekBar_people_numble = (SeekBar) findViewById(R.id.SeekBar_people_numble);
		user_people_title=(TextView)findViewById(R.id.user_people_title);
		tv_people_numble = (TextView) findViewById(R.id.tv_people_numble);
		btn_people_table = (Button) findViewById(R.id.btn_people_table);
		btn_people_no_table = (Button) findViewById(R.id.btn_people_no_table);
		if (AppManager.currentUser == null) {
			no_user_people_title = (TextView) findViewById(R.id.no_user_people_title);
			no_user_people_title.setVisibility(View.VISIBLE);
			user_people_title.setVisibility(View.GONE);
			ll_login=(LinearLayout)findViewById(R.id.ll_login);
			ll_login.setVisibility(View.VISIBLE);
			
			no_user_phone = (EditText) findViewById(R.id.no_user_phone);
			no_user_code = (EditText) findViewById(R.id.no_user_code);
			btn_no_user_check_code = (Button) findViewById(R.id.btn_no_user_check_code);
		}
	}
	
	/**
	 * The seek bar listener writes the count into tv_people_numble, which getCustomerCount later
	 * parses. Only in the logged-out case does the table listener get the handler and the phone
	 * and code inputs, and only then is the check-code listener created.
	 */
	private void setListener(){
		SeekBarPeopleNumbleListener peopleNumbleListener = new SeekBarPeopleNumbleListener(tv_people_numble);
		TableClickListener tableClickListener = new TableClickListener(this);
		if (AppManager.currentUser == null) {
			tableClickListener.setHandler(mHandler);
			tableClickListener.setMPhonEditText(no_user_phone);
			tableClickListener.setMCodeEditText(no_user_code);
			checkCodeListener = new CheckCodeListener(this);
			checkCodeListener.setHandler(mHandler);
			checkCodeListener.setMPhonEditText(no_user_phone);
			btn_no_user_check_code.setOnClickListener(checkCodeListener);
		}

		SeekBar_people_numble.setOnSeekBarChangeListener(peopleNumbleListener);
		btn_people_no_table.setOnClickListener(tableClickListener);
		btn_people_table.setOnClickListener(tableClickListener);

	}
	
	/**
	 * checkCodeListener exists only in the logged-out case, so handler messages are forwarded to
	 * it only then.
	 */
	protected void processMessage(Message msg) {
		super.processMessage(msg);
		if (checkCodeListener != null)
			checkCodeListener.processMessage(msg);
	}
	
	/**
	 * Text that is not an integer makes parseInt throw a NumberFormatException.
	 */
	public int getCustomerCount(){
		return Integer.parseInt(tv_people_numble.getText().toString().trim());
	}

	/**
	 * 已选择桌号，验证二位码，请菜单，并下订单
	 * 
	 * @param twoDimCodeInfo
	 *            扫描的二维码信息
	 */
	public void addOrder(String twoDimCodeInfo) {
		if (twoDimCodeInfo == null) {
			Toast.makeText(this, R.string.toast_2dimcode_scan_failed,
					Toast.LENGTH_SHORT).show();
			// 二维码扫描失败
			return;
		}

		// For example, "12;5" while branch 12 is selected returns 0 and places the order. "12;9"
		// under branch 7 returns -2, and "abc" returns -1.
		int res = checkTwoDimCodeResult(twoDimCodeInfo);

		if (res == -1) {
			// 二维码解析异常
			ToastUtil.showToast(getResources().getString(
					R.string.toast_2dimcode_decode_error), this, 1000);
		} else if (-2 == res) {
			// 当前扫描二维码所表示餐厅与所选餐厅不符合
			ToastUtil
					.showToast(
							getResources().getString(
									R.string.toast_2dimcode_info_not_match),
							this, 1000);
		} else {
			orderList();
		}
	}

	/**
	 * 下单页面
	 */
	public void orderList() {
		// The 5000 ms toast stays up while the request runs. createBill later replaces its text
		// and dismisses it through ToastUtil.setMessage and dismissDelay.
		ToastUtil.showToast("正在下单...", this, 5000);
		AppManager.bill.setCustomerCount(getCustomerCount());
		createBill();
	}
	/**
	 * Switches back to the logged-in layout. It uses views that initView assigns only when no user
	 * was logged in.
	 */
	public void dismissView(){
		no_user_people_title.setVisibility(View.GONE);
		user_people_title.setVisibility(View.VISIBLE);
		ll_login.setVisibility(View.GONE);
	}

	private void createBill() {
		// Requires both AppManager.currentUser and currentBranchInfo to be non-null. The bill
		// takes the member id from the user and the branch id from the branch.
		AppManager.bill.setMemberId(AppManager.currentUser.getId());
		AppManager.bill.setBranchId(AppManager.currentBranchInfo.getId());
		AsyncExecuter.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				final ResultBean result = LogicManager.getInstance().createBill(
						AppManager.bill);
				// A result code of 0 means the bill was created, and its id is passed on as the
				// trade id. A null result shows a network error, and any other code shows the
				// server message.
				if (result != null && result.getResult() == 0) {
					final String tradeOutId = result.getId();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							ToastUtil.setMessage("下单成功了");
							ToastUtil.dismissDelay(700);
							// The 1000 ms delay lets the 700 ms success toast dismiss before the
							// next screen opens.
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (AppManager.currentBranchInfo.canPayment) {
										Intent intent = new Intent(
												ChoicePeopleNumberActivity.this,
												SelectPayActivity.class);
										intent.putExtra("TradeOutId",
												tradeOutId);
										startActivity(intent);
										finishActivity();
										finish();
									} else {
										noPay(tradeOutId);
									}
								}
							}, 1000);
						}
					});
				} else {
					final String message = result == null ? "网络异常,下单失败,请重新下单"
							: result.getMsg();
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

	private void noPay(String tradeOutId) {
		Intent intent = new Intent(ChoicePeopleNumberActivity.this,
				BillDetailActivity.class);
		intent.putExtra("type", 2);
		// tradeOutId must be an integer string here, or parseInt throws.
		intent.putExtra("billId", Integer.parseInt(tradeOutId));
		intent.putExtra("state", 1);
		intent.putExtra("canPay", AppManager.currentBranchInfo.canPayment);
		finish();
		startActivity(intent);
		finishActivity();
		finish();
	}

	/**
	 * 订单已完成，关闭推荐菜单和点餐界面
	 */
	private void finishActivity() {
		// Finishes the recommendation and dinner screens kept in AppManager and clears the backup
		// bill, nulling each reference after use.
		if (AppManager.dishRecommentActivity != null) {
			AppManager.dishRecommentActivity.finish();
			AppManager.dishRecommentActivity = null;
		}
		if (AppManager.dinnerFoodActivity != null) {
			AppManager.dinnerFoodActivity.finish();
			AppManager.dinnerFoodActivity = null;
		}
		if (AppManager.backUpBill != null) {
			AppManager.backUpBill.clear();
			AppManager.backUpBill = null;
		}
	}

	/**
	 * 校验二维码解码结果,设置相应的属性
	 * <p>
	 * -1 解码错误 -2 此桌号不属于当前所选餐厅 0 扫描结果正确
	 */
	private int checkTwoDimCodeResult(String twoDimCodeInfo) {
		int result = 0;
		String decodeString = twoDimCodeInfo;
		// The expected form is the branch id and the table id joined by one semicolon. For
		// example, "12;5" splits into two parts, while "12" or "12;5;7" gives another length and
		// returns -1.
		String[] infoArr = decodeString.split(";");
		if (infoArr.length != 2) {
			result = -1;
		} else {

			// A part that is not an integer is a decode error too.
			int tableId, branchId;
			try {
				tableId = Integer.parseInt(infoArr[1].trim());
				branchId = Integer.parseInt(infoArr[0].trim());
			} catch (NumberFormatException e) {
				return -1;
			}
			// Only a code for the current branch stores its table id in AppManager.bill. A
			// mismatch returns -2 and leaves the bill unchanged.
			if (branchId != AppManager.currentBranchInfo.getId()) {
				result = -2;
			} else {
				AppManager.bill.setTableId(tableId);
			}
		}
		return result;
	}

}
