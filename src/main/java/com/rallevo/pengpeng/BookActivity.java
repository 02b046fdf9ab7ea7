/*
 * Lets the user choose a reservation date on a paged calendar plus a time slot and a party size on
 * two wheels, then passes them on to TablePickActivity. onCreate creates the date formats before
 * initCalendar, which sets up the calendar pager, fills the wheels in loadData and selects today
 * through mItemSelected. Choosing a calendar day updates the static calendar, dateString and the
 * month and day labels. Each wheel carries its summary TextView as its tag, and the wheel
 * listeners write the selected item's text into that view. The arrow controls move a wheel one
 * item within its bounds, and btn_next rejects a date and time earlier than now.
 */
package com.rallevo.pengpeng;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.TextView;

import com.rallevo.adapter.CalendarPageAdapter;
import com.rallevo.adapter.StringWheelAdapter;
import com.rallevo.adapter.WheelAdapter;
import com.rallevo.manager.AppManager;
import com.rallevo.view.ToastUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

/**
 * 预定时间页面
 */
public class BookActivity extends BaseActivity implements
		AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener{
	private TextView mDaTextView;
	private TextView mMonthTextView;
	private TextView mTimeTextView;
	private TextView mNumberTextView;

	/**
	 * Public and static, so it is shared across instances; initCalendar replaces it with a new
	 * Calendar each time.
	 */
	public static Calendar calendar;
	private ViewPager calendarPager;
	private CalendarPageAdapter calendarPageAdapter;
	private SimpleDateFormat mDateFormat;
	private SimpleDateFormat mMonthFormat;

	private String dateString;
	
	private WheelView durationListView;
	private WheelView numberListView;
	
	private List<String> durationList;
	private List<String> numberList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_book);
		findView();
		setNavTitle("添加预定");

		calendarPager = (ViewPager) findViewById(R.id.calendar_view_pager);
		// These formats must exist before initCalendar runs, because mItemSelected.onSelected uses
		// them.
		mDateFormat = new SimpleDateFormat("yyyy年MM月dd日",Locale.CHINESE);
		mMonthFormat = new SimpleDateFormat("MM月",Locale.CHINESE);
		initCalendar();
	}

	@Override
	protected void findView() {
		super.findView();
		findViewById(R.id.btn_next).setOnClickListener(this);
		mDaTextView = (TextView) findViewById(R.id.date_text);
		mMonthTextView = (TextView) findViewById(R.id.month_text);
		mTimeTextView = (TextView) findViewById(R.id.time_text);
		mNumberTextView = (TextView) findViewById(R.id.number_text);
		
		findViewById(R.id.label_time).setOnClickListener(this);
		findViewById(R.id.label_number).setOnClickListener(this);
		
		findViewById(R.id.time_down).setOnClickListener(this);
		findViewById(R.id.number_down).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int index = 0;
		switch (v.getId()) {
		case R.id.btn_next:	
			Intent intent = new Intent(BookActivity.this, TablePickActivity.class);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINESE);
			String bookDate = dateString;
			// Joins the chosen day, such as "yyyy年MM月dd日" text, with the slot text, such as
			// "18:30", to match the pattern below; if the slot text does not parse (for example
			// when no book times were loaded), the exception is only logged and the past-time
			// check is skipped.
			String dateTimeString = dateString.trim() + " " + mTimeTextView.getText().toString().trim();
			SimpleDateFormat sdf    =   new  SimpleDateFormat( "yyyy年MM月dd日 HH:mm" ,Locale.CHINESE);
			try {
				Date date = sdf.parse(dateTimeString);
				Date nowDate = new Date(System.currentTimeMillis());
				if(date.before(nowDate)){
					ToastUtil.showToast("预定时间不能早于当前时间", BookActivity.this, 700L);
					// Leaves the switch, so TablePickActivity is not started.
					break;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			try {
				// Converts the chosen day to "yyyy-MM-dd"; if parsing fails, the original text is
				// sent unchanged.
				bookDate = simpleDateFormat.format(mDateFormat.parse(bookDate));
			} catch (ParseException e) {
				e.printStackTrace();
			} 
			intent.putExtra("time", bookDate);
			intent.putExtra("hourse", mTimeTextView.getText().toString());
			intent.putExtra("number", mNumberTextView.getText().toString());
			startActivity(intent);
			break;
		// label_time and label_number step their wheel back one item, clamped at 0: from item 0,
		// index becomes -1 and then 0 again.
		case R.id.label_time:
			index = durationListView.getCurrentItem();
			index--;
			if(index < 0) {
				index = 0;
			}
			durationListView.setCurrentItem(index, true);
			break;
		case R.id.time_down:
			index = durationListView.getCurrentItem();
			index++;
			// Clamps at the last item: with five slots, index 4 becomes 5 and then 4 again; with
			// an empty list, 0 becomes 1 and then 0 again.
			if(index >= durationList.size()) {
				index--;
			}
			durationListView.setCurrentItem(index, true);
			break;
		case R.id.label_number:
			index = numberListView.getCurrentItem();
			index--;
			if(index < 0) {
				index = 0;
			}
			numberListView.setCurrentItem(index, true);
			break;
		case R.id.number_down:
			index = numberListView.getCurrentItem();
			index++;
			if(index >= numberList.size()) {
				index--;
			}
			numberListView.setCurrentItem(index, true);
			break;
		default:
			break;
		}
	}

	private void initCalendar() {
		AppManager.selectDate = new Date();
		calendarPageAdapter = new CalendarPageAdapter(this,mItemSelected);
		calendarPager.setOffscreenPageLimit(1);
		calendarPager.setAdapter(calendarPageAdapter);

		//管理时间段
		durationListView = (WheelView) findViewById(R.id.duration_list);
		//预约用餐人数列表
		numberListView = (WheelView) findViewById(R.id.number_list);
		loadData();
		
		// Created before the onSelected call below, which calls calendar.setTime.
		calendar = Calendar.getInstance();
		mItemSelected.onSelected(new Date());
		
		// The tags tie each wheel to the TextView that shows its selection; mChangedListener and
		// changeWheelSelected cast them to TextView.
		durationListView.setTag(mTimeTextView);
		numberListView.setTag(mNumberTextView);
	}

	private CalendarPageAdapter.onItemSelected mItemSelected = new CalendarPageAdapter.onItemSelected() {

		@Override
		public void onSelected(Date date) {

			calendar.setTime(date);
			dateString = mDateFormat.format(date);
			mMonthTextView.setText(mMonthFormat.format(date));
			
			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
			int week_of_day = calendar.get(Calendar.DAY_OF_WEEK);
			String day = getWeekDate(week_of_day);
			mDaTextView.setText(dateString + "(" + day + ")");

		}

	};

	// 将数字型的星期转化为字符型
	String getWeekDate(int week) {
		String[] weekdays = getResources().getStringArray(R.array.week_day);
		// Subtracting 1 maps DAY_OF_WEEK onto a 0-based index, so week_day needs seven entries
		// starting with Sunday.
		return weekdays[week - 1];
	}
	private void loadData() {
		//加载预定时间
		
		durationList = new ArrayList<String>();
		// Book times arrive as one comma-separated string; "11:00,12:00,18:00" gives three slots
		// and a starting index of 3/2 = 1, which selects "12:00". A null value leaves the list
		// empty.
		String bookTimes= AppManager.currentBranchInfo.getBookTimes();
		if(bookTimes==null){
			
		}else{
			String [ ] hours= bookTimes.split(",");
			for (String string : hours) {
				durationList.add(string);
			}
		}
		
		//加载就餐人数
		numberList = new ArrayList<String>();
		// Party sizes run from 2 to 10, nine entries, so the starting index is 9/2 = 4, which
		// selects "6".
		numberList.add("2");
		numberList.add("3");
		numberList.add("4");
		numberList.add("5");
		numberList.add("6");
		numberList.add("7");
		numberList.add("8");
		numberList.add("9");
		numberList.add("10");
		
		int selIndex = durationList.size()/2;
		StringWheelAdapter adapter1 = new StringWheelAdapter(this, durationList, selIndex);
		durationListView.setViewAdapter(adapter1);
		durationListView.setCurrentItem(selIndex);
		
		int numberSelIndex = numberList.size()/2;
		StringWheelAdapter adapter2 = new StringWheelAdapter(this, 
				numberList, numberSelIndex);
		numberListView.setViewAdapter(adapter2);
		numberListView.setCurrentItem(numberSelIndex);
		
		// Guards the empty slot list, in which case the time text keeps its layout value.
		if (!durationList.isEmpty()) {
			mTimeTextView.setText(durationList.get(selIndex));
		}
		mNumberTextView.setText(numberList.get(numberSelIndex));
		
		// Non-cyclic wheels match the clamping used by the arrow controls in onClick.
		durationListView.setCyclic(false);
		durationListView.setInterpolator(new AccelerateDecelerateInterpolator());
		durationListView.addChangingListener(mChangedListener);
		
		numberListView.setCyclic(false);
		numberListView.setInterpolator(new AccelerateDecelerateInterpolator());
		numberListView.addChangingListener(mChangedListener);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Requires that the parent's adapter is a WheelAdapter and that its tag is a TextView;
		// onItemClick follows the same steps.
		WheelAdapter adapter = (WheelAdapter) parent.getAdapter();
		adapter.setSeletion(position);
		adapter.notifyDataSetChanged();
		
		changeWheelSelected(parent);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		WheelAdapter adapter = (WheelAdapter) parent.getAdapter();
		adapter.setSeletion(position);
		adapter.notifyDataSetChanged();
		
		changeWheelSelected(parent);
	}
	
	private void changeWheelSelected(AdapterView<?> parent){
		TextView tagTextView = (TextView) parent.getTag();
		WheelAdapter adapter = (WheelAdapter) parent.getAdapter();
		// Mirrors the adapter's selected item into the TextView stored as the view's tag.
		tagTextView.setText(adapter.getSelectItem());
	}
	
	private OnWheelChangedListener mChangedListener = new OnWheelChangedListener() {
		
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			StringWheelAdapter adapter = (StringWheelAdapter) wheel.getViewAdapter();
			int curPos = wheel.getCurrentItem();
			//选定项发生改变
			if (curPos < adapter.getItemsCount()) {
        	  
				adapter.setCurrentIndex(curPos);
				// Redraws the wheel so the new current index set on the adapter takes effect on
				// screen.
				wheel.updateView();
				TextView textView = (TextView) wheel.getTag();
				textView.setText(adapter.getItemText(curPos));        	  
        	}
			
		}
	};
}
