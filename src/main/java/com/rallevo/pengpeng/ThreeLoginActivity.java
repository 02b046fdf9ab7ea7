/*
 * Shows the login layout under a navigation bar titled "登录", with no other logic of its own.
 */
package com.rallevo.pengpeng;

import android.os.Bundle;

public class ThreeLoginActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_three_login);
		findView();
		setNavTitle("登录");

	}

}
