/*
 * Shows one bill's branch, number and amount from the launching intent and pays it when the pay
 * button is pressed. The pay click disables the button, builds an order string from the three kept
 * fields, and hands the blocking SDK call to AsyncExecuter's pool. The outcome is posted back
 * through mHandler, so the tip text and the button change on the UI thread. The button comes back
 * only when payment did not succeed.
 */
package com.rallevo.pengpeng;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.rallevo.entry.BranchInfo;
import com.rallevo.util.AsyncExecuter;

/**
 * Pays a bill: shows its branch, number ("TradeOutId") and amount ("Price") and hands the payment
 * to the payment SDK; the branch comes as "Branch" or its name as "BranchName".
 */
public class PayActivity extends BaseActivity {
	private String mTradeOutId;
	private String mPrice;
	private String mBranchName;
	private TextView mTipsTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_main);
		findView();
		setNavTitle("支付");
		Bundle extras = getIntent().getExtras();
		mTradeOutId = extras.getString("TradeOutId");
		mPrice = extras.getString("Price");
		BranchInfo branch = (BranchInfo) extras.getSerializable("Branch");
		// A serialized BranchInfo wins; "BranchName" is read only when "Branch" is absent.
		mBranchName = branch != null ? branch.getName() : extras.getString("BranchName");
		((TextView) findViewById(R.id.product_subject)).setText(mBranchName);
		((TextView) findViewById(R.id.productId)).setText("订单号: " + mTradeOutId);
		((TextView) findViewById(R.id.product_price)).setText(mPrice + "元");
		mTipsTextView = (TextView) findViewById(R.id.tv_tips);
		// The activity is its own listener, and onClick passes every click to BaseActivity first.
		findViewById(R.id.pay).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.pay) {
			// Disabled before the work starts, so a second tap cannot start a second payment while
			// one is running.
			v.setEnabled(false);
			mTipsTextView.setText("正在支付...");
			// The order is key=value pairs joined by '&': out_trade_no, subject, total_fee.
			final String order = "out_trade_no=" + mTradeOutId + "&subject=" + mBranchName + "&total_fee=" + mPrice;
			AsyncExecuter.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					// Runs on a pool thread; the pay call gets the handler and the activity, and
					// isPaid turns its answer into a yes/no.
					final boolean paid = AliPay.isPaid(new AliPay(PayActivity.this, mHandler).pay(order));
					// Views may only be changed on the UI thread, so the result goes back through
					// the handler.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Re-enabled only on failure, so a paid bill cannot be paid again from
							// this screen.
							findViewById(R.id.pay).setEnabled(!paid);
							mTipsTextView.setText(paid ? "支付成功" : "支付未成功, 订单仍未支付");
						}
					});
				}
			});
		}
	}
}
