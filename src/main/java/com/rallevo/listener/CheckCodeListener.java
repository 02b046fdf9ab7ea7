/*
 * Handles the get-code button: it checks the phone field's length, hides the keyboard, starts a
 * 60-second countdown on the button and requests a code on a background thread. The countdown
 * ticks through the Handler given via setHandler, whose owner must hand each message to
 * processMessage. setMPhonEditText and setHandler must both be called before any click. A failure
 * or a null result resets the button at once, while success leaves the countdown running.
 */
package com.rallevo.listener;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.rallevo.entry.ResultBean;
import com.rallevo.pengpeng.R;
import com.rallevo.util.AsyncExecuter;
import com.rallevo.util.LogicManager;
import com.rallevo.view.ToastUtil;

/**
 * 
 * 处理验证码获取的类
 * 
 *
 */

public class CheckCodeListener implements View.OnClickListener{
	private EditText mPhonEditText;
	private Button codeButton;
	private Handler mHandler;
	private Context ctx ;
	/**
	 * DELAY is the countdown length in seconds; MSG_REGET is the message code used for each
	 * one-second tick.
	 */
	private final int DELAY=60,MSG_REGET=1000;
	private int count=DELAY;
	public CheckCodeListener(Context ctx){
		this.ctx=ctx;
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_no_user_check_code:
			String phoneString=mPhonEditText.getText().toString();	
			if(phoneString==null||phoneString.length()==0){
				ToastUtil.showToast("请先输入手机号码", ctx, 700);
				return;
			}
			// Only the length is checked, 11 to 14 characters inclusive; the characters themselves
			// are not validated.
			if(phoneString.length()<11||phoneString.length()>14){
				ToastUtil.showToast("手机号码格式不对", ctx, 700);
				return;
			}
			// Kept so that the countdown ticks and reset can later update this same button.
			codeButton=(Button) v;
			getCode();
			break;
		}
	}
	private void getCode(){
		final String phoneString=mPhonEditText.getText().toString();	
		InputMethodManager imm = (InputMethodManager)ctx. getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPhonEditText.getWindowToken(), 0);
        // The countdown starts before the request is sent, so the button is disabled at once and a
        // second tap cannot start another request.
        regetDelay();
		AsyncExecuter.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				final ResultBean resultBean=LogicManager.getInstance().getValidateCode(phoneString);
				// Result handling is posted to the EditText's thread so the toasts and button
				// changes run on the UI thread.
				mPhonEditText.post(new Runnable() {
					@Override
					public void run() {
						if(resultBean==null){
							reset();
							ToastUtil.showToast("网络异常", ctx, 500);
							return;
						}
						if(resultBean.getResult()==0){
							ToastUtil.showToast("发送成功", ctx, 500);
						}else{
							reset();
							ToastUtil.showToast(resultBean.getMsg()+"", ctx, 500);
						}
					}
				});
			}
		});
	}
	
	private void regetDelay(){
		codeButton.setEnabled(false);
		mHandler.sendEmptyMessageDelayed(MSG_REGET, 1000);
		codeButton.setText(count+"秒后重新点击获取");
	}
	private void reset(){
		count=DELAY;
		codeButton.setEnabled(true);
		codeButton.setText("获取验证码");
		// Removing pending ticks stops a countdown that a failed request interrupted.
		mHandler.removeMessages(MSG_REGET);
	}
	public void processMessage(Message msg){
		switch(msg.what){
			case MSG_REGET:
				// One decrement per tick: from 60 the first tick shows 59. The tick that reaches 0
				// calls reset, which restores 60 and re-enables the button.
				if(count>0){
					count--;
				}
				if(count>0){
					codeButton.setText(count+"秒后重新获取");
					mHandler.sendEmptyMessageDelayed(MSG_REGET, 1000);
				}else{
					reset();
				}
				break;
		}
	}
	public void setMPhonEditText(EditText mPhonEditText) {
		this.mPhonEditText = mPhonEditText;
	}
	public void setHandler(Handler mHandler){
		this.mHandler=mHandler;
	}
}
