/*
 * Handles the pay-now and pay-later buttons. Either path opens the next screen with the trade id
 * given through setTradeOutId. It then finishes the dish-choosing activities held in AppManager
 * and clears the backup bill. Finally it finishes the hosting activity, which ctx must be.
 */
package com.rallevo.listener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.rallevo.manager.AppManager;
import com.rallevo.pengpeng.BillDetailActivity;
import com.rallevo.pengpeng.PayActivity;
import com.rallevo.pengpeng.R;

/**
 * 
 * 选择现在支付还是暂不支付的监听类
 * 
 *
 */
public class SelectPayListener implements View.OnClickListener {
	private Context ctx;
	private String tradeOutId ;
	
	public SelectPayListener(Context ctx){
		this.ctx=ctx;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.btn_pay:
				pay();
				break;
			case R.id.btn_no_pay:
				noPay();
				break;
		}
	}
	//暂不支付
	private void noPay() {
		Intent intent=new Intent(ctx, BillDetailActivity.class);
		// tradeOutId must be a decimal integer string here, because the bill detail screen
		// receives it as an int; pay-now passes it on as a string.
		intent.putExtra("billId", Integer.parseInt(tradeOutId)) ;
		intent.putExtra("type", 2) ;
		intent.putExtra("state", 1) ;
		intent.putExtra("canPay", AppManager.currentBranchInfo.canPayment) ;
		ctx.startActivity(intent);
		finishActivity();		
		((Activity)ctx).finish();
	}
	//现在支付
	private void pay() {
		Intent intent=new Intent(ctx, PayActivity.class);
		intent.putExtra("TradeOutId", tradeOutId);
		// The price sent is the total recomputed from AppManager.bill at the moment of the tap.
		intent.putExtra("Price", String.valueOf(AppManager.bill.getBillPriceCount()));
		intent.putExtra("Branch", AppManager.currentBranchInfo);
		ctx.startActivity(intent);
		finishActivity();
		((Activity)ctx).finish();
	}

	/**
	 * 结束相关的页面和清理添加过菜的列表
	 */
	private void finishActivity(){
		// Each held activity is finished and its static reference set to null, so a later call
		// skips it instead of finishing it again.
		if(AppManager.dishRecommentActivity!=null){
			AppManager.dishRecommentActivity.finish();
			AppManager.dishRecommentActivity=null;
		}
		if(AppManager.dinnerFoodActivity!=null){
			AppManager.dinnerFoodActivity.finish();
			AppManager.dinnerFoodActivity=null;
		}
		
		if(AppManager.backUpBill!=null){
			AppManager.backUpBill.clear();
			AppManager.backUpBill = null;
		}
	}

	public void setTradeOutId(String tradeOutId) {
		this.tradeOutId = tradeOutId;
	}
	
}
