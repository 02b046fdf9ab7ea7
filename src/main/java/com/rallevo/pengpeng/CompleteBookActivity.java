/*
 * Shows a booking summary built from intent extras and from AppManager.currentBranchInfo, then
 * submits it. submitBook sends the booking through LogicManager on AsyncExecuter and posts the
 * server or network message as a toast through mHandler. When the booking goes through,
 * gotoActivity returns to HomeActivity2 after a delay.
 */
package com.rallevo.pengpeng;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevo.entry.BranchInfo;
import com.rallevo.entry.ResultBean;
import com.rallevo.manager.AppManager;
import com.rallevo.util.AsyncExecuter;
import com.rallevo.util.LogicManager;

/**确定预定*/
public class CompleteBookActivity extends BaseActivity {
	private TextView resuaranTextView;
	private TextView calTextView;
	private TextView bowlTextView;
	private TextView numTextView;
	private TextView tableTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complete_book);
		findView();
		setNavTitle("预定信息");
		resuaranTextView = (TextView) findViewById(R.id.res_text);
		calTextView = (TextView) findViewById(R.id.cal_text);
		bowlTextView = (TextView) findViewById(R.id.bowl_text);
		numTextView = (TextView) findViewById(R.id.num_text);
		tableTextView = (TextView) findViewById(R.id.table_text);
		
		// currentBranchInfo must be set before this screen opens, because it is read without a
		// null check.
		BranchInfo info = AppManager.currentBranchInfo;
		resuaranTextView.setText(info.getName());
		
		Intent intent = getIntent();
		if(intent.getExtras() != null){
			Bundle bundle = intent.getExtras();
			calTextView.setText(bundle.getString("time"));
			bowlTextView.setText(bundle.getString("hourse"));
			// A number of 4 shows as "4人".
			numTextView.setText(bundle.getInt("number")+"人");
			tableTextView.setText(bundle.getString("tableName"));
			
		}
	}
	
	
	
	@Override
	protected void findView() {
		super.findView();
		findViewById(R.id.btn_submit_book).setOnClickListener(this);
		findViewById(R.id.cancle).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_submit_book:
			submitBook();
			break;
		case R.id.cancle:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**提交预定*/
	private void submitBook(){
		// Date and time are read back from the labels filled in onCreate. Number and tableId are
		// read again from the extras, so those extras must be present.
		final String bookDate = calTextView.getText().toString();
		final String arriveTime = bowlTextView.getText().toString();
		Log.v("TAG", arriveTime);
		 final int number = getIntent().getExtras().getInt("number");
		// The int tableId is sent as a decimal string, so 12 becomes "12".
		final String tableId = getIntent().getExtras().getInt("tableId")+"";
		
		AsyncExecuter.getInstance().execute(new Runnable() {
			public void run() {


				final ResultBean resultBean = LogicManager.getInstance().createBook(bookDate, arriveTime, number, tableId);
				// A null response is reported with the network-error text.
				final String msg = resultBean != null ? resultBean.getMsg():"网络异常";
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(CompleteBookActivity.this, msg,Toast.LENGTH_SHORT).show();
					}
				});
				
				//结果正常或服务端有返回信息时,跳转到首页
				if((resultBean != null && resultBean.getResult() == 0 ) || !"网络异常".endsWith(msg) ){
					gotoActivity();
				}
				
			
			}

		});
	}
	
	/**跳转到首页*/
	private void gotoActivity(){
			// This is called from the worker thread, and postDelayed moves the navigation onto the
			// handler's thread 700 ms later.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(CompleteBookActivity.this, HomeActivity2.class);
					// With CLEAR_TOP, an existing HomeActivity2 in the task is reused and the
					// activities above it are closed.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			}, 700);
	}

}
