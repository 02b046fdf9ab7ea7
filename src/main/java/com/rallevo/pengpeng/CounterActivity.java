/*
 * Shows the signed-in user's phone, name, birthday and gender from AppManager.currentUser and
 * saves edits to the server. The confirm button and the right toolbar toggle both build a fresh
 * LoginInfo from the fields and hand it to modifyUser. modifyUser calls LogicManager on
 * AsyncExecuter and handles the reply on mHandler. On success it copies the values into the shared
 * user object and stores them with saveLoginInfo.
 */
package com.rallevo.pengpeng;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rallevo.entry.LoginInfo;
import com.rallevo.entry.ResultBean;
import com.rallevo.manager.AppManager;
import com.rallevo.util.AsyncExecuter;
import com.rallevo.util.LogicManager;
import com.rallevo.view.DatePickerDialog;
import com.rallevo.view.ToastUtil;

/**
 * 账户信息
 */
public class CounterActivity extends BaseActivity {
	private TextView phoneTextView;
	private EditText nameEdiTextView;
	private TextView birthdayTextView;
	private RadioGroup mGroup;
	private LoginInfo mLoginInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_counter);
		setNavTitle("账户信息");
		findView();
	}
	
	@Override
	protected void findView() {
		super.findView();
		mGroup = (RadioGroup) findViewById(R.id.gender_group);
		phoneTextView = (TextView) findViewById(R.id.counter_phone);
		nameEdiTextView = (EditText) findViewById(R.id.counter_name);
		birthdayTextView = (TextView) findViewById(R.id.counter_birthday);
		birthdayView = findViewById(R.id.birthday_layout);
		birthdayView .setOnClickListener(this);
		nameEdiTextView.setEnabled(true);
		birthdayView.setEnabled(true);
		// mLoginInfo is the same object as AppManager.currentUser, so the updates made in
		// modifyUser are visible through AppManager. Both the user and the user's name must be
		// non-null here.
		mLoginInfo = AppManager.currentUser;
		phoneTextView.setText(mLoginInfo.getPhone());
		nameEdiTextView.setText(mLoginInfo.getName());
		birthdayTextView.setText(mLoginInfo.getBirthDay());
		// This places the cursor after the existing name.
		nameEdiTextView.setSelection(mLoginInfo.getName().length());
		findViewById(R.id.btn_ok).setOnClickListener(this);
		// 性别: 0 为男, 其他为女
		int genderButtonId  = mLoginInfo.getGender() == 0 ? R.id.btn_gender_man : R.id.btn_gender_women;
		mGroup.check(genderButtonId);
	}
	
	/**
	 * editEnable follows the right toolbar button. True means the complete icon is showing and a
	 * second tap saves.
	 */
	private boolean editEnable = false;
	private View birthdayView;
	
	private void modifyUser(final LoginInfo loginInfo){
		ToastUtil.showToast("正在保存修改", this);
		AsyncExecuter.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// The request carries the new LoginInfo only. mLoginInfo stays unchanged until the
				// server accepts the change.
				final ResultBean bean = LogicManager.getInstance().modifyUser(loginInfo);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if(bean == null){
							ToastUtil.setMessage("网络异常", 700);
						}else{
							if(bean.getResult() == 0){
								//保存成功
								mLoginInfo.setName(loginInfo.getName());
								mLoginInfo.setBirthDay(loginInfo.getBirthDay());
								mLoginInfo.setGender(loginInfo.getGender());
								LogicManager.getInstance().saveLoginInfo(mLoginInfo);
								// After a successful save the fields are locked until edit mode is
								// entered again.
								nameEdiTextView.setEnabled(false);
								birthdayView.setEnabled(false);
							}else{
								// On rejection the toggle is reverted, the fields reopen and the icon
								// follows the toggle, so the user can correct the input and save again.
								editEnable = !editEnable;
								nameEdiTextView.setEnabled(true);
								birthdayView.setEnabled(true);
								nameEdiTextView.setSelection(nameEdiTextView.getText().toString().length());
								setRightButton(editEnable ? R.drawable.selector_btn_complete : R.drawable.selector_btn_editor);
							}
							// The server's message is shown for both accepted and rejected
							// changes.
							ToastUtil.setMessage(bean.getMsg(), 700);
						}
					}
				});
				
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.birthday_layout: {
			DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.ISetSelectData() {
				@Override
				public void setData(int year, int month, int day) {
					// Month and day are zero-padded to two digits, so 3 and 7 become "03" and
					// "07". They are used exactly as the dialog passes them.
					String birthday = new StringBuilder().append(year)
							.append("-")
							.append(String.format("%02d", month))
							.append("-")
							.append(String.format("%02d", day)).toString();
					birthdayTextView.setText(birthday);
				}
			});
			dialog.show();
			break;
		}
		case R.id.btn_ok: {
			//保存修改
			LoginInfo info = new LoginInfo();
			info.setId(mLoginInfo.getId());
			info.setPhone(mLoginInfo.getPhone());
			info.setName(nameEdiTextView.getText().toString());
			info.setBirthDay(birthdayTextView.getText().toString());
			// The man button maps to 0 and anything else to 1, which mirrors how findView reads
			// the gender.
			info.setGender(mGroup.getCheckedRadioButtonId() == R.id.btn_gender_man ? 0 : 1);
			modifyUser(info);
			break;
		}
		case R.id.img_btn_right: {
			// The first tap switches to the complete icon and edit mode. The next tap switches
			// back and saves.
			if(!editEnable){
				setRightButton(R.drawable.selector_btn_complete);
			}else{
				setRightButton(R.drawable.selector_btn_editor);
			}
			editEnable = !editEnable;
			if(editEnable){
				//如果可以编辑
				nameEdiTextView.setEnabled(true);
				nameEdiTextView.setSelection(nameEdiTextView.getText().toString().length());
				birthdayView.setEnabled(true);
				// Entering edit mode returns early, so no request is sent until the toggle is
				// tapped again.
				return;
				
			}
			//保存修改
			LoginInfo info = new LoginInfo();
			info.setId(mLoginInfo.getId());
			info.setPhone(mLoginInfo.getPhone());
			info.setName(nameEdiTextView.getText().toString());
			info.setBirthDay(birthdayTextView.getText().toString());
			info.setGender(mGroup.getCheckedRadioButtonId() == R.id.btn_gender_man ? 0 : 1);
			modifyUser(info);
			break;
		}
		default:
			break;
		}
	}
}
