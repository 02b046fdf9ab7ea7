/*
 * Signs a user in either by phone number plus SMS verification code or through a social platform
 * account. Server calls run on AsyncExecuter, and their results come back to the UI thread through
 * view.post or mHandler. Social login reuses a user id the platform already holds; otherwise it
 * asks the platform for user info and continues in onComplete, and both routes end in login(3). If
 * the server reports that no phone is bound, the social buttons are hidden and the bind tip is
 * shown, so the next login tap binds instead with login(2). On success the user is stored and the
 * activity finishes, sometimes opening a follow-up screen first.
 */
package com.rallevo.pengpeng;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.rallevo.entry.LoginInfo;
import com.rallevo.entry.ResultBean;
import com.rallevo.manager.AppManager;
import com.rallevo.util.AsyncExecuter;
import com.rallevo.util.LogicManager;
import com.rallevo.view.ToastUtil;

import java.util.HashMap;

public class LoginActivity extends BaseActivity implements Handler.Callback, PlatformActionListener {

	/**
	 * Message codes sent through UIHandler to handleMessage; MSG_USERID_FOUND, MSG_LOGIN and
	 * MSG_AUTH_COMPLETE show nothing there.
	 */
	private static final int		MSG_USERID_FOUND	= 1;
	private static final int		MSG_LOGIN			= 2;
	private static final int		MSG_AUTH_CANCEL		= 3;
	private static final int		MSG_AUTH_ERROR		= 4;
	private static final int		MSG_AUTH_COMPLETE	= 5;
	private EditText				mPhonEditText;
	private EditText				mCodeEditText;
	View							btnQQ;
	View							btnSina;
	Button							codeButton;

	/**
	 * Countdown length in seconds before a new code can be requested; count runs down from this
	 * and reset restores it.
	 */
	final int						DELAY				= 60;
	/**
	 * Once-per-second countdown tick handled in processMessage.
	 */
	final int						MSG_REGET			= 100;
	int								count				= DELAY;
	/**
	 * Its visibility decides whether a login tap binds a social account or logs in by phone;
	 * bindSNS makes it visible.
	 */
	View							tipView;
	/**
	 * Follow-up screen code read from the launching intent's "next" extra after a successful
	 * login.
	 */
	int								next;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setNavTitle("登录");
		ShareSDK.initSDK(this);
		findView();
	}

	@Override
	protected void onDestroy() {
		ShareSDK.stopSDK(this);
		super.onDestroy();
	}

	@Override
	protected void findView() {
		super.findView();
		mPhonEditText = (EditText) findViewById(R.id.number_edit);

		mCodeEditText = (EditText) findViewById(R.id.check_code_edit);

		// A saved phone is prefilled and focus goes straight to the code field; with none saved,
		// the phone field gets focus.
		SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
		String phone = sp.getString("phone", "");
		if (phone != null && phone.length() > 0)
			mCodeEditText.requestFocus();
		else
			mPhonEditText.requestFocus();

		mPhonEditText.setText(phone);

		findViewById(R.id.btn_login).setOnClickListener(this);

		btnQQ = findViewById(R.id.btn_qq);
		btnQQ.setOnClickListener(this);

		btnSina = findViewById(R.id.btn_sina);
		btnSina.setOnClickListener(this);

		codeButton = (Button) findViewById(R.id.btn_check_code);
		codeButton.setOnClickListener(this);

		tipView = findViewById(R.id.bind_tip_text);
	}

	@Override
	public void onClick(View v) {
		// Back hides the keyboard before the base class handles the click.
		if (v.getId() == R.id.btn_back) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mPhonEditText.getWindowToken(), 0);// 隐藏软键盘
		}
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_check_code:
			String phone = mPhonEditText.getText().toString();
			if (phone == null || phone.length() == 0) {
				ToastUtil.showToast("请先输入手机号码", LoginActivity.this, 700);
			} else if (phone.length() < 11 || phone.length() > 14) {
				ToastUtil.showToast("手机号码格式不对", LoginActivity.this, 700);
			} else {
				getCode();
			}
			break;
		case R.id.btn_login:
			// The button stays disabled until a login result or reset re-enables it, which blocks
			// repeated submissions.
			v.setEnabled(false);
			// Binding needs both the visible bind tip and a platform chosen earlier through
			// authorize; otherwise a plain phone login runs.
			if (tipView.getVisibility() == View.VISIBLE && mPlatform != null) {
				login(2);
			} else
				login(1);
			break;
		case R.id.btn_qq:
			authorize(new QZone(this));
			break;
		case R.id.btn_sina:
			authorize(new SinaWeibo(this));
			break;
		default:
			break;
		}
	}

	/**
	 * Platform picked by the last social button tap. Login types 2 and 3 read its user id and
	 * name, and on success the phone is stored against that id.
	 */
	Platform	mPlatform;

	private void authorize(Platform plat) {
		if (plat == null) {
			return;
		}
		if (!isNetworkConnect()) {
			ToastUtil.showToast("网络异常", LoginActivity.this, 700);
			return;
		}

		mPlatform = plat;
		// An already authorized platform with a stored user id skips the authorization step and
		// goes straight to login.
		if (plat.isValid()) {
			String userId = plat.getDb().getUserId();
			if (userId != null) {
				UIHandler.sendEmptyMessage(MSG_USERID_FOUND, this);
				login(plat.getName(), userId, null);
				return;
			}
		}
		// Otherwise the platform fetches the user's info with single sign-on enabled and reports
		// back through onComplete, onError or onCancel.
		plat.setPlatformActionListener(this);
		plat.SSOSetting(true);
		plat.showUser(null);
	}

	/**
	 * Starts social login through loginBySNS and notifies handleMessage with the platform name.
	 * arg2 is 1 when user info came from onComplete and 2 when a stored id was reused.
	 */
	private void login(String plat, String userId, HashMap<String, Object> userInfo) {
		Message msg = new Message();
		msg.what = MSG_LOGIN;
		msg.obj = plat;
		if (userInfo != null) {
			msg.arg2 = 1;
		} else
			msg.arg2 = 2;
		loginBySNS(userId);
		UIHandler.sendMessage(msg, this);
	}

	void loginBySNS(final String user_id) {

		// Posting onto a view runs login(3) on the UI thread, where it reads the edit texts.
		btnQQ.post(new Runnable() {
			@Override
			public void run() {
				login(3);
			}
		});
	}

	void bindSNS(final String user_id) {
		btnQQ.post(new Runnable() {

			@Override
			public void run() {
				// Hides the social buttons and shows the bind tip, which switches the next login
				// tap to binding.
				btnQQ.setVisibility(View.GONE);
				btnSina.setVisibility(View.GONE);
				tipView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Disables the code button and starts the countdown; the first tick arrives after one second.
	 */
	void regetDelay() {
		codeButton.setEnabled(false);
		mHandler.sendEmptyMessageDelayed(MSG_REGET, 1000);
		codeButton.setText(count + "秒后重新点击获取");
	}

	/**
	 * Stops the countdown, restores the full delay and re-enables both the code button and the
	 * login button.
	 */
	void reset() {
		count = DELAY;
		codeButton.setEnabled(true);
		codeButton.setText("获取验证码");
		mHandler.removeMessages(MSG_REGET);
		findViewById(R.id.btn_login).setEnabled(true);
	}

	private void getCode() {

		final String phone = mPhonEditText.getText().toString();

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mPhonEditText.getWindowToken(), 0);// 隐藏软键盘

		// The countdown starts before the request, so the button stays blocked while the code is
		// sent; any failure calls reset to unblock it.
		regetDelay();
		AsyncExecuter.getInstance().execute(new Runnable() {

			@Override
			public void run() {

				// Runs off the UI thread. A null result counts as a network failure, and result 0
				// means the code was sent.
				final ResultBean resultBean = LogicManager.getInstance().getValidateCode(phone);

				mPhonEditText.post(new Runnable() {

					@Override
					public void run() {
						if (resultBean == null) {
							reset();
							ToastUtil.showToast("网络异常", LoginActivity.this, 500);
						} else if (resultBean.getResult() == 0) {
							ToastUtil.showToast("发送成功", LoginActivity.this, 500);
						} else {
							reset();
							ToastUtil.showToast("" + resultBean.getMsg(), LoginActivity.this, 500);
						}

					}
				});
			}
		});
	}

	@Override
	protected void processMessage(Message msg) {
		super.processMessage(msg);
		switch (msg.what) {
		case MSG_REGET:
			// Example: count starts at 60, each tick lowers it, and the labels show 59 down to 1;
			// the tick that reaches 0 calls reset instead of queuing another.
			if (count > 0)
				count--;
			if (count > 0) {
				codeButton.setText(count + "秒后重新获取");
				mHandler.sendEmptyMessageDelayed(MSG_REGET, 1000);
			} else {
				reset();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		InputMethodManager imm;
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mPhonEditText.getWindowToken(), 0);// 隐藏软键盘
		super.onBackPressed();
	}

	// loginType: 1 手机号登录, 2 绑定第三方账号, 3 第三方账号登录
	private void login(final int loginType) {

		// Both fields are read here on the calling thread, and the background worker uses only
		// these copies.
		final String phone = mPhonEditText.getText().toString();
		final String code = mCodeEditText.getText().toString();

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mPhonEditText.getWindowToken(), 0);// 隐藏软键盘
		// Binding shows a different progress text than logging in.
		String msg = "正在登录";
		if (loginType == 2)
			msg = "正在请求授权";
		ToastUtil.showToast(msg, LoginActivity.this, 2000);
		AsyncExecuter.getInstance().execute(new Runnable() {

			@Override
			public void run() {

				LoginInfo info = null;
				if (loginType == 1) {
					info = LogicManager.getInstance().login(phone, code);
				} else if (loginType == 2) {
					String plat = "SNS_UnKnow";
					if (mPlatform != null)
						plat = mPlatform.getName();

					// Binds the platform user id to the entered phone and code; the server's
					// answer is then handled like a normal login.
					info = LogicManager.getInstance().bindSNS(mPlatform.getDb().getUserId(), phone, code, plat);
				} else if (loginType == 3) {
					String plat = "SNS_UnKnow";
					if (mPlatform != null)
						plat = mPlatform.getName();
					// Social login sends the platform user id together with the text in the phone
					// field.
					info = LogicManager.getInstance().loginBySNS(mPlatform.getDb().getUserId(), phone, plat);
					if (info != null) {
						// Result 1 ends with an error toast and result 2 switches the screen into
						// bind mode; both return before the shared result handling below.
						if (info.getResult() == 1) {
							mPhonEditText.post(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(LoginActivity.this, "登录错误", Toast.LENGTH_SHORT).show();
								}
							});
							return;
						} else if (info.getResult() == 2) {
							mPhonEditText.post(new Runnable() {

								@Override
								public void run() {
									bindSNS(mPlatform.getDb().getUserId());
									Toast.makeText(LoginActivity.this, "未绑定手机号码,请先绑定手机号码", Toast.LENGTH_SHORT).show();
								}
							});
							return;
						}
					}
				}

				// Every other outcome, including a null info from phone login or binding, goes
				// through the shared success and failure handling.
				final LoginInfo info2 = info;
				if (info2 != null && info2.getResult() == 0) {
					// The entered phone is copied onto the result, which is then kept as
					// AppManager.currentUser.
					info2.setPhone(phone);
					// save info
					AppManager.currentUser = info2;
					mPhonEditText.post(new Runnable() {

						@Override
						public void run() {
							findViewById(R.id.btn_login).setEnabled(true);
							LogicManager.getInstance().saveLoginInfo(info2);

							// 第三方登录保存手机号码
							if (mPlatform != null) {
								// A social login with a user id records the phone under that id in
								// the band_phone preferences; without an id, the platform account
								// is removed.
								String user_id = mPlatform.getDb().getUserId();
								if (user_id != null && user_id.length() > 0) {
									SharedPreferences sp2 = getSharedPreferences("band_phone", MODE_PRIVATE);
									sp2.edit().putString(user_id, info2.getPhone()).commit();
								} else {
									mPlatform.removeAccount();
								}
							}
							ToastUtil.showToast("登录成功", LoginActivity.this, 400);
							// Leaves after 400 ms, the same length as the success toast.
							mHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									setResult(RESULT_OK);
									Bundle extras = getIntent().getExtras();
									if (extras != null) {
										// NEXT_BOOK opens BookActivity only when the current
										// branch has book times, and NEXT_ACCOUNT opens
										// AccountActivity; the activity finishes in every case.
										next = extras.getInt("next", -1);
										if (next == AppManager.NEXT_BOOK) {
											if (AppManager.currentBranchInfo.getBookTimes() == null
													|| AppManager.currentBranchInfo.getBookTimes().length() == 0) {
												finish();
											} else {
												startActivity(new Intent(LoginActivity.this, BookActivity.class));
											}
										} else if (next == AppManager.NEXT_ACCOUNT) {
											startActivity(new Intent(LoginActivity.this, AccountActivity.class));
										}
									}
									finish();
								}
							}, 400);

						}
					});
				} else {
					// On failure, login is re-enabled, the server message is shown (or a network
					// error when info is null), and a failure result is set for the caller.
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							findViewById(R.id.btn_login).setEnabled(true);
							if (info2 == null)
								ToastUtil.showToast("网络异常", LoginActivity.this, 700);
							else
								ToastUtil.showToast(info2.getMsg(), LoginActivity.this, 700);
							setResult(HomeActivity2.RES_CODE_LOGIN_FAIL);
						}
					});
				}
			}

		});

	}

	public void onCancel(Platform plat, int action) {
		// Only the user-info action is reported; cancels of other actions are ignored.
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
		}

	}

	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, this);
			// Passing the returned user info marks this login as coming from a fresh
			// authorization.
			login(plat.getName(), plat.getDb().getUserId(), res);
		}
		System.out.println(res);
	}

	@Override
	public void onError(Platform plat, int action, Throwable t) {
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
			// A failed user-info fetch removes the stored platform account.
			plat.removeAccount();
		}
		t.printStackTrace();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {

		case MSG_LOGIN:
			String text = getString(R.string.logining, msg.obj);
			break;
		case MSG_AUTH_CANCEL:
			Toast.makeText(LoginActivity.this, R.string.auth_cancel, Toast.LENGTH_SHORT).show();
			break;
		case MSG_AUTH_ERROR:
			Toast.makeText(LoginActivity.this, R.string.auth_error, Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Returns false when there is no active network; otherwise it compares the network type with
	 * -1.
	 */
	public boolean isNetworkConnect() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return networkInfo == null ? false : networkInfo.getType() != -1;
	}
}
