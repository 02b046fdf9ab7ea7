/*
 * Dialog that shows the table name and asks for the number of guests. Cancel dismisses it and
 * calls doCancel; confirm reads the trimmed count, keeps the dialog open with a short toast when
 * it is empty, and otherwise dismisses it and passes the count to doConfirm.
 */
package com.rallevo.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.rallevo.pengpeng.R;

/**
 * Confirms an order: shows the table and asks for the number of guests; an empty count is refused.
 */
public class ConfirmOrderDialog extends Dialog implements View.OnClickListener {

	/**
	 * Each button press that closes the dialog calls exactly one of these.
	 */
	public interface ConfirmProcess {
		void doConfirm(int count);

		void doCancel();
	}

	private String mTableName;
	private ConfirmProcess mProcess;
	private EditText mCountEditText;

	public ConfirmOrderDialog(Context context, String tableName, ConfirmProcess process) {
		super(context);
		mTableName = tableName;
		mProcess = process;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.confirm_order_dialog);
		((TextView) findViewById(R.id.tv_table_info)).setText("桌号: " + mTableName);
		mCountEditText = (EditText) findViewById(R.id.et_customer_count);
		findViewById(R.id.btn_confirm).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_cancel) {
			// Dismissed before the callback, so the callback may open another dialog at once.
			dismiss();
			mProcess.doCancel();
			return;
		}
		String count = mCountEditText.getText().toString().trim();
		// Blank or space-only input shows the toast for 700 ms and leaves the dialog open.
		if (count.length() == 0) {
			ToastUtil.showToast("请输入用餐人数", getContext(), 700);
			return;
		}
		dismiss();
		// The trimmed text is read as a decimal number.
		mProcess.doConfirm(Integer.parseInt(count));
	}
}
