/*
 * Shows the signed-in user's account page: the user name, the latest booking and the latest bill,
 * with links to their history pages, settings and logout. onCreate finds the views and sets the
 * name once. onResume, and a RESULT_OK for request 1, call loadData, which fetches a MyBillInfo on
 * a background executor, stores its booking and bill in two fields and posts the view updates to
 * the UI thread. onClick reads those same fields, so the history links do nothing until a load has
 * filled them.
 */
package com.rallevo.pengpeng;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallevo.entry.BillInfo;
import com.rallevo.entry.BookInfo;
import com.rallevo.entry.LoginInfo;
import com.rallevo.entry.MyBillInfo;
import com.rallevo.manager.AppManager;
import com.rallevo.util.AsyncExecuter;
import com.rallevo.util.DensityUtil;
import com.rallevo.util.LogicManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AccountActivity extends BaseActivity {
	private TextView nameTextView , bookOneTextView , bookTwoTextView;
	TextView mBillNameTextView , mBillDetailTextView;
	/**
	 * Written on the worker thread in loadData and read on the UI thread by the two setters and
	 * onClick; null until a load returns a bean.
	 */
	private BookInfo mBookInfo;
	private BillInfo mBillInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		findView();
		setNavTitle("我的");
		
		setRightButton(R.drawable.selector_btn_setting, R.drawable.selector_bg_btn);
		
		// Stretches the settings button to the full bar height with no right margin and 21dp side
		// padding, replacing the 15dp by 5dp padding that setRightButton has just applied.
		ImageButton rightButton = (ImageButton) findViewById(R.id.img_btn_right);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rightButton.getLayoutParams();
		layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		layoutParams.rightMargin = 0;
		rightButton.setPadding(DensityUtil.dip2px(this, 21), 0, DensityUtil.dip2px(this, 21), 0);
		rightButton.setLayoutParams(layoutParams);
		
		setLoginInfo();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LoginInfo user = AppManager.currentUser;
		// With no signed-in user nothing is fetched, and the booking and bill views keep the text
		// from the layout.
		if (user != null) {
			loadData();
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 with RESULT_OK refreshes the records here; the base call above has
		// already handled the scan codes 1000 to 1002.
		switch (requestCode) {
		case 1:
			 if(resultCode == RESULT_OK) {
				 loadData();
			 }
			break;

		default:
			break;
		}
	}
	@Override
	protected void findView() {
		super.findView();
		findViewById(R.id.layout_menu).setOnClickListener(this);
		findViewById(R.id.layout_book).setOnClickListener(this);
		bookOneTextView = (TextView) findViewById(R.id.book_item_one);
		bookTwoTextView = (TextView) findViewById(R.id.book_item_two);
		nameTextView = (TextView) findViewById(R.id.person_phone);
		
		mBillNameTextView = (TextView) findViewById(R.id.bill_name);
		mBillDetailTextView = (TextView) findViewById(R.id.bill_detail);
		findViewById(R.id.btn_exit).setOnClickListener(this);
	}
	
	public void loadData() {
		if (AppManager.currentUser != null) {
			// The member id is captured as a string before the task is queued, so clearing
			// currentUser later does not change which member is queried.
			final String memberId = AppManager.currentUser.getId() + "";
			AsyncExecuter.getInstance().execute(new Runnable() {
				
				@Override
				public void run() {
					MyBillInfo bean = LogicManager.getInstance().getMyBillInfo(memberId);
					// A null bean leaves both fields and all views as they were, so a failed fetch
					// shows nothing new.
					if (bean != null) {
						mBookInfo = bean.getBookInfo();
						mBillInfo = bean.getMdishInfo();
						// Posted through mHandler: a view's post made before the view is attached
						// could be lost, and onResume runs before the attach.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								setBookInfoView();
								setBillInfo();
							}
						});
					}
				}
			});
		}
	}
	
	private void setBookInfoView() {
		BookInfo item = mBookInfo;
		// With no booking only the first line gets the placeholder text; the second line keeps
		// whatever it showed before.
		if (item == null) {
			bookOneTextView.setText("无预定记录");
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm" ,Locale.CHINESE);
			bookOneTextView.setText(item.getBranchName());
			// The date part and the arrival time are joined with one space to match the yyyy-MM-dd
			// HH:mm pattern above.
			String day = item.getBookDate()+" "+item.getArriveTime();
			try {
				Date date = sdf.parse(day);
				Calendar c = Calendar.getInstance();
				c.setTime(date);
				// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; its label and the party
				// size are spliced into the second pattern as literal text between the date and
				// the time.
				int index = c.get(Calendar.DAY_OF_WEEK);
				String weekDate = getWeekDate(index);
				SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy年MM月dd("+weekDate+")  "+item.getNumber()+"人 HH:mm" ,Locale.CHINESE);
				bookTwoTextView.setText(sdf2.format(date));
				
			} catch (ParseException e) {
				// If parsing fails the second line keeps its previous text.
				e.printStackTrace();
			}
		}
	}
	
	String getWeekDate(int week) {
		String[] weekDays = getResources().getStringArray(R.array.week_day);
		// Maps the 1-based DAY_OF_WEEK to the 0-based week_day array: 1 picks index 0 and 7 picks
		// index 6, so the array needs at least seven entries.
		return weekDays[week-1];
	}
	private void setBillInfo() {
		BillInfo billInfo = mBillInfo;
		if (billInfo == null) {
			mBillNameTextView.setText("无点餐记录");
		} else {
			mBillNameTextView.setText(billInfo.getBranchName());
			// timeString stays empty when createTime is null, empty or cannot be parsed, and the
			// detail line then ends with the amount and a space.
			String timeString = "";
			String start = billInfo.getCreateTime();
			if (start != null && start.length() > 0) {
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm" ,Locale.CHINESE);
					SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy年MM月dd HH:mm" ,Locale.CHINESE);
					Date date = sdf.parse(start);
					timeString = sdf2.format(date);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// With 4 people, 6 dishes and a price of 120, the line holds 4, 6 and 120 with their
			// units, followed by the reformatted creation time.
			mBillDetailTextView.setText(billInfo.getNumber()+"人 "+billInfo.getDishCount()+"份菜 "+"总额 "+billInfo.getDishPrice()+"元 "+ timeString);
		}
	}
	
	private void setLoginInfo() {
		LoginInfo user = AppManager.currentUser;
		if (user != null) {
			nameTextView.setText(user.getName());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Clears the session on both LogicManager and AppManager, then hands "next" NEXT_ACCOUNT
		// to LoginActivity and closes this page.
		case R.id.btn_exit:
			LogicManager.getInstance().logOut();
			AppManager.currentUser = null;
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("next", AppManager.NEXT_ACCOUNT);
			this.startActivity(intent);
			finish();
			break;
		case R.id.layout_menu:
			// The history page opens for bills or for bookings only after the matching record
			// has loaded.
			if (mBillInfo != null) {
				intent = new Intent(this, OrderHistoryActivity.class);
				intent.putExtra("tag", OrderHistoryActivity.TAG_BILL);
				startActivity(intent);
			}
			break;
		case R.id.layout_book:
			if (mBookInfo != null) {
				intent = new Intent(this, OrderHistoryActivity.class);
				intent.putExtra("tag", OrderHistoryActivity.TAG_BOOK);
				startActivity(intent);
			}
			break;
		case R.id.img_btn_right:
			startActivity(new Intent(this, SettingActivity.class));
			// Returns instead of breaking, so a settings click skips the base onClick.
			return ;
		default:
			break;
		}
		// Ids not handled above, such as the back button and the search box, go on to
		// BaseActivity.onClick.
		super.onClick(v);
	}
}
