/*
 * Shows the about screen by setting its layout, calling findView, then setting the navigation
 * title.
 */
package com.rallevo.pengpeng;

import android.os.Bundle;

public class AboutActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		findView();
		setNavTitle("关于");
	}
}
