/*
 * Handles the two confirm buttons on the guest-count screen: one scans a table code, the other
 * orders without a table. With no user logged in, it first validates the phone and code fields and
 * logs in on a background thread. On success it saves the login and, after 400 ms, runs the same
 * action the tapped button would have. ctx must be a ChoicePeopleNumberActivity, and both
 * EditTexts and the Handler must be set before a click.
 */
package com.rallevo.listener;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.rallevo.entry.LoginInfo;
import com.rallevo.manager.AppManager;
import com.rallevo.pengpeng.ChoicePeopleNumberActivity;
import com.rallevo.pengpeng.R;
import com.rallevo.util.AsyncExecuter;
import com.rallevo.util.LogicManager;
import com.rallevo.view.ToastUtil;

/**
 * 
 * 选择就餐人数（）确定按钮的监听类
 *
 */

public class TableClickListener implements View.OnClickListener {
	private EditText mCodeEditText;
	private EditText mPhonEditText;
	private Handler mHandler;
	private Context ctx;
	private Button orderListButton;
	
	public TableClickListener(Context ctx){
		this.ctx=ctx;
	}

	@Override
	public void onClick(View v) {
		// Stored so that the asynchronous login callbacks can re-enable this same button.
		orderListButton = (Button)v;
		//判断有没有登录，如果是登录了，就进行相关的扫描动作果没有登录，就进行登录操作
		if(AppManager.currentUser==null){
			String phoneString=mPhonEditText.getText().toString();			
			if(phoneString==null||phoneString.length()==0){
				ToastUtil.showToast("请先输入手机号码", ctx, 700);
				return;
			}
			// Same 11-to-14-character length rule as the get-code button.
			if(phoneString.length()<11||phoneString.length()>14){
				ToastUtil.showToast("手机号码格式不对", ctx, 700);
				return;
			}
			String codeString=mCodeEditText.getText().toString();
			if(codeString==null||codeString.length()==0){
				ToastUtil.showToast("请先输入手机验证码", ctx, 700);
				return;
			}
			//登录成功后根据按钮的id决定后续操作
			v.setEnabled(false);
			// Disabled before login so repeated taps cannot send parallel logins; both the failure
			// and the success paths re-enable it.
			login(v.getId()) ;
		}else{
			int id = v.getId();
			switch(id){
				case R.id.btn_people_table:
					startScanTwoDimCode();
					break;
				case R.id.btn_people_no_table:
					beginActivity();
					break;
			}
		}
	}
	
	private void startScanTwoDimCode(){
		// Scanning starts only when the shared bill exists and holds at least one item; otherwise
		// the tap does nothing. 1002 is passed as the request code.
		if(AppManager.bill!=null&&AppManager.bill.getBillCount()>0){
			LogicManager.getInstance().startScan((Activity)ctx,1002);
		}
	}
	
	private void beginActivity(){
		// No table: table id 0 and a placeholder name go on the shared bill before the order list
		// opens. AppManager.bill must be non-null here, since this path does not check it.
		AppManager.bill.setTableId(0) ;
		AppManager.bill.setTableName("未选择");
		((ChoicePeopleNumberActivity)ctx).orderList(); 
	}

	public void setMPhonEditText(EditText mPhonEditText) {
		this.mPhonEditText = mPhonEditText;
	}
	public void setMCodeEditText(EditText mCodeEditText){
		this.mCodeEditText=mCodeEditText;
	}
	public void setHandler(Handler mHandler){
		this.mHandler=mHandler;
	}
	
	/**
	 * 登录
	 */
	private void login(final int viewId){
		final String phoneString=mPhonEditText.getText().toString();		
		final String codeString=mCodeEditText.getText().toString();
		InputMethodManager imm = (InputMethodManager)ctx. getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mPhonEditText.getWindowToken(), 0);	
			String msg="正在登录";
		ToastUtil.showToast(msg+"", ctx, 2000);
		AsyncExecuter.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				final LoginInfo loginInfo=LogicManager.getInstance().login(phoneString, codeString);
				// Null means the request failed, and a non-zero result carries the server's
				// message. Both cases re-enable the button and show a toast through the Handler.
				if(loginInfo==null||loginInfo.getResult()!=0){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							orderListButton.setEnabled(true);
							if(loginInfo==null)
								ToastUtil.showToast("网络异常", ctx, 700);
							else
								ToastUtil.showToast(loginInfo.getMsg(), ctx, 700);
						}
					});
					return;
				}else{
					loginInfo.setPhone(phoneString);
					// The user is stored from the background thread; saving it and the toast then
					// run on the UI thread.
					AppManager.currentUser=loginInfo;
					mPhonEditText.post(new Runnable() {
						@Override
						public void run() {
							LogicManager.getInstance().saveLoginInfo(loginInfo);
							ToastUtil.showToast("登录成功", ctx, 400);
							// The 400 ms delay matches the success toast's duration before the
							// view is dismissed and the button's action runs.
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									((ChoicePeopleNumberActivity)ctx).dismissView();
									orderListButton.setEnabled(true);
									// viewId selects the follow-up action with the same cases
									// onClick uses for a logged-in user.
									switch(viewId){
									case R.id.btn_people_table:
										startScanTwoDimCode();
										break;
									case R.id.btn_people_no_table:
										beginActivity();
										break;
									};
								}
							}, 400);
						}
					});
				}
			}
		});
	}
}
