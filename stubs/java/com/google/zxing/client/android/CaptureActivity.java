/* Replaces the ZXing camera scanner (no camera here): a screen where the QR code's text is typed in and returned as extra "result" (stubs/, not the real library). */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView hint = new TextView(this);
		hint.setText("输入二维码内容");
		final EditText input = new EditText(this);
		Button ok = new Button(this);
		ok.setText("确定");
		ok.setOnClickListener(v -> {
			setResult(RESULT_OK, new Intent().putExtra("result", input.getText().toString()));
			finish();
		});
		Button cancel = new Button(this);
		cancel.setText("取消");
		cancel.setOnClickListener(v -> {
			setResult(RESULT_CANCELED);
			finish();
		});
		layout.addView(hint);
		layout.addView(input);
		layout.addView(ok);
		layout.addView(cancel);
		setContentView(layout);
	}
}
