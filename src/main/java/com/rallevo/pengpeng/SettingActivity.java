/*
 * Settings screen with two rows: one opens the about page, the other the account screen
 * (CounterActivity).
 */
package com.rallevo.pengpeng;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Settings: the about page and the member's account info.
 */
public class SettingActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		findView();
		setNavTitle("设置");
		// Both rows route to onClick below, which super also sees first.
		findViewById(R.id.about_layout).setOnClickListener(this);
		findViewById(R.id.couter_layout).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.about_layout:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case R.id.couter_layout:
			startActivity(new Intent(this, CounterActivity.class));
			break;
		// Other ids, such as the nav bar's, are left to BaseActivity.onClick.
		default:
			break;
		}
	}
}
