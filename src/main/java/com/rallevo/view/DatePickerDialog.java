/*
 * Birthday picker on three wheels built by wheel from a number range, with the year wheel starting
 * 30 years before the current year. onChanged tells each wheel's adapter its new index so the
 * chosen item is redrawn. Either button closes the dialog; OK turns wheel indexes back into values
 * and caps the day at the chosen month's length before calling setData.
 */
package com.rallevo.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.rallevo.adapter.StringWheelAdapter;
import com.rallevo.pengpeng.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

/**
 * Picks a birthday on three wheels (year, month, day); the month handed on counts from 1.
 */
public class DatePickerDialog extends Dialog implements View.OnClickListener, OnWheelChangedListener {

	public interface ISetSelectData {
		void setData(int year, int month, int day);
	}

	/**
	 * Year index 0; the year is FIRST_YEAR plus the wheel index.
	 */
	private static final int FIRST_YEAR = 1930;
	private ISetSelectData mSelect;
	private WheelView mYearView, mMonthView, mDayView;

	public DatePickerDialog(Context context, ISetSelectData select) {
		super(context);
		mSelect = select;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_date_picker);
		Calendar today = Calendar.getInstance();
		// The year runs from FIRST_YEAR to the current year, and the starting item is the current
		// year minus 30.
		mYearView = wheel(R.id.list_year, FIRST_YEAR, today.get(Calendar.YEAR), today.get(Calendar.YEAR) - 30);
		mMonthView = wheel(R.id.list_month, 1, 12, 1);
		mDayView = wheel(R.id.list_day, 1, 31, 1);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	private WheelView wheel(int id, int from, int to, int current) {
		List<String> items = new ArrayList<String>();
		for (int i = from; i <= to; i++) {
			items.add(String.valueOf(i));
		}
		WheelView view = (WheelView) findViewById(id);
		// Items are the numbers from..to as text; current - from is the starting index, e.g. month
		// 1 on a wheel from 1 is index 0.
		view.setViewAdapter(new StringWheelAdapter(getContext(), items, current - from));
		view.setCurrentItem(current - from);
		view.addChangingListener(this);
		return view;
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		((StringWheelAdapter) wheel.getViewAdapter()).setCurrentIndex(newValue);
		wheel.updateView();
	}

	@Override
	public void onClick(View v) {
		// Both buttons close the dialog; only OK reports a date.
		dismiss();
		if (v.getId() == R.id.btn_ok) {
			Calendar date = Calendar.getInstance();
			// The month index 0..11 is Calendar's own month, and day 1 keeps set from spilling
			// into the next month before its length is read.
			date.set(FIRST_YEAR + mYearView.getCurrentItem(), mMonthView.getCurrentItem(), 1);
			// Caps the day at the month's length, e.g. February of a non-leap year with day 31
			// gives 28.
			int day = Math.min(1 + mDayView.getCurrentItem(), date.getActualMaximum(Calendar.DAY_OF_MONTH));
			// The month handed on is the index plus 1, e.g. index 1 gives 2.
			mSelect.setData(FIRST_YEAR + mYearView.getCurrentItem(), 1 + mMonthView.getCurrentItem(), day);
		}
	}
}
