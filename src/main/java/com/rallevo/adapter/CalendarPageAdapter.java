/*
 * Builds a practically endless date pager: each page is a GridView of 14 day cells, the page date
 * coming from CalendarUtil.getDateByPosition and each cell's date from getDayByPosition. Days
 * before today are disabled and drawn in white, today is marked, and the day in
 * AppManager.selectDate is drawn as checked. A tap stores the new selection globally, refreshes
 * every page the pager holds and then calls the onItemSelected listener.
 */
package com.rallevo.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.util.MonthDisplayHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.rallevo.manager.AppManager;
import com.rallevo.pengpeng.R;
import com.rallevo.util.CalendarUtil;
import com.rallevo.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

public class CalendarPageAdapter extends PagerAdapter {
	LayoutInflater inflater;
	/**
	 * Static, so pages built afterwards get the listener of the newest adapter instance; pages
	 * already built keep the one they were given.
	 */
	private static onItemSelected mSelected;

	public CalendarPageAdapter(Context context, onItemSelected selected) {
		inflater = LayoutInflater.from(context.getApplicationContext());
		mSelected = selected;
	}

	public int getCount() {
		// Integer.MAX_VALUE pages make the pager effectively unbounded; CalendarUtil turns each
		// page index into that page's date.
		return Integer.MAX_VALUE;
	}

	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	public View instantiateItem(ViewGroup container, final int position) {
		GridView view = (GridView) inflater.inflate(R.layout.calendar_pager,
				null);
		view.setAdapter(new CalendarAdapter(position, inflater, mSelected));
		container.addView(view);
		return view;
	}

	/**
	 * 日历适配器
	 */
	static class CalendarAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Resources mResources;
		private int mPosition;
		onItemSelected mItemSelected;

		/**
		 * Public static scratch Calendar shared by every cell adapter; each constructor replaces
		 * it, and isEnabled and getView set its time before each read.
		 */
		public static Calendar calendar;
		/**
		 * Today's date, captured once when the page adapter is made, so today does not change for
		 * this page afterwards.
		 */
		private int currentYear;
		private int currentMonth;
		private int currentDay;
		private MonthDisplayHelper displayHelper;
		private Date date;

		/**
		 * Scratch fields filled by isEnabled and getView for the cell being handled; each call
		 * overwrites them.
		 */
		private int itemYear;
		private int itemMonth;
		private int itemDay;

		public CalendarAdapter(int position, LayoutInflater inflater,
				onItemSelected selected) {
			mInflater = inflater;
			mResources = inflater.getContext().getResources();
			mItemSelected = selected;
			mPosition = position;
			calendar = Calendar.getInstance();
			calendar.setTime(new Date());
			currentYear = calendar.get(Calendar.YEAR);
			currentMonth = calendar.get(Calendar.MONTH);
			currentDay = calendar.get(Calendar.DAY_OF_MONTH);
			date = CalendarUtil.getDateByPosition(position);
		}

		public int getCount() {
			return 14;
		}

		public Integer getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Compares year, then month, then day, so a cell is enabled only on or after today: in the
		 * same year and month, day 9 against today's 10 gives false, and day 10 or 11 gives true.
		 */
		@Override
		public boolean isEnabled(int position) {
			Date mDate = CalendarUtil.getDayByPosition(date, position);
			calendar.setTime(mDate);
			itemYear = calendar.get(Calendar.YEAR);
			itemMonth = calendar.get(Calendar.MONTH);
			itemDay = calendar.get(Calendar.DAY_OF_MONTH);
			return itemYear > currentYear || itemYear == currentYear && (itemMonth > currentMonth
					|| itemMonth == currentMonth && itemDay >= currentDay);
		}

		public View getView(int position, View convertView, final ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.calendar_item, null);
				viewHolder.itemDay = (TextView) convertView
						.findViewById(R.id.calendar_item_day);
				viewHolder.today = (TextView) convertView
						.findViewById(R.id.calendar_item_today);
				viewHolder.bgView = convertView.findViewById(R.id.calendar_item);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final Date mDate = CalendarUtil.getDayByPosition(date, position);
			calendar.setTime(mDate);
			itemYear = calendar.get(Calendar.YEAR);
			itemMonth = calendar.get(Calendar.MONTH);
			itemDay = calendar.get(Calendar.DAY_OF_MONTH);

			// Defaults the selection to now, so today shows as checked and calendar.setTime below
			// never receives null.
			if (AppManager.selectDate == null) {
				AppManager.selectDate = new Date();
			}

			// The color steps run in order, today green, then past days white, then the selected
			// day white, with the later step winning.
			if (itemYear == currentYear && itemMonth == currentMonth
					&& itemDay == currentDay) {
				viewHolder.itemDay.setTextColor(mResources.getColor(R.color.btn_green));
				viewHolder.today.setVisibility(View.VISIBLE);
			} else {
				viewHolder.today.setVisibility(View.INVISIBLE);
				viewHolder.itemDay.setTextColor(mResources.getColor(R.color.black));
			}
			// 以前日期显示
			if (itemYear < currentYear || itemYear == currentYear && (itemMonth < currentMonth
					|| itemMonth == currentMonth && itemDay < currentDay)) {
				viewHolder.itemDay.setTextColor(mResources.getColor(R.color.white));				
			}

			// The item fields were read before this, because this call moves the shared Calendar
			// to the selected date for the comparison.
			calendar.setTime(AppManager.selectDate);
			// 选中
			if (itemYear == calendar.get(Calendar.YEAR)
					&& itemMonth == calendar.get(Calendar.MONTH)
					&& itemDay == calendar.get(Calendar.DAY_OF_MONTH)) {
				viewHolder.bgView.setBackgroundResource(R.drawable.selector_calendar_item_checked);
				viewHolder.bgView.setSelected(true);
				viewHolder.itemDay.setTextColor(mResources.getColor(R.color.white));
				viewHolder.today.setTextColor(mResources.getColor(R.color.white));
			} else {
				viewHolder.today.setTextColor(mResources.getColor(R.color.btn_green));
				viewHolder.bgView.setBackgroundResource(R.drawable.selector_calendar_item);
			}
			// Runs after the color steps because isEnabled rewrites the shared calendar and the
			// item fields.
			if (isEnabled(position)) {
				viewHolder.bgView.setEnabled(true);
			} else {
				viewHolder.bgView.setEnabled(false);
			}
			viewHolder.bgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Selection is stored globally and every page the pager holds is redrawn,
					// so the highlight moves here, and leaves its old page, before the listener runs.
					AppManager.selectDate = mDate;
					ViewGroup pager = (ViewGroup) parent.getParent();
					for (int i = 0; i < pager.getChildCount(); i++) {
						((BaseAdapter) ((GridView) pager.getChildAt(i)).getAdapter()).notifyDataSetChanged();
					}
					
					if (mItemSelected != null) {
						mItemSelected.onSelected(mDate);
					}
				}
			});
			viewHolder.itemDay.setText(DateUtil.fomatToDD(mDate));
			return convertView;
		}

		static class ViewHolder {
			TextView itemDay;
			TextView today;
			View bgView;
		}
	}

	/**
	 * 点击日期
	 */
	public interface onItemSelected {
		void onSelected(Date date);
	}
}
