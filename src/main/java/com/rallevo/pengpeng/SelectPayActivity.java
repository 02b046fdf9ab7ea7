/*
 * Shows a title-less screen with two buttons for choosing whether to pay an order. The
 * "TradeOutId" extra is read in onCreate before setListener runs, so the one SelectPayListener
 * shared by both buttons gets the trade id. initView must also run first so that both buttons are
 * found.
 */
package com.rallevo.pengpeng;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;

import com.rallevo.listener.SelectPayListener;

public class SelectPayActivity extends Activity {

	private Button btn_no_pay;
	private Button btn_pay;
	private String tradeOutId;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_select_pay);
		tradeOutId = getIntent().getStringExtra("TradeOutId");
		initView();
		setListener();
	}
	
	/**
	 * 初始化界面
	 */
	private void initView() {
		btn_no_pay = (Button) findViewById(R.id.btn_no_pay);
		btn_pay = (Button) findViewById(R.id.btn_pay);
	}
	
	/**
	 * 设置监听器
	 */
	private void setListener() {
		SelectPayListener payListener = new SelectPayListener(this);
		payListener.setTradeOutId(tradeOutId);
		btn_no_pay.setOnClickListener(payListener);
		btn_pay.setOnClickListener(payListener);
	}
}
